/*
 * Default discovery lists that NetworkAuthService passes to ApiCenterResolver when it is given
 * none.
 */
package win.nextbit.anynetgo.shared.apicenter

/** [ApiCenterResolver] 的默认发现地址（占位域名；运行与测试经构造参数传入自己的地址）。 */
object ApiConstants {
    val API_CENTER_OSS_INDEX_URLS: List<String> = listOf("https://oss.api-center.example/index.json")
    val API_CENTER_STATIC_BASES: List<String> = listOf("https://api-center.example")
}
