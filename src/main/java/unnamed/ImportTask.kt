package unnamed

import com.wisecoders.dbschema.schema.ForeignKey
import com.wisecoders.dbschema.schema.Project
import javafx.concurrent.Task

/** Connects [connector] and imports the database's schemas, tables, columns, keys and foreign keys into [project]. */
class ImportTask(private val connector: Connector, private val project: Project) : Task<Unit>(), ImportProgress {
    private var done = 0L
    private var total = 0L

    /**
     * The schema list is copied first, so schemas added by the import do not change the snapshot.
     */
    override fun call() {
        val before = project.schemas.toList()
        try {
            import()
        } finally {
            // A cancelled import leaves the project as it was.
            if (isCancelled()) project.schemas.apply { clear(); addAll(before) }
        }
    }

    private fun import() {
        status("Connecting to " + connector.url)
        // The connection is opened before any importer call, so a connection failure stops the
        // task early.
        connector.connection()
        val importer = BaseImporter.forDbId(connector.dbId())
        val ctx = ImportContext(connector, this, TableSelection { true })
        val schemas = importer.importSchemas(ctx, project)
        // The table names of every schema are listed first, so total counts all tables before any
        // advance.
        schemas.forEach { importer.listTableAndViewsNames(ctx, it) }
        total = schemas.sumOf { it.tables.size }.toLong()
        for (schema in schemas) {
            importer.importColumns(ctx, schema)
            importer.importIndexes(ctx, schema)
        }
        // Each column pair read becomes a column of the foreign key of its table and name.
        for (info in schemas.flatMap { importer.importFks(ctx, it) }.sortedBy { it.position }) {
            val fk = info.foreignTable.foreignKeys.getByName(info.name)
                ?: ForeignKey(info.foreignTable, info.name, info.primaryTable).also { info.foreignTable.foreignKeys.add(it) }
            fk.columns.add(info.foreignColumn)
            fk.refColumns.add(info.primaryColumn)
            // Every pair overwrites the actions, so the last pair of a key sets them.
            fk.deleteAction = info.deleteAction
            fk.updateAction = info.updateAction
        }
    }

    override fun status(text: String) = updateMessage(text)

    /**
     * Each step raises done by one against the table total, for example 3 of 10.
     */
    override fun advance() = updateProgress(++done, total)
}
