package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 网关客户端。
 */
class GatewayClient {

    /** 订阅信息响应;时间字段为秒级浮点数,转换为模型时截断为 Long。 */
    @Serializable
    private class SubscriptionDto(
        val email: String? = null,
        @SerialName("plan_name") val planName: String? = null,
        val used: Long = 0,
        val total: Long = 0,
        @SerialName("expired_at") val expiredAt: Double? = null,
        @SerialName("reset_at") val resetAt: Double? = null,
    ) {
        /**
         * Fractional seconds are dropped, so 1.9 becomes 1; NaN becomes 0 and out-of-range values
         * clamp to the Long limits. A missing time stays null instead of becoming 0.
         */
        fun toModel(): Subscription = Subscription(
            email = email,
            planName = planName,
            used = used,
            total = total,
            expiredAt = expiredAt?.toLong(),
            resetAt = resetAt?.toLong(),
        )
    }

    /** UI 票据响应。 */
    @Serializable
    private class UiTicketDto(
        val ticket: String,
        @SerialName("expires_in") val expiresIn: Int? = null,
    )
}
