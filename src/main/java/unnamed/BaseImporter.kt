/*
 * Reads one database's structure through JDBC metadata, in steps that build on each other.
 * importSchemas replaces the project's schemas, listTableAndViewsNames creates empty tables,
 * importColumns fills them, importIndexes attaches keys and indexes, and importFks reports foreign
 * keys. The later steps find tables and columns by name in the model, so they must run after the
 * earlier ones, and importFks also needs the columns of any referenced schema. Steps after listing
 * touch only the tables the context selects, and every result set is closed by use.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.ForeignKeyAction
import com.wisecoders.dbschema.schema.IndexType
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import java.sql.DatabaseMetaData

/** Imports a database's schema into a project through the driver's [DatabaseMetaData]. */
open class BaseImporter(private val dbId: String) {

    /**
     * Adds the database's schemas to [project], each new in place of the one of its name that the project
     * finds (ignoring case), and answers them; a database without schemas gets one, "default".
     */
    fun importSchemas(ctx: SchemaListingContext, project: Project): List<Schema> {
        // Kept in the driver's order; a schema name listed under two catalogs keeps the last
        // catalog.
        val names = mutableMapOf<String, String?>()
        metaData(ctx).schemas.use { rs ->
            while (rs.next()) names[rs.getString("TABLE_SCHEM")] = rs.getString("TABLE_CATALOG")
        }
        names.keys.removeIf { it.equals("INFORMATION_SCHEMA", ignoreCase = true) }
        if (names.isEmpty()) names["default"] = null
        return names.map { (name, catalog) ->
            (project.schemas.getByName(name) ?: project.getSchemaUsingMetaDataCatalogAndSchemaName(null, name))?.let(project.schemas::remove)
            // The schema of this name that was just removed, whether found exactly or ignoring
            // case, takes its tables with it; the new schema goes to the end of the list, carrying
            // the catalog that later metadata calls need.
            project.createSchema(name).also { it.catalogName = catalog }
        }
    }

    /** Adds the tables and views of [schema] to it. */
    open fun listTableAndViewsNames(ctx: SchemaListingContext, schema: Schema) {
        // A null name pattern and null types fetch every table of every type, and tableTypes then
        // filters them.
        metaData(ctx).getTables(schema.catalogName, schema.name, null, null).use { rs ->
            while (rs.next() && !ctx.isCancelled()) {
                if (rs.getString("TABLE_TYPE") in tableTypes) schema.getOrCreateTable(rs.getString("TABLE_NAME"))
            }
        }
    }

    /** Adds the columns of the selected tables of [schema]. */
    open fun importColumns(ctx: ImportContext<*, *>, schema: Schema) {
        ctx.status("Schema '" + schema.name + "' columns")
        // A single query covers the whole schema; rows for tables not in the model or not selected
        // are skipped.
        metaData(ctx).getColumns(schema.catalogName, schema.name, null, null).use { rs ->
            while (rs.next() && !ctx.isCancelled()) {
                val table = schema.getTable(rs.getString("TABLE_NAME"))
                if (table != null && ctx.selection().isSelected(table)) {
                    val typeName = rs.getString("TYPE_NAME")
                    val col = table.createColumn(rs.getString("COLUMN_NAME"), DbmsTypes.forDbId(dbId).getOrCreateDataType(typeName))
                    // The type is set again through the dbms so that a dbms subclass can adjust
                    // it; getInt gives 0 when the size or digits are SQL NULL.
                    setImportedColumnType(b = false, col, typeName, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getString("COLUMN_DEF"))
                    // Only columnNoNulls makes a column mandatory, so nullable-unknown stays
                    // optional.
                    col.setMandatory(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls)
                }
            }
        }
    }

