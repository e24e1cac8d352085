/*
 * Builds repository addresses from a base that the system property can override.
 */
package unnamed

import com.wisecoders.common.jdbc_driver_descriptor.model.DriverDescriptor

/** The addresses of the DataDeck repository (`datadeck.repository`): `<base>/<dbId>/<file>`. */
object DriverDownloadUrls {
    /**
     * Trailing slashes are trimmed, so a base of "x/" or "x" with dbId db1 and file driver.zip
     * gives "x/db1/driver.zip".
     */
    fun fileUrl(dbId: String, file: String): String =
        System.getProperty("datadeck.repository", "https://datadeck.example/drivers").trimEnd('/') + "/" + dbId + "/" + file

    /** The driver archive of [descriptor]. */
    fun urlFor(descriptor: DriverDescriptor): String = fileUrl(descriptor.dbId, "driver.zip")
}
