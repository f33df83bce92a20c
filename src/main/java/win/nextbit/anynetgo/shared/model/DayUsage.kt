/*
 * Keeps mutable upload and download byte counts for one day, with a derived sum and megabyte
 * views.
 */
package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable

/** Per-day traffic (upload + download). */
@Serializable
data class DayUsage(val day: String, var up: Long = 0L, var down: Long = 0L) {
    val total: Long get() = up + down
    /**
     * 1048576 is 1024 * 1024, so 2097152 bytes reads as 2.0.
     */
    val upMB: Double get() = up / 1048576.0
    val downMB: Double get() = down / 1048576.0
}
