/*
 * A table index, NORMAL unless set; its column order counts when synchronizing.
 */
package com.wisecoders.dbschema.schema

class Index(val table: Table, var name: String) {
    var type = IndexType.NORMAL
    val columns = mutableListOf<Column>()

    fun addColumn(column: Column) {
        columns.add(column)
    }

    override fun toString() = name
}
