/*
 * A table with indexes and foreign keys alongside its columns, each kept in a name-searchable
 * list.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable

class Table(val schema: Schema, name: String) : AbstractTable(name) {
    val indexes = NamedList<Index> { it.name }
    val foreignKeys = NamedList<ForeignKey> { it.name }

    /**
     * Appends without a name check; the importer looks an index up by name before creating it.
     */
    fun createIndex(name: String): Index = Index(this, name).also { indexes.add(it) }

    /** The schema-qualified name, e.g. "public.orders". */
    fun ref(): String = schema.name + "." + name

    /** A column by its name, or by its dotted path for nested document fields. */
    fun getColumnByNameOrPath(name: String): Column? = columns.getByName(name)
}
