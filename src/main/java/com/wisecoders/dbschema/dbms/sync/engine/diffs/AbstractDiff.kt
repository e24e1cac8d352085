package com.wisecoders.dbschema.dbms.sync.engine.diffs

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair

/** A difference between the two sides of a [SyncPair]. */
abstract class AbstractDiff(val pair: SyncPair) {
    /** Set for the diffs the project's filter rejects; the synchronization leaves them out. */
    var isSkipped = false
}
