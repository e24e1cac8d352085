/*
 * Bundles the connector with the progress whose cancellation the listing code polls.
 */
package unnamed

/** What listing the tables of a schema works with: the connection and the [progress] that may cancel it. */
open class SchemaListingContext(private val connector: Connector, private val progress: ImportProgress) {
    fun connection(): Connector = connector

    fun isCancelled(): Boolean = progress.isCancelled()
}