    /** Adds the primary key and the indexes of each selected table of [schema]; a step of progress per table. */
    open fun importIndexes(ctx: ImportContext<*, *>, schema: Schema) {
        for (table in schema.tables) {
            // Returns at once, leaving the remaining tables without progress steps.
            if (ctx.isCancelled()) return
            if (!ctx.selection().isSelected(table)) continue
            ctx.status("Table '" + table.ref() + "' indexes")
            metaData(ctx).getPrimaryKeys(schema.catalogName, schema.name, table.name).use { rs ->
                // The rows come by column name; KEY_SEQ gives the key's own column order.
                val keyColumns = sortedMapOf<Int, Pair<String?, String>>()
                // Example: a row for b with KEY_SEQ 2 and a row for a with KEY_SEQ 1 are added as
                // a, b.
                while (rs.next()) keyColumns[rs.getInt("KEY_SEQ")] = rs.getString("PK_NAME") to rs.getString("COLUMN_NAME")
                for ((pkName, column) in keyColumns.values) {
                    // A nameless key of table orders is named pk_orders.
                    val name = pkName ?: "pk_" + table.name
                    val index = table.indexes.getByName(name) ?: table.createIndex(name).also { it.type = IndexType.PRIMARY_KEY }
                    table.columns.getByName(column)?.let(index::addColumn)
                }
            }
            // unique=false asks for all indexes, not only unique ones; approximate=true lets the
            // driver return approximate statistics.
            metaData(ctx).getIndexInfo(schema.catalogName, schema.name, table.name, false, true).use { rs ->
                while (rs.next()) {
                    // Rows without an index name, such as table statistics, are skipped.
                    val name = rs.getString("INDEX_NAME") ?: continue
                    val index = table.indexes.getByName(name) ?: table.createIndex(name).also {
                        if (!rs.getBoolean("NON_UNIQUE")) it.type = IndexType.UNIQUE_KEY
                    }
                    // The primary key's own index has its columns already.
                    if (index.type != IndexType.PRIMARY_KEY) table.columns.getByName(rs.getString("COLUMN_NAME"))?.let(index::addColumn)
                }
            }
            ctx.advance()
        }
    }

    /** The foreign keys of the selected tables of [schema], one for each column pair. */
    open fun importFks(ctx: ImportContext<*, *>, schema: Schema): MutableList<ForeignKeyInfo> {
        val fks = mutableListOf<ForeignKeyInfo>()
        for (table in schema.tables) {
            // Unlike importIndexes, cancelling here continues the loop, which then runs no more
            // queries.
            if (ctx.isCancelled() || !ctx.selection().isSelected(table)) continue
            metaData(ctx).getImportedKeys(schema.catalogName, schema.name, table.name).use { rs ->
                while (rs.next()) {
                    // The referenced table is sought in the schema that the row names, or in this
                    // schema when none matches.
                    val pkSchema = schema.project.getSchemaUsingMetaDataCatalogAndSchemaName(rs.getString("PKTABLE_CAT"), rs.getString("PKTABLE_SCHEM")) ?: schema
                    val primaryTable = pkSchema.getTable(rs.getString("PKTABLE_NAME")) ?: continue
                    val primaryColumn = primaryTable.columns.getByName(rs.getString("PKCOLUMN_NAME")) ?: continue
                    // Rows naming a table or column that is missing from the model are dropped.
                    val foreignColumn = table.columns.getByName(rs.getString("FKCOLUMN_NAME")) ?: continue
                    // A two-column key yields two entries that share FK_NAME, with KEY_SEQ 1 and
                    // 2. A nameless key from orders to customers is named fk_orders_customers, and
                    // a missing PK_NAME becomes "".
                    fks.add(
                        ForeignKeyInfo(
                            primaryTable, table, rs.getString("FK_NAME") ?: "fk_" + table.name + "_" + primaryTable.name,
                            primaryColumn, foreignColumn, toForeignKeyAction(rs.getInt("DELETE_RULE")),
                            toForeignKeyAction(rs.getInt("UPDATE_RULE")), rs.getString("PK_NAME") ?: "", rs.getInt("KEY_SEQ")
                        )
                    )
                }
            }
        }
        return fks
    }

    /** Sets the type, size, scale and default value read for [column], as the dbms of this import does. */
    fun setImportedColumnType(b: Boolean, column: Column, rawTypeName: String?, size: Int, scale: Int, defaultValue: String?) {
        // Delegates to the shared Dbms of this dbId, so whatever subclass Dbms.forDbId returns,
        // such as DbfDbms for DBF, sets the values.
        Dbms.forDbId(dbId).setImportedColumnType(b, column, rawTypeName, size, scale, defaultValue)
    }

    private fun metaData(ctx: SchemaListingContext): DatabaseMetaData = ctx.connection().connection().metaData

    /** The JDBC rule codes of [DatabaseMetaData] as actions. */
    private fun toForeignKeyAction(rule: Int): ForeignKeyAction = when (rule) {
        // Restrict, no action and any unknown code all map to noAction.
        DatabaseMetaData.importedKeyCascade -> ForeignKeyAction.cascade
        DatabaseMetaData.importedKeySetNull -> ForeignKeyAction.setNull
        DatabaseMetaData.importedKeySetDefault -> ForeignKeyAction.setDefault
        else -> ForeignKeyAction.noAction
    }

    /**
     * forDbId matches Dataverse exactly and builds a new importer on every call.
     */
    companion object {
        private val tableTypes = setOf("TABLE", "BASE TABLE", "VIEW")

        /** The importer of a dbms: Dataverse has its own, every other uses this one. */
        @JvmStatic
        fun forDbId(dbId: String): BaseImporter = if (dbId == "Dataverse") DataverseImporter() else BaseImporter(dbId)
    }
}
