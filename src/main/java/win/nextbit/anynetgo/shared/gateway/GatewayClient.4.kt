package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

// This excerpt of GatewayClient covers posting a JSON request through the list of gateway
// bases with failover, and classifying the gateway's answer. Members used here but declared
// elsewhere in the class:
//   private fun Throwable.isConnectLevel(): Boolean
//   private fun errorCodeOf(text: String): String
//   private fun fieldOf(text: String, key: String): String
//   private fun <T> decodeEnvelope(text: String, deserializer: KSerializer<T>): T
//   private fun url(base: String, path: String, query: String?): String
public class GatewayClient(
    private val httpClient: HttpClient,
    bases: List<String>,
    private val onWorking: ((String) -> Unit)? = null,
    client: String? = null,
) {
    /** Нормализованные кандидаты в приоритетном порядке. */
    private val bases: List<String> = bases.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    /** Идентификатор клиента; пустая строка трактуется как null. */
    private val client: String? = client?.trim()?.ifEmpty { null }

    /** При ≥2 кандидатах HTTP 401 и ответ не-гейта ведут к следующему кандидату.
     *  Один кандидат пробрасывает их сразу. */
    private val failover: Boolean = this.bases.size > 1

    /** Ответ кандидата не от шлюза; [original] — ошибка, пробрасываемая без перебора кандидатов. */
    private class NotAGateway(val original: GatewayException) : Exception(original.message)

    /**
     * Отправляет POST с JSON-телом по кандидатам через [withFailover] и декодирует конверт ответа в [T].
     */
    private suspend fun <T> postJson(
        path: String,
        body: JsonObject,
        bearer: String?,
        deserializer: KSerializer<T>,
        extraHeaders: Map<String, String> = emptyMap(),
        query: String? = null,
    ): T = withFailover { base ->
        decodeEnvelope(postRawOn(base, path, body, bearer, extraHeaders, query), deserializer)
    }

    private suspend fun postRawOn(
        base: String,
        path: String,
        body: JsonObject,
        bearer: String?,
        extraHeaders: Map<String, String>,
        query: String? = null,
    ): String {
        val (status, text) = try {
            val response = httpClient.post(url(base, path, query)) {
                contentType(ContentType.Application.Json)
                if (bearer != null) header(HttpHeaders.Authorization, "Bearer $bearer")
                extraHeaders.forEach { (k, v) -> header(k, v) }
                setBody(body.toString())
            }
            response.status.value to response.bodyAsText()
        } catch (t: GatewayException) {
            throw t
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // Любой сбой транспорта или чтения тела — [GatewayException.Network]; переходить ли
            // к следующему кандидату, решает [withFailover].
            throw GatewayException.Network(t)
        }
        // checkAnswer runs outside the try, so its NotAGateway and Http errors are not wrapped as
        // Network and withFailover can tell them apart.
        return checkAnswer(status, text)
    }

    /** Классифицирует ответ кандидата: [GatewayAnswer.OK] → тело; [GatewayAnswer.NOT_GATEWAY] →
     *  [NotAGateway] (для 2xx — BadResponse, иначе HTTP-ошибка); [GatewayAnswer.GATEWAY] →
     *  [GatewayException.Http] как отказ самого шлюза. */
    private fun checkAnswer(status: Int, text: String): String = when (classifyGatewayAnswer(status, text)) {
        GatewayAnswer.OK -> text
        // A 2xx answer that did not come from the gateway is still an error: BadResponse, not the
        // body.
        GatewayAnswer.NOT_GATEWAY -> throw if (status in 200..299) {
            NotAGateway(GatewayException.BadResponse())
        } else {
            NotAGateway(GatewayException.Http(status, errorCodeOf(text), fieldOf(text, "reason")))
        }
        GatewayAnswer.GATEWAY -> throw GatewayException.Http(status, errorCodeOf(text), fieldOf(text, "reason"))
    }

    /**
     * Исполняет [block] по кандидатам: успех → [onWorking] фиксирует рабочий кандидат;
     * [GatewayException.Network] → следующий кандидат; [NotAGateway] → следующий кандидат при
     * failover, иначе пробрасывается [NotAGateway.original]; HTTP 401 при failover → следующий
     * кандидат, любая другая HTTP-ошибка пробрасывается сразу.
     * При исчерпании: 401 пробрасывается, если его дал первый кандидат или 401 ответили все;
     * иначе — [GatewayException.AllUnreachable] с последней сетевой ошибкой.
     */
    private suspend fun <T> withFailover(block: suspend (base: String) -> T): T {
        var lastNetwork: GatewayException.Network? = null
        var lastUnauthorized: GatewayException.Http? = null
        var unauthorizedCount = 0
        // Кандидаты, ответившие не-гейтом.
        var nonGatewayCount = 0
        // Все сетевые сбои были уровня коннекта.
        var allConnectLevel = true
        // 401 ответил первый кандидат.
        var firstUnauthorized = false
        // Candidates are tried in list order. The first success returns, and onWorking is told
        // only about that base.
        for ((index, base) in bases.withIndex()) {
            try {
                val result = block(base)
                onWorking?.invoke(base)
                return result
            } catch (t: GatewayException.Network) {
                lastNetwork = t
                if (!t.isConnectLevel()) allConnectLevel = false
            } catch (na: NotAGateway) {
                // With a single candidate the unwrapped original error surfaces. NotAGateway never
                // leaves this method.
                if (!failover) throw na.original
                nonGatewayCount++
                lastNetwork = GatewayException.Network(na.original)
            } catch (t: GatewayException.Http) {
                // Only a 401 under failover moves on. Any other HTTP status stops the loop at
                // once.
                if (t.status == 401 && failover) {
                    unauthorizedCount++
                    lastUnauthorized = t
                    if (index == 0) firstUnauthorized = true
                } else {
                    throw t
                }
            }
        }
        // The 401 wins only if the first candidate gave it or every candidate did. Example: with
        // bases [a, b, c], a 401 from a is thrown. If only b gives 401 and a and c fail on the
        // network, AllUnreachable is thrown.
        if (unauthorizedCount > 0 && (firstUnauthorized || unauthorizedCount == bases.size)) {
            // lastUnauthorized is set whenever unauthorizedCount > 0.
            throw lastUnauthorized!!
        }
        val last = lastNetwork ?: GatewayException.Network(IllegalStateException("no gateway candidates"))
        // The last flag is true only when no 401 was seen and every network failure was
        // connect-level. Non-gateway answers do not clear it.
        throw GatewayException.AllUnreachable(
            bases.size,
            last,
            nonGatewayCount,
            allConnectLevel && unauthorizedCount == 0,
        )
    }
}
