/*
 * A named data type whose text form is just its name.
 */
package com.wisecoders.dbschema.dbms

class DataType(val name: String) {
    override fun toString() = name
}
