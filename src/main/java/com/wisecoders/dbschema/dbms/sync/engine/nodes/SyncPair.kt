/*
 * Compares two projects schema by schema, then table by table, then by columns and indexes, and
 * records every difference on the root pair's diff list; the child pairs made along the way hold
 * only their two objects. Objects are matched by name first and then, where a shape is given, by
 * shape as a rename. The same class also turns one side, when it is a permission plan, into a
 * script through PlanScript.
 */
package com.wisecoders.dbschema.dbms.sync.engine.nodes

import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.ChangeDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.MissingDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.RenameDiff
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Index
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.SchemaMapping
import com.wisecoders.dbschema.schema.Table
import com.wisecoders.dbschema.schema.security.PermissionPlan
import com.wisecoders.dbschema.schema.security.PlanScript

enum class SyncSide { left, right }

/** Two model objects paired for a synchronization, with the pairs of their children and their diffs. */
class SyncPair(val left: Any?, val right: Any?) {
    /** The diffs of the objects paired under this pair, each on the pair of its two objects. */
    val diffs = mutableListOf<AbstractDiff>()

    /** Compares the editor's [project] (left) with the [fileProject] (right), its schemas paired through [mapping]. */
    constructor(project: Project, mapping: SchemaMapping, fileProject: Project) : this(project as Any, fileProject as Any) {
        for (remote in fileProject.schemas) {
            val local = mapping.localFor[remote]
            if (local == null) diffs.add(MissingDiff(SyncPair(null, remote))) else compareSchemas(local, remote)
        }
        project.schemas.filter { it !in mapping.localFor.values }.forEach { diffs.add(MissingDiff(SyncPair(it, null))) }
    }

    /** The script that makes the [side] plan of this pair real in the database. */
    fun generateCommitScript(dbId: String, options: Any?, side: SyncSide): StringBuilder =
        PlanScript.create((if (side == SyncSide.left) left else right) as PermissionPlan, dbId)

    /**
     * A table's shape is its column names with their definitions, so a renamed table with
     * identical columns becomes a RenameDiff; a table without columns has a null shape and is
     * never taken as a rename.
     */
    private fun compareSchemas(left: Schema, right: Schema) =
        pairUp(left.tables, right.tables, Table::name, { t -> t.columns.map { it.name to definition(it) }.ifEmpty { null } }, ::compareTables)

    private fun compareTables(left: Table, right: Table) {
        // With no shape, columns are never matched as renames, so a renamed column shows as
        // missing on each side.
        pairUp(left.columns, right.columns, Column::name, null) { l, r ->
            if (definition(l) != definition(r)) diffs.add(ChangeDiff(SyncPair(l, r)))
        }
        // The shape equals the definition, so a renamed index with the same type and columns is a
        // RenameDiff, and its comparison then finds no change.
        pairUp(left.indexes, right.indexes, Index::name, ::definition) { l, r ->
            if (definition(l) != definition(r)) diffs.add(ChangeDiff(SyncPair(l, r)))
        }
    }

    /**
     * Pairs [lefts] with [rights] by name and hands each pair to [compare]. An unpaired left object whose
     * [shape] (null matches none) equals that of an unpaired right one is renamed; the others are only on one side.
     */
    private fun <T : Any> pairUp(lefts: List<T>, rights: List<T>, name: (T) -> String, shape: ((T) -> Any?)?, compare: (T, T) -> Unit) {
        // Only rights whose name no left has can be rename targets; each is removed once taken, so
        // it pairs with at most one left.
        val rightOnly = rights.filter { r -> lefts.none { name(it) == name(r) } }.toMutableList()
        for (l in lefts) {
            // Example: lefts a, b and rights a, c with shape(b) == shape(c) give a compared with
            // a, a RenameDiff from b to c, b compared with c, and nothing missing.
            val r = rights.firstOrNull { name(it) == name(l) }
                ?: shape?.invoke(l)?.let { s -> rightOnly.firstOrNull { shape(it) == s } }
                    ?.also { rightOnly.remove(it); diffs.add(RenameDiff(SyncPair(l, it))) }
            if (r == null) diffs.add(MissingDiff(SyncPair(l, null))) else compare(l, r)
        }
        rightOnly.forEach { diffs.add(MissingDiff(SyncPair(null, it))) }
    }

    /**
     * The type name is lowercased so spelling case doesn't count; the column name is left out
     * because pairing handles it.
     */
    private fun definition(c: Column) = listOf(c.type.name.lowercase(), c.isMandatory(), c.size, c.scale, c.defaultValue, c.identity)

    /**
     * Column order counts, so (a, b) and (b, a) differ.
     */
    private fun definition(i: Index) = i.type to i.columns.map { it.name }
}
