/*
 * Bottom tab pane with one fixed component tab plus one closable tab per opened data source, each
 * backed by a BadgeRegistry model. The component tab shows the node editor, the palette or an
 * empty placeholder, depending on DashboardModel state. Changing the selected tab points the
 * shared NodePalette at either the default spec or a spec built from that tab's registry. Refresh
 * listeners resync the tabs against the SourceStore, using a name snapshot to spot renames.
 * Closing a dirty tab asks the user whether to apply, discard or cancel.
 */
package unnamed

import javafx.event.Event
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.Label
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.layout.StackPane

class SourceTabPane : TabPane {

    private val sourceModel: SourceStore
    private val sourceState: DashboardModel
    private val nodePalette: NodePalette
    private val nodeEditor: NodeEditor
    private val tabSpec: SourceTabSpec
    private val messages = MessageBundle(SourceTabPane::class, this)
    private val componentTab: Tab = Tab(messages.text("componentTab.text"))
    private val paletteScroll: PaletteScrollPane
    private val emptyPane: Node
    /**
     * selectSource only adds an entry when none matches the source, so tabs opened that way hold
     * one entry per source.
     */
    private val sourceTabs: MutableList<SourceTabEntry> = mutableListOf()
    private val projectHost: ProjectHost
    private val projectName: String
    /**
     * Sources picked in the palette; an entry is dropped when its tab closes or its source leaves
     * the store.
     */
    private val pendingSources: MutableSet<DataSource> = linkedSetOf()
    /**
     * Source names as of the last sync; syncSourceTabs compares against it to find renames.
     */
    private var nameSnapshot: Map<DataSource, String>

    constructor(
        sourceModel: SourceStore,
        sourceState: DashboardModel,
        nodePalette: NodePalette,
        nodeEditor: NodeEditor,
        tabSpec: SourceTabSpec,
        projectHost: ProjectHost,
        projectName: String
    ) : super() {
        this.sourceModel = sourceModel
        this.sourceState = sourceState
        this.nodePalette = nodePalette
        this.nodeEditor = nodeEditor
        this.tabSpec = tabSpec
        this.projectHost = projectHost
        this.projectName = projectName
        this.paletteScroll = PaletteScrollPane(PlaceOfferedHandler(sourceState), PaletteWithdrawer(sourceState))
        val empty: Label = messages.label("noComponent")
        empty.styleClass.add("text-muted")
        empty.alignment = Pos.CENTER
        this.emptyPane = StackPane(empty)
        // Taken before any listener is registered, so the first sync compares against the names at
        // construction time.
        this.nameSnapshot = snapshotNames()
        id = "bottomPane"
        tabClosingPolicy = TabPane.TabClosingPolicy.ALL_TABS
        componentTab.id = "componentTab"
        componentTab.isClosable = false
        tabs.add(componentTab)
        // Sets the component tab's initial content before the listeners below start driving it.
        updateContent()
        selectionModel.selectedItemProperty().addListener { _, _, _ -> this.onSelectionChanged() }
        sourceState.selectedNodeProperty().addListener { _, _, node -> this.onComponentChanged(node) }
        sourceState.paletteShownProperty().addListener { _, _, _ -> this.updateContent() }
        sourceState.onNodeSelected { selectionModel.select(componentTab) }
        sourceState.onComponentRequested {
            selectionModel.select(componentTab)
            paletteScroll.clearSearch()
        }
        // Each refresh resyncs the source tabs and refills the palette.
        sourceState.addRefreshListener(this::syncSourceTabs)
        sourceState.addRefreshListener(nodePalette::refill)
        sourceState.addPaletteRefillListener(nodePalette::refill)
        sourceState.addFollowListener(this::followLiftedStops)
        // Remembered so that closing the picked source's tab while it is still unlabeled and empty
        // can forget it again.
        nodePalette.onSourcePicked { pendingSources.add(it) }
    }

