/*
 * Reports a failed install of the named drivers. An empty connections list produces "files in use
 * by another program" advice, and a non-empty one asks the user to disconnect the listed
 * connections.
 */
package unnamed

class DriverInstallException(
    drivers: Collection<String>,
    e: Throwable?,
    val connections: List<String>,
) : RuntimeException(
    "Installing the downloaded JDBC driver failed for [" + drivers.joinToString() + "]. " +
        (if (connections.isEmpty()) {
            "The driver files are in use by another program, such as a second DataDeck window " +
                "\u2014 close it, or restart DataDeck to complete the update."
        } else {
            "The connections " + connections.joinToString() +
                " use the driver \u2014 disconnect them and download again, or restart DataDeck to complete the update."
        }),
    e,
)
