package unnamed

import java.nio.file.Path

/** Where settings and drivers live: the settings folder (`datadeck.home`) and the bundled drivers (`datadeck.bundled`). */
object DriverStorage {
    /** The settings folder. */
    fun home(): Path =
        Path.of(System.getProperty("datadeck.home", System.getProperty("user.home") + "/.datadeck"))

    /** The folder of the installed driver of [dbId]. */
    fun driverDir(dbId: String): Path = home().resolve("drivers").resolve(dbId)

    /** The folder of the driver bundled for [dbId]. */
    fun bundledDriverFolder(dbId: String): Path =
        Path.of(System.getProperty("datadeck.bundled", home().resolve("bundled").toString())).resolve(dbId)
}
