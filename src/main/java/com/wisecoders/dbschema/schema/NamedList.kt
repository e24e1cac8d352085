/*
 * Lookup is linear and exact; with duplicate names the first wins.
 */
package com.wisecoders.dbschema.schema

/** A list of model objects that can be looked up by name. */
class NamedList<T>(private val nameOf: (T) -> String) : ArrayList<T>() {
    fun getByName(name: String): T? = firstOrNull { nameOf(it) == name }
}
