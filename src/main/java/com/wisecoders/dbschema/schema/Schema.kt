/*
 * A schema's name-searchable lists of tables and simpler objects; catalogName is handed to the
 * metadata queries during import.
 */
package com.wisecoders.dbschema.schema

class Schema(val project: Project, var name: String) {
    var catalogName: String? = null
    val tables = NamedList<Table> { it.name }
    val views = NamedList<SchemaObject> { it.name }
    val functions = NamedList<SchemaObject> { it.name }
    val procedures = NamedList<SchemaObject> { it.name }
    val sequences = NamedList<SchemaObject> { it.name }

    fun getTable(name: String): Table? = tables.getByName(name)

    /**
     * Reuses a table of the exact name, so listing twice adds no table twice.
     */
    fun getOrCreateTable(name: String): Table = getTable(name) ?: Table(this, name).also { tables.add(it) }

    override fun toString() = name
}
