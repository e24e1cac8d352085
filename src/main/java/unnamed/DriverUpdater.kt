/*
 * Reinstalls a JDBC driver folder, either from a server download or from the bundled copy, under
 * an exclusive file lock on that folder. Both paths delete the folder, recreate it, fill it and
 * run the post-install step. A download also writes the server descriptor as
 * driver-descriptor.json.
 */
package unnamed

import com.wisecoders.common.jdbc_driver_descriptor.model.DriverDescriptor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import org.apache.logging.log4j.LogManager

/**
 * Replaces the contents of a driver folder while holding the lock on that folder.
 */
@OptIn(ExperimentalPathApi::class)
object DriverUpdater {
    private val logger = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(DriverUpdater::class.java)))

    /**
     * Installs the driver archive and descriptor offered by the server.
     */
    fun updateDriver(versions: DriverVersions) {
        val descriptor =
            DriverDescriptors.serverDescriptor(versions.dbId)
        // Without a server descriptor for the dbId, the update stops here, before any lock,
        // deletion or download.
        if (descriptor == null) {
            logger.warn { "Could not find server descriptor for [${versions.dbId}]; ignoring update." }
            return
        }
        withDriverLock(versions) { path -> installDownloadedDriver(versions, descriptor, path) }
    }

    /**
     * Copies the bundled driver files for [versions] into its driver folder.
     */
    fun copyBundledDriver(versions: DriverVersions) {
        withDriverLock(versions) { path -> installBundledDriver(versions, path) }
    }

    private fun withDriverLock(versions: DriverVersions, installer: (Path) -> Unit) {
        val path = DriverStorage.driverDir(versions.dbId)
        // The lock is taken on the driver folder path itself, the installer is passed as the body
        // to run exclusively, and a line is logged while waiting on another window.
        DriverFileLock.runExclusiveWithTimeout(path, DriverFileLock.retryDelay,
            { false },
            { logger.info { "Waiting for another DbSchema window to finish with the ${versions.dbId} JDBC driver in '$path'" } },
            { installer(path) })
    }

    private fun installDownloadedDriver(versions: DriverVersions, descriptor: DriverDescriptor, path: Path) {
        // The old folder is removed before downloading, so a failed download or extraction leaves
        // it empty or partly filled, while the temporary zip is deleted either way.
        path.deleteRecursively()
        Files.createDirectories(path)
        val tempZip: Path = Files.createTempFile("dbsd-", ".zip")
        try {
            DriverDescriptors.downloadDriverZip(versions.dbId, tempZip)

            ZipExtractor.extract(tempZip, path)
        } finally {
            Files.deleteIfExists(tempZip)
        }

        (path.resolve("driver-descriptor.json")).writeText(DriverDescriptorJson.toJson(descriptor))
        DriverPostInstall.afterInstall(path)
    }

    private fun installBundledDriver(versions: DriverVersions, path: Path) {
        path.deleteRecursively()
        Files.createDirectories(path)
        val bundledDir = DriverStorage.bundledDriverFolder(versions.dbId)
        // Symbolic links are copied as links rather than followed, and existing targets are
        // overwritten.
        bundledDir.copyToRecursively(path, followLinks = false, overwrite = true)
        DriverPostInstall.afterInstall(path)
    }
}
