/*
 * Unpacks every entry of a zip archive under a target folder, creating folders as needed, and then
 * deletes the archive. The archive is deleted only when extraction ends without an exception.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

/** Unpacks a driver archive into its folder. */
object ZipExtractor {
    /** Extracts [zip] into [dir], then deletes the archive. */
    fun extract(zip: Path, dir: Path) {
        ZipInputStream(Files.newInputStream(zip)).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val target = dir.resolve(entry.name)
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    // A file entry can come before any entry for its folder, so the parents of
                    // each file are created.
                    Files.createDirectories(target.parent)
                    // Copies only the current entry's bytes. Without options, Files.copy throws if
                    // the target already exists.
                    Files.copy(input, target)
                }
                entry = input.nextEntry
            }
        }
        deleteArchive(zip)
    }

    fun deleteArchive(zip: Path) {
        Files.deleteIfExists(zip)
    }
}
