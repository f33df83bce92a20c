package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file is part 3 of 9 of GatewayClient. It holds the registration, password reset,
// ticket and notice calls, plus the helpers that build their query and fetch JSON.
// Members used here but declared in other parts:
//   val CONNECT_LEVEL: Set<String> (companion)
//   private suspend fun <T> postJson(path: String, body: JsonObject, token: String?, serializer: KSerializer<T>, map: Map<String, String>? = null, query: String? = null): T
//   private fun checkAnswer(status: Int, text: String): String
//   private suspend fun <T> withFailover(block: suspend (String) -> T): T
//   private fun <T> decodeEnvelope(text: String, deserializer: KSerializer<T>): T
//   private fun url(base: String, path: String, query: String?): String
//   private class LoginResponse
//   private class NoticeSummaryDto
//   private class OkResponse
//   private class PanelTicketDto
//   private class UiTicketDto
class GatewayClient(
    private val httpClient: HttpClient,
    private val client: String?,
) {
    /** `panel-sso` 换面板单点票据。 */
    suspend fun fetchPanelTicket(session: Session): PanelTicket =
        postJson("panel-sso", EMPTY, session.token, PanelTicketDto.serializer()).toModel()

    /** `ui-ticket`：获取鉴权票据。失败向上抛。 */
    suspend fun fetchUiTicket(session: Session): String =
        postJson("ui-ticket", EMPTY, session.token, UiTicketDto.serializer(), query = clientQuery()).ticket

    /** `notice-summary`：404 或响应无法解析视为不支持，其它失败视为失败，取消照常抛出。 */
    suspend fun fetchNoticeSummary(session: Session): NoticeSummary =
        try {
            val dto = postJson("notice-summary", EMPTY, session.token, NoticeSummaryDto.serializer(), query = clientQuery())
            NoticeSummary.Answered(dto.latestAt)
        } catch (http: GatewayException.Http) {
            if (http.status == 404) NoticeSummary.Unsupported else NoticeSummary.Failed
        } catch (bad: GatewayException.BadResponse) {
            NoticeSummary.Unsupported
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            NoticeSummary.Failed
        }

    /** 非空白的 client 标识拼成 `client=...` 查询串，否则为 null。 */
    private fun clientQuery(): String? = client?.takeIf { it.isNotBlank() }?.let { "client=$it" }

    suspend fun sendEmailCode(email: String, scene: String? = null) {
        val body = buildJsonObject {
            put("email", email)
            // With no scene the key is omitted entirely rather than sent as null.
            if (scene != null) put("scene", scene)
        }
        // The decoded reply is discarded; the call only has to complete without throwing.
        postJson("send-email-code", body, null, OkResponse.serializer())
    }

    suspend fun register(email: String, password: String, emailCode: String, inviteCode: String?): Session {
        val body = buildJsonObject {
            // The account's username field carries the email address; forgotPassword below does
            // the same.
            put("username", email)
            put("password", password)
            put("email_code", emailCode)
            // The key is left out for null or "", but a blank string such as " " is still sent.
            if (!inviteCode.isNullOrEmpty()) put("invite_code", inviteCode)
        }
        return postJson("register", body, null, LoginResponse.serializer()).toSession()
    }

    suspend fun forgotPassword(email: String, emailCode: String, newPassword: String) {
        val body = buildJsonObject {
            put("username", email)
            put("email_code", emailCode)
            put("password", newPassword)
        }
        postJson("forgot", body, null, OkResponse.serializer())
    }

    private suspend fun <T> getJson(path: String, deserializer: KSerializer<T>, query: String? = null): T =
        withFailover { base ->
            // Only transport failures become Network errors; answer checking and decoding happen outside.
            val (status, body) = try {
                val response = httpClient.get(url(base, path, query))
                response.status.value to response.bodyAsText()
            } catch (gateway: GatewayException) {
                throw gateway
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                throw GatewayException.Network(t)
            }
            // Runs outside the try, so an error status or an undecodable envelope keeps its own
            // exception type rather than becoming a Network error.
            decodeEnvelope(checkAnswer(status, body), deserializer)
        }

    private companion object {
        /**
         * Shared empty request body for calls that send nothing but the session token.
         */
        val EMPTY = JsonObject(emptyMap())
    }
}
