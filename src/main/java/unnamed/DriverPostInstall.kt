/*
 * Installed driver jars go onto one class loader that lasts for the whole run, and this object
 * records the first version registered for each dbId. afterInstall registers the jars, logs, and
 * then notifies the listeners, so a listener reloading in response already sees the registered
 * version.
 */
package unnamed

import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.logging.log4j.LogManager

/** Makes installed driver jars usable: they go on [classLoader], which connections load their drivers from. */
object DriverPostInstall {
    /** A class loader that takes more jars while running. */
    class DriverClassLoader : URLClassLoader(arrayOf(), DriverPostInstall::class.java.classLoader) {
        /**
         * URLClassLoader's protected addURL is widened to public so that register can add jars at
         * run time.
         */
        public override fun addURL(url: URL) = super.addURL(url)
    }

    /**
     * Jars are never removed from this single loader, so a replaced driver's old classes stay
     * loaded.
     */
    private val loader = DriverClassLoader()

    /** The class loader of the installed drivers, for `ServiceLoader<java.sql.Driver>`. */
    val classLoader: ClassLoader get() = loader

    /** Called with the dbId of a driver that was installed or replaced, e.g. by an open drivers dialog. */
    val listeners: MutableList<(String) -> Unit> = CopyOnWriteArrayList()

    private val log = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(DriverPostInstall::class.java)))

    /** The version of each dbId's driver that this run registered first: its jars stay in use until a restart. */
    val registeredVersions: MutableMap<String, String> = ConcurrentHashMap()

    /** Puts the jars of [path] on the class loader; a jar already there is skipped. */
    fun register(path: Path) {
        // The key is the folder name, and a folder without a descriptor records no version.
        DriverDescriptors.read(path)?.let { registeredVersions.putIfAbsent(path.fileName.toString(), it.version) }
        // The walk covers subfolders too, and use closes the stream of paths.
        Files.walk(path).use { files ->
            files.filter { it.toString().endsWith(".jar") }.forEach { loader.addURL(it.toUri().toURL()) }
        }
    }

    fun markRegistered(dbId: String) {
        log.info { "Registered the $dbId JDBC driver" }
    }

    /** Tells the listeners that the driver of [dbId] changed. */
    fun refresh(dbId: String) {
        // Listeners run on the caller's thread, so UI listeners must move their work to the JavaFX
        // thread themselves.
        listeners.forEach { it(dbId) }
    }

    /** Registers the driver installed in [path], whose folder name is its dbId. */
    fun afterInstall(path: Path) {
        // The folder name is taken as the dbId, so the folder is expected to be driverDir of that
        // dbId.
        val dbId = path.fileName.toString()
        register(path)
        markRegistered(dbId)
        refresh(dbId)
    }
}
