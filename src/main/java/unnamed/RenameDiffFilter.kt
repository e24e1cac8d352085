/*
 * A sync filter whose rejectDiff answers true for every RenameDiff and false for any other kind of
 * diff.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.RenameDiff
import com.wisecoders.dbschema.dbms.sync.model.SyncFilter

class RenameDiffFilter internal constructor() : SyncFilter {

    override fun rejectDiff(diff: AbstractDiff): Boolean {
        return diff is RenameDiff
    }

}
