/*
 * Reads a descriptor from a folder on disk, or downloads the repository's copy into a temporary
 * file and parses it there. The driver archive is fetched through the same downloader.
 */
package unnamed

import com.wisecoders.common.jdbc_driver_descriptor.model.DriverDescriptor
import java.nio.file.Files
import java.nio.file.Path

/** The driver descriptors: installed or bundled ones from a folder, the server's from the repository. */
object DriverDescriptors {
    /** The descriptor in [folder]'s `driver-descriptor.json`; null when there is none. */
    fun read(folder: Path): DriverDescriptor? {
        val file = folder.resolve("driver-descriptor.json")
        // A path that is missing or is a folder gives null, but unparsable text makes fromJson
        // throw.
        return if (Files.isRegularFile(file)) DriverDescriptorJson.fromJson(Files.readString(file)) else null
    }

    /** The repository's descriptor of [dbId]; null when the repository can't be read. */
    fun serverDescriptor(dbId: String): DriverDescriptor? {
        // The repository copy goes to a fresh temporary file, because parsing needs the whole text
        // on disk.
        val file = Files.createTempFile("descriptor-", ".json")
        return try {
            DownloadClientProvider.downloader().download(DriverDownloadUrls.fileUrl(dbId, "driver-descriptor.json"), file)
            DriverDescriptorJson.fromJson(Files.readString(file))
        } catch (e: Exception) {
            null
        } finally {
            // The temporary file is deleted on every path, whether parsing succeeded or failed.
            Files.deleteIfExists(file)
        }
    }

    /** The descriptor written beside a downloaded driver: the repository's, if any. */
    fun find(dbId: String): DriverDescriptor? = serverDescriptor(dbId)

    /** The descriptor a download starts from; it names the driver only, so the download itself reports a failure. */
    fun descriptorFor(dbId: String): DriverDescriptor = DriverDescriptor(dbId, "0")

    /** Downloads the repository's driver archive of [dbId] into [target]. */
    fun downloadDriverZip(dbId: String, target: Path) {
        // Only the dbId of the descriptor shapes the address, and the target file is created or
        // overwritten.
        DownloadClientProvider.downloader().download(DriverDownloadUrls.urlFor(descriptorFor(dbId)), target)
    }
}
