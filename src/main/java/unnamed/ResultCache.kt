package unnamed

/**
 * Caches results by (scope, request, details, index): each entry is computed at most once,
 * and the rows of a value are kept by scope.
 */
class ResultCache(private val listener: (RequestContext, (ResultState) -> Unit) -> () -> Unit) {

    val entries = mutableMapOf<CacheKey, CacheEntry>()
    private val results = mutableMapOf<DataSource, List<Any?>>()

    /** The rows stored for a scope; null until a value arrived. */
    fun resultsFor(scope: DataSource) = results[scope]

    /** Computes the entry, or joins the instance already in flight. */
    fun getOrCreate(scope: DataSource, context: Context, i: Int, onResult: (ResultState) -> Unit): Result {
        // The same request under different details or index gets its own entry.
        val key = CacheKey(scope, context.request().id(), context.details(), i)
        val entry = entries[key]
        // A running or finished entry is joined, so the listener is not called again.
        if (entry != null) {
            entry.addCallback(onResult)
            return entry
        }
        val newEntry = CacheEntry(this, key)
        // The entry is registered before the listener runs, so a synchronous completion passes the
        // identity check.
        entries[key] = newEntry
        newEntry.addCallback(onResult)
        newEntry.setCancel(listener(RequestContext(scope, context.request(), i)) { onComplete(key, newEntry, scope, it) })
        return newEntry
    }

    /** The state of a registered entry, running or done; null when there is none. */
    fun peek(scope: DataSource, context: Context, i: Int): ResultState? = entries[CacheKey(scope, context.request().id(), context.details(), i)]?.state()

    /** Drops every entry and stored result; runs the cleanups if an active entry was dropped. */
    fun clear() {
        // Checked before clearing, since afterwards no entry is left to ask.
        val alive = entries.values.any { it.isActive() }
        entries.clear()
        results.clear()
        if (alive) runCleanups()
    }

    /** Registers work to run after active entries were dropped. */
    fun addCleanup(cleanup: () -> Unit) { cleanups += cleanup }

    /** Drops the entries and stored rows within the source's scope. */
    fun invalidate(source: DataSource) {
        var alive = false
        entries.entries.removeAll { (key, entry) ->
            val match = sameScope(source, key.scope())
            // && binds tighter than ||, so only an active matching entry sets the flag.
            alive = alive || match && entry.isActive()
            match
        }
        // The stored rows are dropped along with the entries for the same scopes.
        results.keys.removeAll { sameScope(source, it) }
        if (alive) runCleanups()
    }

    /** Drops the evictable entries for the source, active ones only when forced; tells whether any was dropped. */
    fun evict(source: DataSource, jsChanged: Boolean): Boolean {
        var alive = false
        val removed = entries.entries.removeAll { (key, entry) ->
            val match = entry.isEvictable() && (jsChanged || !entry.isActive()) && Scopes.overlaps(key.scope(), source)
            alive = alive || match && entry.isActive()
            match
        }
        if (alive) runCleanups()
        return removed
    }

    private fun runCleanups() {
        // Iterates over a copy, so a cleanup that adds another one does not disturb the loop.
        cleanups.toList().forEach { it() }
    }

    /** Stores the rows of a value for the scope, then the result itself; stale entries store nothing. */
    private fun onComplete(key: CacheKey, entry: CacheEntry, scope: DataSource, state: ResultState) {
        // A late value from a dropped or cancelled entry must not bring back rows that were
        // invalidated.
        if (state is ValueResult && entries[key] === entry && !entry.isCancelled()) results[scope] = Scopes.rowsOf(state.value)
        entry.complete(state)
    }

    private fun sameScope(reference: DataSource, candidate: DataSource) = Scopes.isWithin(candidate, reference)

    private val cleanups = mutableListOf<() -> Unit>()
}
