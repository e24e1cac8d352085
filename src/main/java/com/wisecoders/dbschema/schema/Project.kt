/*
 * Holds a project's schemas and state. getSchemaUsingMetaDataCatalogAndSchemaName matches the
 * schema name when it is given and the catalog otherwise, ignoring case, and finds nothing when
 * both are null; so catalog shop with no schema finds SHOP.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.dbms.sync.model.SyncFilter
import java.nio.file.Path

/** A database project: its database id, its schemas and the file it was read from. */
class Project(var name: String, var dbId: String) {
    /** The short key that the project registry keeps distinct among the open projects. */
    var key: String = "1"
    var file: Path? = null
    var isDirty = false
    var syncFilter: SyncFilter? = null
    var isCodeTrusted = false
    val schemas = NamedList<Schema> { it.name }
    /** Run by [refresh], so that the views of the project follow its changes. */
    val refreshListeners = mutableListOf<() -> Unit>()

    fun createSchema(name: String): Schema = Schema(this, name).also { schemas.add(it) }

    /**
     * Iterates a copy, so a listener may add or remove listeners while it runs.
     */
    fun refresh() = refreshListeners.toList().forEach { it() }

    /** The schema that a driver's metadata names by catalog and schema; either may be null. */
    fun getSchemaUsingMetaDataCatalogAndSchemaName(catalog: String?, schema: String?): Schema? =
        schemas.firstOrNull { (schema ?: catalog).equals(it.name, ignoreCase = true) }

    override fun toString() = name
}
