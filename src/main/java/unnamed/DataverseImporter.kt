/*
 * Reads table names, columns, indexes and foreign keys for one schema through named SQL queries
 * from a class-bound registry, and hands each step to the inherited importer when its query path
 * fails. Every step fills the given Schema in place. Listing creates tables by name, while the
 * column, index and foreign-key steps look tables up by name and only touch tables already
 * present. Indexes are built by grouping consecutive result rows. Foreign keys are returned as a
 * list of ForeignKeyInfo column pairs rather than attached directly.
 */
package unnamed

import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.schema.ForeignKeyAction
import com.wisecoders.dbschema.schema.Index
import com.wisecoders.dbschema.schema.IndexType
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.Table
import java.sql.SQLException
import org.apache.logging.log4j.LogManager

class DataverseImporter : BaseImporter("Dataverse") {

    companion object {
        private val logger = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(javaClass)))
        /**
         * The pk and fk helpers of each pair build identical text, so only the call site tells
         * which end failed; Schema and Table appear through their string form.
         */
        private fun pkTableNotFoundMessage(schema: Schema?,tableName: String?):String{
            return "SYNC: importing Fks failed to find table $schema. $tableName"
        }

        private fun fkTableNotFoundMessage(schema: Schema?,tableName: String?):String{
            return "SYNC: importing Fks failed to find table $schema. $tableName"
        }

        private fun fkSchemaNotFoundMessage(schemaName: String?,catalogName:String?,schema: Schema):String{
            return "SYNC: importing Fks failed to find schema ${schemaName ?: catalogName}, therefore $schema will be used instead."
        }

        private fun pkSchemaNotFoundMessage(schemaName: String?,catalogName: String?, schema: Schema):String{
            return "SYNC: importing Fks failed to find schema ${schemaName ?: catalogName}, therefore $schema will be used instead."
        }

        private fun indexImportMessage(indexName: String?,tableName:String?,columnName:String?):String{
            return "Import Index $indexName on $tableName ($columnName )"
        }

        private fun fkColumnNotFoundMessage(table: Table?,columnName: String?):String{
            return "SYNC: importing Fks failed to find column ${table}.$columnName"
        }

        private fun pkColumnNotFoundMessage(table: Table?,columnName: String?):String{
            return "SYNC: importing Fks failed to find column ${table}.$columnName"
        }
        /**
         * Query text is fetched by key (Tables, Columns, Indexes, ForeignKeys) from a registry
         * bound to this class, and each call below binds its own positional parameters.
         */
        private val sqlQueries = SqlQueryRegistry(DataverseImporter::class.java)
    }


    /**
     * List tables for the catalog and schema
     */
    override fun listTableAndViewsNames(ctx: SchemaListingContext, schema: Schema) {
        try {
            // Any failure, including a failed query, falls back to the base listing. Tables
            // created before the failure remain in schema.
            ctx.connection().prepareIfNeeded(sqlQueries.sql("Tables"), schema.catalogName, schema.name).use { statement ->
                statement.executeQuery().use { rs ->
                    while (rs.next() && !ctx.isCancelled()) {
                        // Column 1 is the table name, and a null value makes !! throw, which the
                        // catch turns into the base listing. A cancelled context just ends the
                        // loop, keeping the tables read so far without falling back.
                        val tablename = rs.getString(1)
                        schema.getOrCreateTable(tablename!!)
                    }
                }
            }
        } catch (e: Exception) {
            super.listTableAndViewsNames(ctx, schema)
        }
    }


    /**
     * Any Throwable, including a failed !! on a null name, falls back to the base column import,
     * and nothing here removes columns created before the failure.
     */
    override fun importColumns(ctx: ImportContext<*, *>, schema: Schema) {
        try {
            ctx.connection().prepareIfNeeded(sqlQueries.sql("Columns"), schema.catalogName, schema.name).use { statement ->
                statement.executeQuery().use { rs ->
                    while (rs.next() && !ctx.isCancelled()) {
                        val tablename = rs.getString(1)
                        val columnName = rs.getString(2)
                        val typeName = rs.getString(3)
                        // getInt returns 0 for a SQL NULL size or scale. getBoolean returns false
                        // for a NULL nullable flag, so such a column becomes mandatory.
                        val size = rs.getInt(4)
                        val scale = rs.getInt(5)
                        val nullable = rs.getBoolean(6)
                        // Rows for tables missing from the schema, or not selected, are skipped
                        // without a warning.
                        val table = schema.tables.getByName(tablename!!)
                        if (table != null && ctx.selection().isSelected(table)) {
                            // The data type is resolved per row from the type registry of the
                            // connection's dbId, with an entry created for a type name not seen
                            // before.
                            val type = DbmsTypes.forDbId(ctx.connection().dbId())
                                .getOrCreateDataType(typeName!!)
                            val col = table.createColumn(columnName!!, type)
                            setImportedColumnType(b = false, col, typeName, size, scale, defaultValue = null)
                            // Mandatory is the inverse of the nullable flag; for example, nullable
                            // true gives an optional column.
                            col.setMandatory(!nullable)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            super.importColumns(ctx, schema)
        }
    }

    /**
     * The query path runs first, and the base import runs only when that path returns false after
     * an exception.
     */
    override fun importIndexes(ctx: ImportContext<*, *>, schema: Schema) {
        if (!importIndexesViaQuery(ctx, schema)) {
            super.importIndexes(ctx, schema)
        }
    }

    /**
     * Returns true once the whole result set has been read, and false, after logging, on any
     * Exception; only the schema name is bound. Rows are grouped only while adjacent: a row starts
     * a new index when its index name or table name differs from the previous row.
     */
    fun importIndexesViaQuery(ctx: ImportContext<*, *>, schema: Schema): Boolean {
        try {
            ctx.connection().prepareIfNeeded(sqlQueries.sql("Indexes"),  schema.name).use { statement ->
                statement.executeQuery().use { rs ->
                    var currentTable: Table? = null
                    // currentTable and currentIndex hold the index receiving columns.
                    // reportedTable remembers which table last got a status line, so progress
                    // advances once per run of rows for a table.
                    var reportedTable: Table? = null
                    var currentIndex: Index? = null
                    while (rs.next()) {
                        val indexTableName = rs.getString("tableName$")
                        val indexName = rs.getString("indexName$")
                        val columnName = rs.getString("columnName$")
                        val primaryKey: Boolean = rs.getBoolean("primaryKey$")
                        val unique: Boolean = rs.getBoolean("unique$")
                        logger.debug { indexImportMessage(indexName, indexTableName, columnName) }
                        // Trace: rows (T1, IX_A, c1), (T1, IX_A, c2), (T1, IX_B, c1) create IX_A,
                        // add c2 to it, then create IX_B because the name changed.
                        if (currentIndex == null || currentIndex.name != indexName || currentTable == null || currentTable.name != indexTableName) {
                            // Clearing currentIndex first means that when the table is not found,
                            // later rows are skipped by the check below, and the lookup is retried
                            // on the next row.
                            currentIndex = null
                            currentTable = schema.getTable(indexTableName!!)
                            if (currentTable != null) {
                                currentIndex = currentTable.createIndex(indexName!!)
                                // primaryKey wins over unique, and with neither set the type stays
                                // whatever createIndex gave it.
                                if (primaryKey) {
                                    currentIndex.type = IndexType.PRIMARY_KEY
                                } else if (unique) {
                                    currentIndex.type = IndexType.UNIQUE_KEY
                                }
                                // If T1 rows resume after T2, T1 is reported and advanced a second
                                // time.
                                if (reportedTable != currentTable) {
                                    ctx.status("Table '" + currentTable.ref() + "' indexes")
                                    ctx.advance()
                                    reportedTable = currentTable
                                }
                            }
                        }
                        if (currentTable != null && currentIndex != null) {
                            // Columns missing from the table are skipped, so the index keeps only
                            // the columns that were found.
                            val column = currentTable.columns.getByName(columnName!!)
                            if (column != null) {
                                currentIndex.addColumn(column)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warn(e)
            return false
        }
        return true
    }

    /**
     * Each accepted row yields one ForeignKeyInfo column pair. The base import is used when no
     * pair is accepted or on SQLException, and any other exception reaches the caller.
     */
    override fun importFks(ctx: ImportContext<*, *>, schema: Schema): MutableList<ForeignKeyInfo> {
        val fks: MutableList<ForeignKeyInfo> = ArrayList<ForeignKeyInfo>()
        try {
            ctx.connection().prepareIfNeeded(sqlQueries.sql("ForeignKeys"), schema.name).use { statement ->
                statement.executeQuery().use { rs ->
                    var position = 0
                    while (rs.next()) {
                        // The catalog columns are often null; the schema lookup takes either.
                        val fkTableCatalog: String? = rs.getString("fkTableCatalog$")
                        val fkTableSchema = rs.getString("fkTableSchema$")
                        val pkTableCatalog: String? = rs.getString("pkTableCatalog$")
                        val pkTableSchema = rs.getString("pkTableSchema$")
                        // Catalog and schema are resolved through the project, and an unresolved
                        // side falls back to the importing schema after a warning.
                        var fkSchema = schema.project.getSchemaUsingMetaDataCatalogAndSchemaName(fkTableCatalog, fkTableSchema)
                        var pkSchema = schema.project.getSchemaUsingMetaDataCatalogAndSchemaName(pkTableCatalog, pkTableSchema)
                        if (fkSchema == null) {
                            logger.warn { fkSchemaNotFoundMessage(fkTableSchema, fkTableCatalog,schema) }
                            fkSchema = schema
                        }
                        if (pkSchema == null) {
                            logger.warn { pkSchemaNotFoundMessage(pkTableSchema, pkTableCatalog,schema) }
                            pkSchema = schema
                        }
                        // These are declared as non-null String, so a SQL NULL here throws
                        // NullPointerException, which the SQLException handler does not catch.
                        val pkTableName: String = rs.getString("pkTableName$")
                        val fkTableName: String = rs.getString("fkTableName$")
                        val primaryTable = pkSchema.tables.getByName(pkTableName)
                        val foreignTable = fkSchema.tables.getByName(fkTableName)
                        // A missing table skips the row with a warning, and the referenced table
                        // is checked first.
                        if (primaryTable == null) {
                            logger.warn { pkTableNotFoundMessage(pkSchema,pkTableName) }
                            continue
                        }
                        if (foreignTable == null) {
                            logger.warn { fkTableNotFoundMessage(fkSchema, fkTableName) }
                            continue
                        }
                        // Only the referencing table has to be selected; the referenced table may
                        // be unselected.
                        if (ctx.selection().isSelected(foreignTable)) {
                            val pkColName: String = rs.getString("pkColumnName$")
                            val fkColName: String = rs.getString("fkColumnName$")
                            val primaryColumn = primaryTable.columns.getByName(pkColName)
                            // The referencing column goes through getColumnByNameOrPath and is
                            // checked first, while the referenced column uses only a plain name
                            // lookup.
                            val foreignColumn = foreignTable.getColumnByNameOrPath(fkColName)
                            if (foreignColumn == null) {
                                logger.warn { fkColumnNotFoundMessage(foreignTable,fkColName) }
                                continue
                            }
                            if (primaryColumn == null) {
                                logger.warn { pkColumnNotFoundMessage(primaryTable,pkColName) }
                                continue
                            }
                            // position counts accepted rows across the whole result; for example,
                            // three accepted rows get 0, 1 and 2 whatever their fkName.
                            fks.add(
                                ForeignKeyInfo(
                                    primaryTable, foreignTable, rs.getString("fkName$"), primaryColumn, foreignColumn,
                                    toForeignKeyAction(rs.getInt("deleteRule$")),
                                    toForeignKeyAction(rs.getInt("updateRule$")),
                                    "",
                                    position++
                                )
                            )
                        }
                    }
                }
                // This return leaves the function from inside use, which still closes the
                // statement. It also covers results whose every row was skipped or unselected.
                if (fks.isEmpty()) {
                    return super.importFks(ctx, schema)
                }
            }
            return fks
        } catch (ex: SQLException) {
            return super.importFks(ctx, schema)
        }
    }

    /**
     * Maps rule codes as follows: 1 gives cascade, 2 gives setNull and 3 gives setDefault. Any
     * other value, including 0 read from a SQL NULL, gives noAction; for example, deleteRule 2
     * yields setNull.
     */
    private fun toForeignKeyAction(i: Int): ForeignKeyAction {
        return when (i) {
            1 -> ForeignKeyAction.cascade
            2 -> ForeignKeyAction.setNull
            3 -> ForeignKeyAction.setDefault
            else -> ForeignKeyAction.noAction
        }
    }
}
