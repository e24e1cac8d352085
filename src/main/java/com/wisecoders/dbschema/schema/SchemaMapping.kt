/*
 * Filled by setRemoteSchemas and then needEdit; SyncPair reads localFor and turns each unpaired
 * remote schema into a missing diff.
 */
package com.wisecoders.dbschema.schema

/** Pairs the schemas of a project file (the remote ones) with the schemas of the editor's project. */
class SchemaMapping {
    val remoteSchemas = mutableListOf<Schema>()
    /** The editor's schema for each paired remote schema. */
    val localFor = mutableMapOf<Schema, Schema>()

    fun setRemoteSchemas(schemas: List<Schema>) {
        remoteSchemas.clear()
        remoteSchemas.addAll(schemas)
    }

    /** Pairs each remote schema with the [project]'s schema of the same name; true when one is left unpaired. */
    fun needEdit(project: Project): Boolean {
        // Pairs by exact name and never clears localFor, so earlier pairings stay.
        remoteSchemas.forEach { remote -> project.schemas.getByName(remote.name)?.let { localFor[remote] = it } }
        return unpaired().isNotEmpty()
    }

    /**
     * A remote schema counts as paired once it is a key of localFor.
     */
    fun unpaired(): List<Schema> = remoteSchemas.filter { it !in localFor }
}
