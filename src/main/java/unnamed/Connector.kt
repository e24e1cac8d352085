/*
 * Opens one JDBC connection lazily and reuses it for every statement. open looks for driver jars
 * in the dbms's driver folder. If there are none and no driver is registered for the URL, it
 * downloads them. It then registers the jars and connects with the first loaded driver that
 * accepts the URL, falling back to DriverManager.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.util.Properties
import java.util.ServiceLoader

/** The JDBC connection of a main window to a database. */
class Connector(private val dbId: String, val url: String, val user: String?, val password: String?) {
    private var connection: Connection? = null

    fun dbId() = dbId

    /**
     * The connection, opened on first use with the driver installed for the dbms; a driver not
     * installed (and not on the class path) is downloaded first.
     */
    @Synchronized
    fun connection(): Connection = connection ?: open().also { connection = it }

    /** A statement for [sql] with [values] bound as its parameters, in order. */
    fun prepareIfNeeded(sql: String, vararg values: Any?): PreparedStatement {
        val statement = connection().prepareStatement(sql)
        // JDBC parameters count from 1, so the value at index 0 binds the first placeholder.
        values.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
        return statement
    }

    private fun open(): Connection {
        val dir = DriverStorage.driverDir(dbId)
        // Downloads only when the folder has no jar and DriverManager has no driver for the URL;
        // getDriver throws in that case, and runCatching records it as a failure.
        if (!hasJars(dir) && runCatching { DriverManager.getDriver(url) }.isFailure) {
            DriverDownloader.downloadDriver(dbId, { false }, {}, { _, _ -> })
        }
        // Checked again, because the download may have filled the folder.
        if (hasJars(dir)) DriverPostInstall.register(dir)
        val properties = Properties()
        user?.let { properties["user"] = it }
        password?.let { properties["password"] = it }
        // Drivers are loaded through DriverPostInstall's class loader, so the jars registered
        // above are found. User and password enter the properties only when given.
        val driver = ServiceLoader.load(Driver::class.java, DriverPostInstall.classLoader).firstOrNull { it.acceptsURL(url) }
        return driver?.connect(url, properties) ?: DriverManager.getConnection(url, properties)
    }

    private fun hasJars(dir: Path): Boolean =
        Files.isDirectory(dir) && Files.walk(dir).use { files -> files.anyMatch { it.toString().endsWith(".jar") } }
}
