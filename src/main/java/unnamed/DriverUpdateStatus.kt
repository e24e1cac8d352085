package unnamed

/** What the drivers dialog shows for a driver. */
enum class DriverUpdateStatus { NOT_INSTALLED, UPDATE_AFTER_RESTART, SERVER_UNREACHABLE, UPDATE_AVAILABLE, UP_TO_DATE }
