/*
 * Each instance takes a key from one counter shared across instances, source1, source2 and so on.
 * nodes() finds readers by identity among the store's model nodes, and is empty while the source
 * is in no store.
 */
package unnamed

/** A named query of the dashboard; picking a table in the palette makes one. */
class DataSource(private var name: String, var query: String, val columnNames: List<String> = emptyList(), private val parent: DataSource? = null) {
    /** The name the user gave; null while the source goes by the name it was made with. */
    var label: String? = null
        internal set
    internal var store: SourceStore? = null
    private val key = "source" + ++count

    fun name() = label ?: name

    fun parent() = parent

    fun key() = key

    /** The nodes that read this source. */
    fun nodes(): List<DashboardNode> = store?.model?.nodes().orEmpty().filter { it.dataSource === this }

    override fun toString() = name()

    private companion object {
        var count = 0
    }
}
