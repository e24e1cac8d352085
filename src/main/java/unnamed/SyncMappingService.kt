/*
 * Prepares a sync pair for a compare. Names are left as they are, and each diff's skipped flag is
 * set from a filter's verdict.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.dbms.sync.model.SyncFilter
import com.wisecoders.dbschema.schema.Project

/** Prepares a compare: the names of the project and the actions of its diffs. */
object SyncMappingService {

    /** The compare pairs the names exactly as the [project] holds them, so none needs adjusting. */
    @JvmStatic
    fun adjustNames(project: Project) {
    }

    /**
     * Marks the diffs of [pair] that [filter] rejects as skipped. Only tables, columns and indexes are
     * compared, no code, so [codeTrusted] changes nothing.
     */
    @JvmStatic
    fun adjustActions(pair: SyncPair, filter: SyncFilter, codeTrusted: Boolean) {
        // Every flag is overwritten, so a diff that was skipped before is cleared when the filter
        // accepts it.
        pair.diffs.forEach { it.isSkipped = filter.rejectDiff(it) }
    }
}
