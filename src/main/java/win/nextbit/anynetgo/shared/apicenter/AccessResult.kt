package win.nextbit.anynetgo.shared.apicenter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 验权明文：是否有效、到期时间（epoch 秒，null 为不过期）、提示语与网关 API 列表。 */
@Serializable
data class AccessResult(
    val valid: Boolean,
    @SerialName("valid_until") val validUntil: Int? = null,
    val message: String? = null,
    val apis: List<String> = emptyList(),
)
