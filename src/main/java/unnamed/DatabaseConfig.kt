package unnamed

/** A database of the drivers XML with its drivers; a driver of another database may be listed too. */
class DatabaseConfig(
    val name: String,
    val inheritedDbms: String?,
    val drivers: List<DriverConfig>,
    val isAuthenticateManualUrl: Boolean = true,
)
