/*
 * A predicate a project may hold in syncFilter; true rejects the diff.
 */
package com.wisecoders.dbschema.dbms.sync.model

import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff

/** Decides which differences a synchronization leaves out. */
interface SyncFilter {
    fun rejectDiff(diff: AbstractDiff): Boolean
}
