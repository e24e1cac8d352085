/*
 * Downloads a driver archive for a database id into its storage directory, then extracts and
 * registers it, all while holding that directory's exclusive lock. downloadDriver takes the lock
 * through DriverFileLock, waiting until the lock is free or the caller cancels. The locked work
 * then clears the directory, downloads the zip, extracts it, writes a descriptor and runs the
 * post-install steps in order. onWait receives status text, and onProgress receives byte counts.
 * Failures surface as a RuntimeException for download problems or a DriverInstallException for
 * install problems.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import org.apache.logging.log4j.LogManager

object DriverDownloader {

    fun downloadDriver(
        dbId: String,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        val path = DriverStorage.driverDir(dbId)
        // The call returns false only when isCancelled stopped the wait. In that case the download
        // never ran and the method just logs a warning. notifyWaiting runs at most once, on the
        // first failed attempt.
        val acquired = DriverFileLock.runExclusiveWithTimeout(
            path,
            DriverFileLock.retryDelay,
            isCancelled,
            { notifyWaiting(onWait, dbId, path) },
            { retryDownload(dbId, path, isCancelled, onWait, onProgress) },
        )
        if (!acquired) {
            log.warn { canceledWhileWritingMessage(dbId) }
        }
    }

    private fun notifyWaiting(onWait: (String) -> Unit, dbId: String, path: Path) {
        log.info { waitingMessage(dbId, path) }
        onWait("Waiting for another DataDeck window to finish downloading this driver...")
    }

    /**
     * An unknown-progress event is reported as -1 for both bytes done and bytes total.
     */
    private fun reportProgress(onProgress: (Long, Long) -> Unit, event: DownloadProgressEvent) {
        when (event) {
            is DownloadProgressSample -> onProgress(event.bytesDone, event.bytesTotal)
            is DownloadProgressUnknown -> onProgress(-1, -1)
        }
    }

    private fun retryDownload(
        dbId: String,
        path: Path,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        downloadInto(dbId, path, isCancelled, onWait, onProgress)
    }

    @OptIn(ExperimentalPathApi::class)
    private fun downloadInto(
        dbId: String,
        path: Path,
        isCancelled: () -> Boolean,
        onWait: (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
    ) {
        log.info { downloadingMessage(dbId, path) }
        // The directory is emptied before each attempt so files from an earlier attempt cannot mix
        // with the new archive. If the deletion fails, the method throws before any network
        // access.
        try {
            path.deleteRecursively()
        } catch (e: Exception) {
            log.error(e) { deleteFailedMessage(path) }
            throw RuntimeException("Failed to prepare JDBC driver download for [" + dbId + "].", e)
        }
        Files.createDirectories(path)
        // The archive is stored inside the same directory it is later extracted into.
        val zip = path.resolve("driver.zip")
        val url = DriverDownloadUrls.urlFor(DriverDescriptors.descriptorFor(dbId))
        try {
            val downloader = DownloadClientProvider.downloader()
            // On CANCELLED the method returns without throwing, so no extraction or registration
            // happens.
            if (downloader.download(
                    url,
                    zip,
                    isCancelled = isCancelled,
                    onProgress = { reportProgress(onProgress, it) },
                ) == DownloadResult.CANCELLED
            ) {
                log.warn { canceledDownloadMessage(dbId) }
                return
            }
        } catch (e: Exception) {
            // The partial archive is removed before rethrowing. A blocked network is logged as a
            // USER error, and its readable text becomes the exception message. Every other failure
            // is logged with the URL and gets a generic message.
            ZipExtractor.deleteArchive(zip)
            val proxyMessage = DownloadErrorClassifier.buildProxyMessage(dbId, e)
            if (proxyMessage != null) {
                log.error(e, ErrorCategory.USER, { messageOf(proxyMessage) })
                throw RuntimeException(proxyMessage, e)
            }
            log.error(e) { downloadFailedMessage(dbId, url) }
            throw RuntimeException("Failed to download JDBC driver for [" + dbId + "] from DataDeck repository.", e)
        }
        // The same onWait callback reports the switch from downloading to installing.
        onWait("Installing JDBC driver...")
        try {
            // These steps run in this order: extract, write the descriptor, register, mark as
            // registered, refresh. A failure at any step skips the remaining ones.
            ZipExtractor.extract(zip, path)
            writeDescriptor(dbId, path)
            DriverPostInstall.register(path)
            DriverPostInstall.markRegistered(dbId)
            DriverPostInstall.refresh(dbId)
            log.info { installedMessage(dbId, path) }
        } catch (e: DriverInstallException) {
            log.info { leftForNextStartMessage(dbId, e) }
            throw e
        } catch (e: Exception) {
            // Any other failure is logged with the category from classify and rethrown as a
            // DriverInstallException with no connections. That choice selects the "in use by
            // another program" wording.
            log.error(e, DownloadErrorClassifier.classify(e)) { installFailedMessage(dbId) }
            throw DriverInstallException(listOf(dbId), e, emptyList())
        }
    }

    private fun writeDescriptor(dbId: String, path: Path) {
        // The descriptor file is written only when find returns a descriptor. Otherwise the step
        // is skipped without error.
        val descriptor = DriverDescriptors.find(dbId)
        if (descriptor != null) {
            val file = path.resolve("driver-descriptor.json")
            Files.writeString(file, DriverDescriptorJson.toJson(descriptor))
        }
    }

    private fun waitingMessage(dbId: String, path: Path): String {
        return "Waiting for another DataDeck window to finish with the " + dbId + " JDBC driver in '" + path + "'"
    }

    private fun canceledWhileWritingMessage(dbId: String): String {
        return "Canceled the download of the " + dbId + " JDBC driver while another DataDeck window was writing it"
    }

    private fun downloadingMessage(dbId: String, path: Path): String {
        return "Downloading the " + dbId + " JDBC driver into the startup folder '" + path + "'"
    }

    private fun deleteFailedMessage(path: Path): String {
        return "Failed to delete existing startup driver directory: " + path
    }

    private fun canceledDownloadMessage(dbId: String): String {
        return "Canceled the download of the " + dbId + " JDBC driver"
    }

    private fun messageOf(message: String): String {
        return message
    }

    private fun downloadFailedMessage(dbId: String, url: String): String {
        return "Failed to download the " + dbId + " JDBC driver from " + url
    }

    private fun installedMessage(dbId: String, path: Path): String {
        return "Installed the " + dbId + " JDBC driver in the startup folder '" + path + "'"
    }

    private fun leftForNextStartMessage(dbId: String, e: DriverInstallException): String {
        return "Left the downloaded " + dbId + " JDBC driver for the next start: " + e.message
    }

    private fun installFailedMessage(dbId: String): String {
        return "Failed to install the downloaded " + dbId + " JDBC driver"
    }

    private val log = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(DriverDownloader::class.java)))
}
