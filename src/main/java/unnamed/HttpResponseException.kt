package unnamed

import java.io.IOException

/** A server answered a download with a refused status; [body] is its page. */
class HttpResponseException(val statusCode: Int, val body: String?) : IOException("HTTP status $statusCode")
