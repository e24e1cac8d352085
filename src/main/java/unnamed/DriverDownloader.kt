package unnamed

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import org.apache.logging.log4j.LogManager

object DriverDownloader {

    /**
     * Returns normally when cancelled, either while waiting for the lock or during the transfer.
     * Any failure is thrown.
     */
    fun downloadDriver(
        s: String,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        val path = DriverStorage.driverDir(s)
        val acquired = DriverFileLock.runExclusiveWithTimeout(
            path,
            DriverFileLock.retryDelay,
            isCancelled,
            { notifyWaiting(onWait, s, path) },
            { retryDownload(s, path, isCancelled, onWait, onProgress) },
        )
        // False means the wait for the lock was cancelled and nothing was downloaded.
        if (!acquired) {
            log.warn { canceledWhileWritingMessage(s) }
        }
    }

    private fun notifyWaiting(onWait: (String) -> Unit, s: String, path: Path) {
        log.info { waitingMessage(s, path) }
        onWait("Waiting for another DataDeck window to finish downloading this driver...")
    }

    private fun reportProgress(onProgress: (Long, Long) -> Unit, event: DownloadProgressEvent) {
        when (event) {
            is DownloadProgressSample -> onProgress(event.bytesDone, event.bytesTotal)
            is DownloadProgressUnknown -> onProgress(-1, -1)
        }
    }

    private fun retryDownload(
        s: String,
        path: Path,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        downloadInto(s, path, isCancelled, onWait, onProgress)
    }

    @OptIn(ExperimentalPathApi::class)
    private fun downloadInto(
        s: String,
        path: Path,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        log.info { downloadingMessage(s, path) }
        try {
            // Clears earlier contents so old and new files never mix. This runs inside the lock,
            // so no other window is writing here. On failure, nothing new has been written.
            path.deleteRecursively()
        } catch (e: Exception) {
            log.error(e) { deleteFailedMessage(path) }
            throw RuntimeException("Failed to prepare JDBC driver download for [" + s + "].", e)
        }
        Files.createDirectories(path)
        val path1 = path.resolve("driver.zip")
        val s1 = DriverDownloadUrls.urlFor(DriverDescriptors.descriptorFor(s))
        try {
            val downloader = DownloadClientProvider.downloader()
            if (downloader.download(
                    s1,
                    path1,
                    isCancelled = isCancelled,
                    onProgress = { reportProgress(onProgress, it) },
                ) == DownloadResult.CANCELLED
            ) {
                // A cancelled download skips extraction and leaves the directory as the downloader
                // left it.
                log.warn { canceledDownloadMessage(s) }
                return
            }
        } catch (e: Exception) {
            // Only the partial archive is removed. The directory stays.
            ZipExtractor.deleteArchive(path1)
            val s2 = DownloadErrorClassifier.buildProxyMessage(s, e)
            // A network or proxy block gets a user-facing message and the USER category. Any other
            // error gets a generic message.
            if (s2 != null) {
                log.error(e, ErrorCategory.USER, { messageOf(s2) })
                throw RuntimeException(s2, e)
            }
            log.error(e) { downloadFailedMessage(s, s1) }
            throw RuntimeException("Failed to download JDBC driver for [" + s + "] from DataDeck repository.", e)
        }
        // onWait is reused here as a status line.
        onWait("Installing JDBC driver...")
        try {
            // These steps run in order. If one fails, the earlier steps stay done.
            ZipExtractor.extract(path1, path)
            writeDescriptor(s, path)
            DriverPostInstall.register(path)
            DriverPostInstall.markRegistered(s)
            DriverPostInstall.refresh(s)
            log.info { installedMessage(s, path) }
        } catch (xq: DriverInstallException) {
            log.info { leftForNextStartMessage(s, xq) }
            throw xq
        } catch (e: Exception) {
            log.error(e, DownloadErrorClassifier.classify(e)) { installFailedMessage(s) }
            // Other failures are wrapped with no connections, which is the "files in use by
            // another program" message.
            throw DriverInstallException(listOf(s), e, emptyList())
        }
    }

    private fun writeDescriptor(s: String, path: Path) {
        // A driver without a descriptor gets no JSON file, and this is not an error.
        val descriptor = DriverDescriptors.find(s)
        if (descriptor != null) {
            val path1 = path.resolve("driver-descriptor.json")
            Files.writeString(path1, DriverDescriptorJson.toJson(descriptor))
        }
    }

    private fun waitingMessage(s: String, path: Path): String {
        return "Waiting for another DataDeck window to finish with the " + s + " JDBC driver in '" + path + "'"
    }

    private fun canceledWhileWritingMessage(s: String): String {
        return "Canceled the download of the " + s + " JDBC driver while another DataDeck window was writing it"
    }

    private fun downloadingMessage(s: String, path: Path): String {
        return "Downloading the " + s + " JDBC driver into the startup folder '" + path + "'"
    }

    private fun deleteFailedMessage(path: Path): String {
        return "Failed to delete existing startup driver directory: " + path
    }

    private fun canceledDownloadMessage(s: String): String {
        return "Canceled the download of the " + s + " JDBC driver"
    }

    private fun messageOf(s: String): String {
        return s
    }

    private fun downloadFailedMessage(s: String, s1: String): String {
        return "Failed to download the " + s + " JDBC driver from " + s1
    }

    private fun installedMessage(s: String, path: Path): String {
        return "Installed the " + s + " JDBC driver in the startup folder '" + path + "'"
    }

    private fun leftForNextStartMessage(s: String, xq: DriverInstallException): String {
        return "Left the downloaded " + s + " JDBC driver for the next start: " + xq.message
    }

    private fun installFailedMessage(s: String): String {
        return "Failed to install the downloaded " + s + " JDBC driver"
    }

    private val log = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(DriverDownloader::class.java)))
}
