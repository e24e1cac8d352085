/*
 * Every downloader shares one HTTP client, built once, that follows redirects except from HTTPS to
 * HTTP.
 */
package unnamed

import java.net.http.HttpClient

/** Hands out the HTTP downloader; one client serves every download. */
object DownloadClientProvider {
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    fun downloader(): Downloader = Downloader(client)
}
