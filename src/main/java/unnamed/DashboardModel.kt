/*
 * Holds the dashboard state of one main window and links its views through plain listener lists. A
 * selection change runs the before-switch listeners, sets selectedNode, then runs the after-switch
 * listeners and, for a non-null node, the node-selected ones. A source's rows come from a
 * ResultCache whose loader runs the query on a daemon thread and reports back on the FX thread. An
 * arrival or a dropped request runs the follow listeners so the views read again. layout must run
 * before tabs is used, because it creates the source tab pane.
 */
package unnamed

import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.SplitPane
import javafx.scene.control.ToolBar
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.BorderPane

/** The dashboard of a main window: its nodes and sources, the selection and the rows of its sources. */
class DashboardModel(val editor: DiagramEditor) {
    private val messages = MessageBundle(DashboardModel::class, this)
    val name get() = editor.project().name
    /**
     * The root pane; every node hangs below it, and nodes() walks breadth-first from here.
     */
    val root = Element(this, null, "dashboard")
    val sources = SourceStore(this)
    val selectedNode = SimpleObjectProperty<DashboardNode?>()
    private val paletteShown = SimpleBooleanProperty()
    /** The pane that the palette places into. */
    private var target: Element = root
    /** The hierarchy of the nodes, built by [layout]. */
    private val tree = TreeView<DashboardNode>()
    /** The source tabs, built by [layout]. */
    lateinit var tabs: SourceTabPane
    // The listeners: a selection switch (before and after it), a node selected, the palette asked for,
    // the sources changed (refresh), the project changed (palette refill), a source's rows arrived (follow).
    private val beforeSwitch = mutableListOf<() -> Unit>()
    /**
     * Every list is run through a toList copy, so a listener that registers another while they run
     * does not disturb the loop; the new one runs next time.
     */
    private val afterSwitch = mutableListOf<() -> Unit>()
    private val nodeSelected = mutableListOf<() -> Unit>()
    private val componentRequested = mutableListOf<() -> Unit>()
    private val refresh = mutableListOf<() -> Unit>()
    private val paletteRefill = mutableListOf<() -> Unit>()
    private val follow = mutableListOf<() -> Unit>()
    /** Computes a source's rows on a background thread and hands the result back on the FX thread. */
    private val cache = ResultCache { request, done ->
        val connector = editor.connector
        // The connector and query are read when the request is made, so a later connect or query
        // edit does not reach a worker already started.
        val query = request.scope.query
        val worker = Thread {
            val state = try {
                // Without a connection the check throws, and its message becomes an ErrorResult
                // like any SQL failure.
                checkNotNull(connector) { messages.text("notConnected.text") }
                connector.prepareIfNeeded(query).use { statement ->
                    statement.executeQuery().use { rs ->
                        val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                        val rows = mutableListOf<Any?>()
                        // Each row maps column label to value in column order; a repeated label
                        // keeps one entry holding the later column's value.
                        while (rs.next()) rows += columns.associateWith { rs.getObject(it) }
                        ValueResult(Value(rows))
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a failed connection, becomes the request's error state.
                ErrorResult(e)
            }
            // done runs on the FX thread, so the callbacks it triggers can touch JavaFX nodes.
            Platform.runLater { done(state) }
        }
        // A daemon thread does not keep the application running on exit.
        worker.isDaemon = true
        worker.start()
        // Returned to the cache as the way to stop this request.
        worker::interrupt
    }

    init {
        // Project refreshes are passed to the palette-refill listeners.
        editor.project().refreshListeners += { paletteRefill.toList().forEach { it() } }
        // Rows still coming were dropped: the views ask again at once, not when the stale rows arrive.
        cache.addCleanup { follow.toList().forEach { it() } }
    }

    fun selectedNodeProperty() = selectedNode

    fun paletteShownProperty() = paletteShown

    fun onBeforeSwitch(listener: () -> Unit) { beforeSwitch += listener }
    fun onAfterSwitch(listener: () -> Unit) { afterSwitch += listener }
    fun onNodeSelected(listener: () -> Unit) { nodeSelected += listener }
    fun onComponentRequested(listener: () -> Unit) { componentRequested += listener }
    fun addRefreshListener(listener: () -> Unit) { refresh += listener }
    fun addPaletteRefillListener(listener: () -> Unit) { paletteRefill += listener }
    fun addFollowListener(listener: () -> Unit) { follow += listener }

    /** Every node of the dashboard, the root first. */
    fun nodes(): List<DashboardNode> =
        generateSequence(listOf<DashboardNode>(root)) { level -> level.flatMap { (it as? Element)?.children.orEmpty() }.ifEmpty { null } }
            .flatten().toList()

    /** Switches the selection; typed text is flushed before and the views follow after. */
    fun select(node: DashboardNode?) {
        beforeSwitch.toList().forEach { it() }
        selectedNode.set(node)
        afterSwitch.toList().forEach { it() }
        // Node-selected listeners run only for a real node, after the views have followed the
        // switch.
        if (node != null) nodeSelected.toList().forEach { it() }
    }

    /** Shows the palette, to place into the selected pane or else the root. */
    fun requestComponent() {
        // The pane is remembered before select(null) clears the selection, because place falls
        // back to it.
        target = selectedNode.get() as? Element ?: root
        select(null)
        paletteShown.set(true)
        componentRequested.toList().forEach { it() }
    }

    /** Places a new node of [type] into the selected pane or the palette's one, and selects it. */
    fun place(type: ViewType) {
        // A pane selected after the palette opened wins over the remembered one.
        val parent = selectedNode.get() as? Element ?: target
        // The factory sees the nodes as they were before the new one is added.
        val node = type.factory(parent, NodeContext(this), nodes())
        parent.children += node
        paletteShown.set(false)
        select(node)
    }

    fun hidePalette() = paletteShown.set(false)

    /** The rows' request under the window's connection. */
    fun currentContext() = Context(Request("rows"), editor.connector)

    /** The state of [block]'s rows, asking for them once; their arrival is passed to the follow listeners. */
    fun evaluate(block: DataSource, context: Context = currentContext()): ResultState =
        cache.peek(block, context, 0) ?: cache.getOrCreate(block, context, 0) { follow.toList().forEach { it() } }.state()

    /** The rows of the chart's source; empty while they are coming or when there is none. */
    fun chartRows(node: ChartNode): List<Any?> {
        val source = node.source() ?: return emptyList()
        // The first call starts the query and gives Running, so it returns an empty list; an error
        // also gives an empty list through the failed cast. The follow listeners are told when the
        // rows arrive.
        return (evaluate(source) as? ValueResult)?.value?.rows.orEmpty()
    }

    /** Applies [update] to a chart or a pane: the project is changed, the title and the hierarchy follow. */
    fun <N : DashboardNode> updateChart(node: N, update: (N) -> Unit) {
        // The update runs first. Then the project is marked dirty, the window title is redrawn to
        // show it, and the tree redraws labels that may have changed.
        update(node)
        editor.project().isDirty = true
        editor.showTitle()
        tree.refresh()
    }

    /** Asks the user [question] and gives the answer. */
    fun askUser(question: () -> ButtonBar.ButtonData) = question()

    /** Drops the rows of a changed or removed source and passes the change on. */
    internal fun sourceChanged(source: DataSource, queryChanged: Boolean) {
        // A changed query evicts the cached rows, forced even while they are still coming;
        // otherwise they are only invalidated. The refresh listeners run after either.
        if (queryChanged) cache.evict(source, true) else cache.invalidate(source)
        refresh.toList().forEach { it() }
    }

    /** The dashboard editor of the main window: palette, hierarchy, source tabs and the palette button. */
    fun layout(): Node {
        val palette = NodePalette(this)
        val editorPane = NodeEditor(this, palette, ::place)
        // The spec's callback reads tabs, which is assigned only after this constructor returns;
        // called any earlier, it would throw for an uninitialised lateinit.
        tabs = SourceTabPane(
            sources, this, palette, editorPane, SourceTabPane.defaultSpec { (it as? DataSource)?.let(tabs::selectSource) },
            editor, name
        )
        // The component tab was selected before the pane listened, so the palette gets its spec here.
        tabs.onSelectionChanged()
        // Arriving rows and changed sources both redraw the node editor.
        addFollowListener(ShowModelAction(editorPane))
        addRefreshListener(ShowModelHandler(editorPane))
        tree.id = "hierarchy"
        fun item(node: DashboardNode): TreeItem<DashboardNode> = TreeItem(node).also { item ->
            item.isExpanded = true
            (node as? Element)?.children?.forEach { item.children += item(it) }
        }
        // Rebuilt only when a node was placed; otherwise titles are redrawn and the selection followed.
        fun showTree() {
            // With every item expanded, the count equals the number of nodes, so a difference
            // means a node was placed and the tree is rebuilt. For example, 3 items shown for 4
            // nodes makes item(root) run again.
            if (tree.expandedItemCount != nodes().size) tree.root = item(root)
            tree.refresh()
            // Finds the tree item holding the selected node by identity; null when nothing is
            // selected.
            val selected = (0 until tree.expandedItemCount).map(tree::getTreeItem).find { it.value === selectedNode.get() }
            // The selection is touched only when it differs, so the tree listener below does not
            // loop back into select.
            if (tree.selectionModel.selectedItem != selected) selected?.let(tree.selectionModel::select) ?: tree.selectionModel.clearSelection()
        }
        showTree()
        onAfterSwitch(::showTree)
        // A click in the tree goes through select, so the switch listeners run; the identity check
        // ignores the echo of showTree's own selection.
        tree.selectionModel.selectedItemProperty().addListener { _, _, item ->
            if (item != null && item.value !== selectedNode.get()) select(item.value)
        }
        // The palette sits at the left, and the add-view button in a toolbar on top.
        return BorderPane(
            SplitPane(tree, tabs).also {
                it.orientation = Orientation.VERTICAL
                // The tree takes the top 30% of the height, and the tabs the rest.
                it.setDividerPositions(0.3)
            },
            ToolBar(messages.button("addView") { requestComponent() }), null, null, palette
        )
    }
}
