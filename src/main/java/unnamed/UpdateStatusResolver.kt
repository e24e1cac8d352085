/*
 * Maps the installed driver versions and server reachability to one update status. The checks run
 * in a fixed order, so a pending restart outranks an unreachable server, and an unreachable server
 * hides any available update.
 */
package unnamed

object UpdateStatusResolver {

    fun resolveStatus(installed: DriverVersions?, serverReachable: Boolean): DriverUpdateStatus {
        if (installed == null) {
            return DriverUpdateStatus.NOT_INSTALLED
        }
        if (installed.isRestartPending()) {
            return DriverUpdateStatus.UPDATE_AFTER_RESTART
        }
        if (!serverReachable) {
            return DriverUpdateStatus.SERVER_UNREACHABLE
        }
        if (installed.isUpdatable) {
            return DriverUpdateStatus.UPDATE_AVAILABLE
        }
        return DriverUpdateStatus.UP_TO_DATE
    }
}
