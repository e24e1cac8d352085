/*
 * Tracks one computation of a ResultCache key. It starts Running, and callbacks added while it
 * runs are queued. complete stores the final state and runs each queued callback once; a callback
 * added later runs at once with the stored state. Whether the entry still belongs to its cache is
 * read from the cache's entries map on every call, so an evicted entry can still complete.
 */
package unnamed

/** One computation of a [ResultCache]: running until [complete]; later callers join it through callbacks. */
class CacheEntry(private val cache: ResultCache, private val key: CacheKey) : Result {
    private var state: ResultState = ResultState.Running
    private val callbacks = mutableListOf<(ResultState) -> Unit>()
    /**
     * A no-op until setCancel stores the listener's stop action.
     */
    private var cancel: () -> Unit = {}

    override fun state() = state

    /** Calls [callback] with the result when it arrives, or at once when it is already there. */
    fun addCallback(callback: (ResultState) -> Unit) {
        if (isActive()) callbacks += callback else callback(state)
    }

    /** Keeps what stops the listener's work. */
    fun setCancel(cancel: () -> Unit) { this.cancel = cancel }

    fun isActive() = state === ResultState.Running

    /** Any entry may be evicted; evict itself spares active ones unless forced. */
    fun isEvictable() = true

    /** Dropped from its cache: its work may still finish, but its value is not kept. */
    fun isCancelled() = cache.entries[key] !== this

    /** Records the result and hands it to the callbacks waiting for it. */
    fun complete(state: ResultState) {
        this.state = state
        // The list is copied and emptied before any callback runs, so a second complete never
        // repeats them, and a callback that touches this entry leaves the list being iterated
        // alone.
        callbacks.toList().also { callbacks.clear() }.forEach { it(state) }
    }
}
