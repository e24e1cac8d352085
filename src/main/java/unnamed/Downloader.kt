/*
 * Streams an HTTP GET into a file. Before each block is read it asks isCancelled, and after each
 * block is written it calls onProgress with the running byte count. A refused status is read as
 * text and thrown before the target file is opened.
 */
package unnamed

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

/** The end of a download. */
enum class DownloadResult { COMPLETED, CANCELLED }

/** Downloads a URL into a file, reporting progress and checking for a cancel between blocks. */
class Downloader(private val client: HttpClient) {
    /** Throws [HttpResponseException] for a status other than 2xx; a cancelled download deletes the partial file. */
    fun download(
        url: String,
        target: Path,
        isCancelled: () -> Boolean = { false },
        onProgress: (DownloadProgressEvent) -> Unit = {},
    ): DownloadResult {
        val request = HttpRequest.newBuilder(URI.create(url)).GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() !in 200..299) {
            val body = response.body().use { String(it.readAllBytes()) }
            throw HttpResponseException(response.statusCode(), body)
        }
        // A missing header gives -1, and any total not above zero makes every report
        // DownloadProgressUnknown.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
        response.body().use { input ->
            Files.newOutputStream(target).use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    // A cancel is seen only between blocks, so a read that is waiting on the
                    // network finishes first.
                    if (isCancelled()) {
                        // The stream is closed before the file is deleted; the later close by use
                        // does nothing to a closed stream.
                        output.close()
                        Files.deleteIfExists(target)
                        return DownloadResult.CANCELLED
                    }
                    // A read may return fewer bytes than the buffer holds, and it returns -1 at
                    // the end of the body.
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    // With a Content-Length of 200000, the first full block reports Sample(65536,
                    // 200000) and the last reports Sample(200000, 200000).
                    onProgress(if (total > 0) DownloadProgressSample(done, total) else DownloadProgressUnknown)
                }
            }
        }
        return DownloadResult.COMPLETED
    }
}
