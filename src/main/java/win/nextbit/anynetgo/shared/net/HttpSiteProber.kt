package win.nextbit.anynetgo.shared.net

import io.ktor.client.HttpClient

/** [SiteProber] over [SiteReachability.probe] on the app's [HttpClient]. */
class HttpSiteProber(private val httpClient: HttpClient) : SiteProber {
    override suspend fun probe(host: String): SiteReachability.Outcome = SiteReachability.probe(httpClient, host)
}
