package com.wisecoders.dbschema.dbms.sync.engine.diffs

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair

/** An object that only one side holds; the pair's other side is null. */
class MissingDiff(pair: SyncPair) : AbstractDiff(pair)
