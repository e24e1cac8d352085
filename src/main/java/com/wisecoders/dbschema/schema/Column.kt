/*
 * A table column's definition; every property here except name feeds the sync comparison, the type
 * by its lowercase name. Mandatory is reached only through isMandatory and setMandatory.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.dbms.DataType
import com.wisecoders.dbschema.diagram.model.AbstractTable

class Column(val table: AbstractTable, var name: String, var type: DataType) {
    private var mandatory = false
    var size = 0
    var scale = 0
    var defaultValue: String? = null
    /** The identity option, e.g. "auto_increment"; null for a plain column. */
    var identity: String? = null

    fun isMandatory() = mandatory

    fun setMandatory(mandatory: Boolean) {
        this.mandatory = mandatory
    }

    override fun toString() = name
}
