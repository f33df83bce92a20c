/*
 * Notice query outcome: answered with an optional latest epoch-second time, unsupported, or
 * failed.
 */
package win.nextbit.anynetgo.shared.gateway

sealed interface NoticeSummary {
    data class Answered(val latestAtEpochSeconds: Long?) : NoticeSummary

    data object Unsupported : NoticeSummary

    data object Failed : NoticeSummary
}
