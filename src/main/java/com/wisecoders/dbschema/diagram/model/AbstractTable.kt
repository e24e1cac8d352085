/*
 * Base of Table: a named holder of columns that createColumn builds and appends.
 */
package com.wisecoders.dbschema.diagram.model

import com.wisecoders.dbschema.dbms.DataType
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.NamedList

abstract class AbstractTable(var name: String) {
    val columns = NamedList<Column> { it.name }

    /**
     * There is no name check, so a duplicate is appended and getByName returns the first.
     */
    fun createColumn(name: String, type: DataType): Column = Column(this, name, type).also { columns.add(it) }

    override fun toString() = name
}
