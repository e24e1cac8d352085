package com.wisecoders.dbschema.dbms.sync.engine.diffs

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair

/** Two objects that match but for their name. */
class RenameDiff(pair: SyncPair) : AbstractDiff(pair)
