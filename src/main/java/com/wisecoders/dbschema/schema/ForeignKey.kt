/*
 * The column lists start empty for callers to fill, and both actions default to noAction.
 */
package com.wisecoders.dbschema.schema

/** A foreign key of [table] that references [refTable]: [columns] pair with [refColumns] in order. */
class ForeignKey(val table: Table, var name: String, val refTable: Table) {
    val columns = mutableListOf<Column>()
    val refColumns = mutableListOf<Column>()
    var deleteAction = ForeignKeyAction.noAction
    var updateAction = ForeignKeyAction.noAction

    override fun toString() = name
}
