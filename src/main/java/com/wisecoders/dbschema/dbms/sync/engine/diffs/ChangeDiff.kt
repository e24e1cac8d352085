package com.wisecoders.dbschema.dbms.sync.engine.diffs

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair

/** Two objects of the same name whose definitions differ. */
class ChangeDiff(pair: SyncPair) : AbstractDiff(pair)
