/*
 * Times a request to probeUrl made through an HTTP or SOCKS proxy on the IO dispatcher. It returns
 * the elapsed milliseconds, or a failed Result. When a user is given, a process-wide default
 * Authenticator supplies the credentials during the request and is cleared afterward.
 */
package win.nextbit.anynetgo.shared.presentation

import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 桌面端前置代理连通性测试：经代理请求 probeUrl，返回耗时（毫秒）。
suspend fun probeFrontProxy(type: String, server: String, port: Int, user: String, pass: String, probeUrl: String): Result<Int> =
    withContext(Dispatchers.IO) {
        // runCatching turns a blank server, connection errors, timeouts and a rejected status code
        // into Result.failure instead of throwing.
        runCatching {
            require(server.isNotBlank()) { "请填写服务器" }
            // Any type other than "http" selects SOCKS.
            val jType = if (type == "http") Proxy.Type.HTTP else Proxy.Type.SOCKS
            val proxy = Proxy(jType, InetSocketAddress(server, port))
            if (user.isNotBlank()) {
                Authenticator.setDefault(object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication? {
                        // Credentials are given only to proxy challenges, never to the target
                        // server. The JDK asks for SOCKS5 credentials as a SERVER request with
                        // protocol "SOCKS5"; that is the proxy's own challenge.
                        return if (requestorType == RequestorType.PROXY || requestingProtocol == "SOCKS5")
                            PasswordAuthentication(user, pass.toCharArray()) else null
                    }
                })
            }
            // The finally block resets the global authenticator even when opening or reading the
            // connection throws.
            try {
                val conn = URL(probeUrl).openConnection(proxy) as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val t0 = System.nanoTime()
                val code = conn.responseCode
                // Integer division truncates, so 12,900,000 ns elapsed becomes 12 ms.
                val ms = ((System.nanoTime() - t0) / 1_000_000).toInt()
                conn.disconnect()
                // Codes 200 to 399 count as reachable. A 407 or 502 from the proxy fails with the
                // code in the message.
                if (code in 200..399) ms else throw IllegalStateException("代理不可达 ($code)")
            } finally {
                // 清理全局认证器，避免影响后续请求
                if (user.isNotBlank()) Authenticator.setDefault(null)
            }
        }
    }
