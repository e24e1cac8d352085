/*
 * Sorts a failed driver download or install into a user-caused or an application-caused category,
 * and builds a readable message when the network blocked the request. Each check walks the
 * exception's cause chain, so a failure wrapped in other exceptions is still recognised. classify
 * and buildProxyMessage share isNetworkBlocked, so the proxy message appears only for failures
 * that classify also counts as USER. findProxyVendor then adds a filter product's name when the
 * HTTP response body mentions one.
 */
package unnamed

import java.net.SocketException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import javax.net.ssl.SSLException

object DownloadErrorClassifier {

    @JvmStatic
    fun classify(e: Throwable): ErrorCategory {
        // Any one match makes the failure USER. For example, a RuntimeException whose cause is an
        // AccessDeniedException is classified as USER.
        return if (isAccessDenied(e) || isDriverInUse(e) || isNetworkBlocked(e)) {
            ErrorCategory.USER
        } else {
            ErrorCategory.APPLICATION
        }
    }

    @JvmStatic
    fun buildProxyMessage(dbId: String, e: Throwable): String? {
        // A null result tells the caller to fall back to its generic download error.
        if (!isNetworkBlocked(e)) {
            return null
        }
        val vendor = findProxyVendor(e)
        return "The " + dbId + " JDBC driver could not be downloaded: " +
            (vendor ?: "the network") + " stopped the request before it reached the DataDeck repository.\n" +
            "Ask whoever runs the network to allow datadeck.example, or download the driver on " +
            "another machine and add its files in the JDBC Drivers Manager."
    }

    private fun isAccessDenied(e: Throwable): Boolean {
        var c: Throwable? = e
        while (c != null && c !is AccessDeniedException) {
            c = c.cause
        }
        return c != null
    }

    private fun isDriverInUse(e: Throwable): Boolean {
        var c: Throwable? = e
        // Only the first DriverInstallException in the chain is examined. One with an empty
        // connections list does not count as in use here.
        while (c != null && c !is DriverInstallException) {
            c = c.cause
        }
        val installException = c as DriverInstallException?
        if (installException != null) {
            return installException.connections.isNotEmpty()
        }
        return false
    }

    // Blocked by a proxy or filter: refused/failed HTTP status, an HTML block page, or a connection-level failure.
    private fun isNetworkBlocked(e: Throwable): Boolean {
        var c: Throwable? = e
        while (c != null && c !is HttpResponseException) {
            c = c.cause
        }
        // The nearest HttpResponseException decides the result on its own, and the
        // connection-level checks below are then skipped. For example, a 404 with a JSON body
        // returns false even when a SocketException sits further down the chain.
        val response = c as HttpResponseException?
        if (response != null) {
            // A null body is treated as empty, so only the status can match. For example, 407
            // matches, 502 matches and 404 does not.
            return response.statusCode == 403 || response.statusCode == 407 || response.statusCode >= 500 ||
                looksLikeHtmlPage(response.body.orEmpty())
        }
        // Without any HTTP response, a failure to resolve the host, connect, or complete TLS
        // anywhere in the chain counts as blocked.
        var unknownHost: Throwable? = e
        while (unknownHost != null && unknownHost !is UnknownHostException) {
            unknownHost = unknownHost.cause
        }
        if (unknownHost != null) {
            return true
        }
        var socket: Throwable? = e
        while (socket != null && socket !is SocketException) {
            socket = socket.cause
        }
        if (socket != null) {
            return true
        }
        var ssl: Throwable? = e
        while (ssl != null && ssl !is SSLException) {
            ssl = ssl.cause
        }
        return ssl != null
    }

    private fun looksLikeHtmlPage(body: String): Boolean {
        // Only the first 200 characters after leading whitespace are inspected, in lower case, so
        // a body starting with "  <HTML>" matches. The "<!--#" marker may appear anywhere in those
        // 200 characters.
        val head = body.trimStart().take(200).lowercase()
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<!--#")
    }

    private fun findProxyVendor(e: Throwable): String? {
        var c: Throwable? = e
        while (c != null && c !is HttpResponseException) {
            c = c.cause
        }
        val response = c as HttpResponseException?
        if (response != null) {
            val body = response.body
            if (body != null) {
                // The match is a case-insensitive substring test, and the first vendor in list
                // order wins when several appear.
                return proxyVendors.firstOrNull { body.contains(it, ignoreCase = true) }
            }
        }
        return null
    }

    private val proxyVendors = listOf(
        "Zscaler",
        "Netskope",
        "Blue Coat",
        "Forcepoint",
        "FortiGuard",
        "Umbrella",
        "Squid",
        "Sophos",
        "McAfee",
    )
}
