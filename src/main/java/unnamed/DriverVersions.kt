package unnamed

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

data class DriverVersions(
    val dbId: String,
    /**
     * Version of the locally installed driver.
     */
    val localVersion: VersionNumber,
    /**
     * Version of the driver expected to be in use after a restart.
     */
    val localVersionAfterRestart: VersionNumber,
    val serverVersion: VersionNumber?,
    val backupVersion: VersionNumber?,
    val ignoreUpdates: Boolean,
) {
    companion object {
        private val versionComparator = NullSafeComparator(VersionComparator())

        fun comparator() = versionComparator
    }

    /**
     * Computed once at construction. A local version of "0" means not installed.
     */
    val installedProperty: BooleanProperty = SimpleBooleanProperty(!isNotInstalled())

    private fun isNotInstalled(): Boolean {
        return localVersion == VersionNumber.parse("0")
    }

    /**
     * True when the server has a newer driver and updates are not ignored.
     */
    val isUpdatable: Boolean
        get() {
            return isServerNewer() && !ignoreUpdates
        }

    val isUpdatableExisting: Boolean
        get() {
            return isUpdatable && !isNotInstalled()
        }

    /**
     * True when the driver is installed and the server has a newer one.
     */
    val isInstalledAndUpdateAvailable: Boolean
        get() = installedProperty.value && isServerNewer()

    val isInstalledAndBackupDiffers: Boolean
        get() = installedProperty.value && isBackupDiffers()

    /**
     * Returns true if the server has a newer version that is not already the one expected after a restart.
     */
    fun isServerNewer(): Boolean {
        if (serverVersion == null) {
            return false
        }
        val vers = serverVersion.compareTo(localVersion)
        return if (vers <= 0) {
            false
        } else if (localVersionAfterRestart == serverVersion) {
            false
        } else {
            true
        }
    }

    fun isRestartPending(): Boolean {
        return localVersion != localVersionAfterRestart
    }

    fun isBackupDiffers(): Boolean {
        if (backupVersion == null) {
            return false
        }
        // Any difference counts, whether the backup is older or newer. A null backup means there
        // is none.
        return backupVersion != localVersion
    }
}
