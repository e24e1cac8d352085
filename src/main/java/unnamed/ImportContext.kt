/*
 * Importers get the connection through SchemaListingContext, the table selection and the progress
 * calls through this context. The generic P and S keep a caller's own progress and selection types
 * when selection() returns them.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractTable

/** Where an import reports: its status line and one step done. */
interface ImportProgress {
    fun isCancelled(): Boolean
    fun status(text: String)
    fun advance()
}

/** Which tables an import takes. */
fun interface TableSelection {
    fun isSelected(table: AbstractTable): Boolean
}

/** What importing the tables of a schema works with: the connection, the [progress] ([P]) and the [selection] ([S]). */
class ImportContext<P : ImportProgress, S : TableSelection>(connector: Connector, private val progress: P, private val selection: S) :
    SchemaListingContext(connector, progress) {
    fun selection(): S = selection

    fun status(text: String) = progress.status(text)

    fun advance() = progress.advance()
}