    companion object {
        /**
         * Builds a spec with no values that uses the same function for both pick and show.
         */
        fun defaultSpec(source: (Any?) -> Any?): SourceTabSpec {
            return SourceTabSpec(
                adapter = SourceSpecKinds.DEFAULT,
                values = { emptyList() },
                pick = source,
                show = source,
                namer = null
            ) { }
        }
    }

    /**
     * Reuses the tab whose source is equal, otherwise creates one; selecting it fires
     * onSelectionChanged, which loads the source's spec into the palette.
     */
    fun selectSource(source: DataSource) {
        var entry = sourceTabs.find { it.source == source }
        if (entry == null) {
            entry = addSourceTab(source)
        }
        selectionModel.select(entry.tab)
    }

    fun refreshAll() {
        // Syncing first drops tabs of removed sources, so applyChanges only runs on models whose
        // source still exists.
        syncSourceTabs()
        for (entry in sourceTabs) {
            entry.model.applyChanges()
        }
    }

    fun closeAll(): Boolean {
        // Iterates over a copy because removeSourceTab shrinks sourceTabs. The first cancelled
        // prompt stops the loop and returns false, while tabs already closed stay closed.
        val entries = sourceTabs.toList()
        for (entry in entries) {
            if (!confirmClose(entry)) {
                return false
            }
            tabs.remove(entry.tab)
            removeSourceTab(entry)
        }
        return true
    }

    /**
     * Three cases: the component tab with a node selected reverts typed editor input. The
     * component tab with no node, or no tab at all, restores the default spec. A source tab loads
     * its registry's spec.
     */
    fun onSelectionChanged() {
        val selected = selectionModel.getSelectedItem()
        if (selected == componentTab && sourceState.selectedNodeProperty().get() != null) {
            nodeEditor.revertTyped()
        } else if (selected == componentTab || selected == null) {
            nodePalette.setSpec(tabSpec)
        } else {
            val entry = sourceTabs.find { it.tab == selected }
            if (entry != null) {
                openSource(entry.model)
            }
        }
    }

    private fun openSource(badges: BadgeRegistry) {
        nodePalette.setSpec(
            SourceTabSpec(
                adapter = BadgeSourceAdapter(badges.spec()),
                values = BadgesLookup(badges),
                pick = SourceShower(this),
                show = SourceShowerAlt(this),
                namer = null
            ) { }
        )
    }

    /**
     * When the node is cleared while the component tab is already selected, the selection listener
     * stays silent, so onSelectionChanged is called directly to restore the default spec.
     */
    private fun onComponentChanged(node: DashboardNode?) {
        updateContent()
        if (node != null) {
            selectionModel.select(componentTab)
        } else if (selectionModel.getSelectedItem() == componentTab) {
            onSelectionChanged()
        }
    }

    private fun updateContent() {
        // A selected node wins over a shown palette. For example, with a node selected and the
        // palette shown, the editor is displayed.
        val content: Node = when {
            sourceState.selectedNodeProperty().get() != null -> nodeEditor
            sourceState.paletteShownProperty().get() -> paletteScroll
            else -> emptyPane
        }
        // Content is only reassigned when it actually changes.
        if (componentTab.content != content) {
            componentTab.content = content
        }
    }

    private fun addSourceTab(source: DataSource): SourceTabEntry {
        val model = BadgeRegistry(
            source,
            projectHost,
            projectName,
            sourceState.currentContext(),
            PaletteRefiller(nodePalette)
        )
        // The registry itself is the tab's content; the text starts null and updateTabTitle fills
        // it in.
        val entry = SourceTabEntry(source, model, Tab(null, model))
        entry.tab.setOnCloseRequest { event: Event ->
            if (!confirmClose(entry)) {
                // Consuming the close request keeps the tab open when the user cancels.
                event.consume()
            }
        }
        entry.tab.setOnClosed { removeSourceTab(entry) }
        model.dirtyProperty().addListener { _, _, _ -> updateTabTitle(entry) }
        model.unappliedProperty().addListener { _, _, _ -> updateTabTitle(entry) }
        updateTabTitle(entry)
        sourceTabs.add(entry)
        tabs.add(entry.tab)
        // Editing starts only for a source whose label is neither null nor blank.
        if (!DataSourceLabels.labelOf(source).isNullOrBlank()) {
            model.beginEditing()
        }
        return entry
    }

