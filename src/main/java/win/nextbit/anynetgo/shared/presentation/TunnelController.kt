package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus

/** Platform handle to the running VPN instance. */
interface TunnelController {
    /**
     * All state is exposed read-only as StateFlow, so collectors always receive a current value.
     */
    val status: StateFlow<TunnelStatus>
    val traffic: StateFlow<TrafficStats>
    val latencies: StateFlow<Map<String, Int>>
    val groups: StateFlow<Map<String, String>>
    val connectedSeconds: StateFlow<Long>
    val logs: StateFlow<List<String>>
    /** Degraded health state; never degraded unless an implementation reports it. */
    val degraded: StateFlow<Boolean> get() = NeverDegraded

    fun urlTest(group: String)
    fun selectOutbound(group: String, tag: String)
    fun setClashMode(mode: String)
    /** TCP latency to host:port; null when unsupported or unanswered. */
    suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int? = null
    /** ICMP latency to host; null when unsupported or unanswered. */
    suspend fun icmpLatency(host: String, timeoutMs: Int): Int? = null

    companion object {
        /**
         * One shared flow that stays false; it is held as a read-only StateFlow, so no caller can
         * push true through this default.
         */
        private val NeverDegraded: StateFlow<Boolean> = MutableStateFlow(false)
    }
}
