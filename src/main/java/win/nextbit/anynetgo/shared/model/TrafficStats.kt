package win.nextbit.anynetgo.shared.model

/** Tunnel traffic: current rates in bytes/s and totals in bytes since the tunnel came up. */
data class TrafficStats(
    val uploadRate: Long = 0L,
    val downloadRate: Long = 0L,
    val uploadTotal: Long = 0L,
    val downloadTotal: Long = 0L,
)