    private fun updateTabTitle(entry: SourceTabEntry) {
        val name = entry.model.displayName()
        // The title is wrapped in the unapplied format when either dirty or unapplied is set. The
        // id follows the current source name, so it changes after a rename.
        entry.tab.text = if (entry.model.dirtyProperty().get() || entry.model.unappliedProperty().get())
            messages.text("unappliedTitle.text", name) else name
        entry.tab.id = "sourceTab-" + entry.source.name()
    }

    private fun confirmClose(entry: SourceTabEntry): Boolean {
        // No prompt is shown when the model is clean or its source is no longer in the store. Only
        // dirty is checked here, not unapplied.
        if (!entry.model.dirtyProperty().get() || !sourceModel.sources().contains(entry.source)) {
            return true
        }
        // Brings the tab to the front so the user sees which source the question is about.
        selectionModel.select(entry.tab)
        val answer = sourceState.askUser { closeButton(entry) }
        return when (answer) {
            // YES closes only if applyChanges returns true; NO discards; any other answer keeps
            // the tab open.
            ButtonBar.ButtonData.YES -> entry.model.applyChanges()
            ButtonBar.ButtonData.NO -> true
            else -> false
        }
    }

    private fun closeButton(entry: SourceTabEntry): ButtonBar.ButtonData =
        messages.question(scene, "closeSourceTab", entry.source.name()).resultButton()

    private fun removeSourceTab(entry: SourceTabEntry) {
        sourceTabs.remove(entry)
        val source = entry.source
        // The pending flag is cleared even when the source has already left the store.
        val wasPending = pendingSources.remove(source)
        if (!sourceModel.sources().contains(source)) {
            return
        }
        entry.model.refreshFromSource()
        // A source picked in the palette and closed while still unlabeled and without nodes is
        // forgotten. For example, a source that is picked, opened and closed untouched leads to
        // NodeSequences.forget and a palette refill.
        if (wasPending && DataSourceLabels.labelOf(source) == null && source.nodes().isEmpty()) {
            NodeSequences.forget(source)
            nodePalette.refill()
        }
    }

    fun updateAll() {
        for (entry in sourceTabs) {
            entry.model.refreshFromSource()
        }
    }

    // Drops tabs of removed sources and passes source renames on to the open tabs.
    private fun syncSourceTabs() {
        val sources = sourceModel.sources()
        // Collected into a separate list first, so sourceTabs is not changed while it is being
        // filtered.
        val removed = sourceTabs.filter { !sources.contains(it.source) }
        for (entry in removed) {
            sourceTabs.remove(entry)
            pendingSources.remove(entry.source)
            tabs.remove(entry.tab)
        }
        val previous = nameSnapshot
        // The snapshot is replaced before renames are sent, so the next sync compares against
        // today's names.
        nameSnapshot = snapshotNames()
        // Only sources present in the previous snapshot count. For example, a name that was "a"
        // and is now "b" sends rename("a", "b"); newly added sources are skipped.
        val renamed = sources.filter { previous.containsKey(it) && previous[it] != it.name() }
        for (entry in sourceTabs) {
            for (source in renamed) {
                // Every tab's model receives every rename, not only the tab of the renamed source.
                entry.model.rename(previous.getValue(source), source.name())
            }
            // Reload and the title update come after the renames, so the tab text and id show the
            // new names.
            entry.model.reload()
            updateTabTitle(entry)
        }
    }

    private fun followLiftedStops() {
        for (entry in sourceTabs) {
            entry.model.invalidate()
        }
    }

    /**
     * Keyed by source object, so a rename keeps the key and changes only the value.
     */
    private fun snapshotNames(): Map<DataSource, String> {
        val result: MutableMap<DataSource, String> = mutableMapOf()
        for (source in sourceModel.sources()) {
            result[source] = source.name()
        }
        return result
    }
}
