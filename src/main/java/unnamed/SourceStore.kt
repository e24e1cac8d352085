/*
 * Keeps a dashboard's data sources in order and notifies the model after each add, update or
 * remove, passing whether the query changed.
 */
package unnamed

import com.wisecoders.dbschema.schema.Table

/** The data sources of a dashboard; every change is passed on to the model. */
class SourceStore(internal val model: DashboardModel) {
    private val sources = mutableListOf<DataSource>()

    /**
     * Returns a copy, so callers cannot change the store's list.
     */
    fun sources(): List<DataSource> = sources.toList()

    /** The source reading all of [table], made on its first pick. */
    fun pick(table: Table): DataSource {
        val query = "SELECT * FROM " + table.ref()
        // Only unlabelled sources are reused, so a renamed source for the same table is skipped
        // and a new one is added.
        return sources.find { it.label == null && it.query == query }
            ?: DataSource(table.name, query, table.columns.map { it.name }).also { add(it) }
    }

    fun add(source: DataSource) {
        // This back link lets NodeSequences.forget find the store.
        source.store = this
        sources += source
        model.sourceChanged(source, false)
    }

    /** Gives [source] the [name] (as its label when it differs) and the [query]. */
    fun update(source: DataSource, name: String, query: String) {
        // The label is set only when the name differs from name(), so keeping the shown name
        // changes nothing.
        if (name != source.name()) source.label = name
        val queryChanged = query != source.query
        source.query = query
        model.sourceChanged(source, queryChanged)
    }

    fun remove(source: DataSource) {
        sources.remove(source)
        model.sourceChanged(source, false)
    }
}
