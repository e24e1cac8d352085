/*
 * A sync filter that rejects rename diffs whose left side is a partition index; all other diffs,
 * including other renames, are not rejected.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.RenameDiff
import com.wisecoders.dbschema.dbms.sync.model.SyncFilter
import com.wisecoders.dbschema.schema.Index
import com.wisecoders.dbschema.schema.IndexType

class PartitionIndexRenameFilter : SyncFilter {
    override fun rejectDiff(diff: AbstractDiff): Boolean {
        return diff is RenameDiff &&
                (diff.pair.left as? Index)?.type == IndexType.PARTITION
    }
}
