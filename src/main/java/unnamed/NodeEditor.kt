package unnamed

import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Edits the node that is selected in the hierarchy. A selected [Element] gets its layout form
 * ([PaneForm]), a selected [ChartNode] its data-and-layout form ([ChartForm]); which form shows
 * follows the selection, and the body is swapped in place.
 *
 * When another node is selected, the form being left has its typed text applied to its node if the
 * node takes typed text, and is then closed before its body is taken out.
 *
 * The open node and its form are held together in [NodeBinding].
 */
class NodeEditor(
    private val dashboard: DashboardModel,
    private val palette: NodePalette,
    private val placeListener: (ViewType) -> Unit
) : VBox() {
    private val resources = MessageBundle(NodeEditor::class, this)
    private val formScroll = ScrollPane()
    private val heading = Label()
    /** The shown form and its binding; null when nothing is selected. */
    private var current: NodeBinding? = null

    init {
        id = "nodeEditor"
        padding = Insets(4.0, 12.0, 4.0, 12.0)
        spacing = 2.0
        heading.id = "nodeHeading"
        heading.styleClass.add("section-title")
        formScroll.id = "nodeForm"
        formScroll.isFitToWidth = true
        formScroll.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        formScroll.styleClass.add("edge-to-edge")
        VBox.setVgrow(formScroll, Priority.ALWAYS)
        children.addAll(heading, formScroll)

        // The listener only fires on later changes, so the selection already present is shown
        // here.
        showNode(dashboard.selectedNode.get())
        dashboard.selectedNode.addListener { _, _, node -> showNode(node) }
        // Typed text is flushed into the node before a switch, and heading and form are refreshed
        // after it.
        dashboard.onBeforeSwitch(::applyTypedText)
        dashboard.onAfterSwitch(::showModel)
    }

    /** Refreshes the heading and the open form from the model. */
    fun showModel() {
        val binding = current ?: return
        heading.text = headingFor(binding.node)
        binding.form.show()
    }

    /** Flushes the open form's typed text into the selected node — the "before switch" step. */
    fun applyTypedText() {
        current?.form?.applyTyped()
    }

    /** Discards the open form's typed text, re-displaying the selected node. */
    fun revertTyped() {
        current?.form?.revert()
    }

    /**
     * Swaps the open form when the selection changes. The node leaving the editor is flushed first
     * when it takes typed text. An empty selection leaves the editor empty.
     */
    private fun showNode(node: DashboardNode?) {
        // Leaving a node: flush its typed text first if it takes any, then close its form, and
        // only then take its body out of the scroll pane.
        current?.let {
            if (NodeKinds.hasTypedText(it.node)) it.form.applyTyped()
            it.form.close()
        }
        // Cleared before any new form is built, so an empty selection leaves no stale body behind.
        formScroll.content = null
        if (node == null) {
            current = null
            heading.text = ""
        } else {
            val form = createForm(node)
            current = NodeBinding(node, form)
            formScroll.content = form.content
            // Runs after current is set, because showModel reads current and returns early while
            // it is null.
            showModel()
        }
    }

    /**
     * Builds the editing form for [node]: a pane gets its layout form ([PaneForm]), a chart its
     * data-and-layout form ([ChartForm]). Any other node kind has no form.
     */
    private fun createForm(node: DashboardNode): NodeForm = when (node) {
        is Element -> PaneForm(
            node, dashboard.sources, palette, placeListener, { block -> dashboard.evaluate(block) }, ::showModel
        )
        is ChartNode -> ChartForm(
            chart = node,
            sources = dashboard.sources,
            palette = palette,
            placeWidget = placeListener,
            rowsOf = { dashboard.chartRows(node) },
            updateChart = { update -> dashboard.updateChart(node, update) },
            evaluateSource = { block -> dashboard.evaluate(block) },
            onListening = ::showModel,
        )
        else -> error(
            "the node editor has no form for node '${node.name}', a ${node.symbolicName.lowercase()}"
        )
    }

    /**
     * The heading names what is being edited: the dashboard's name for the root node, otherwise the
     * node's kind together with its `title` or, when it has none, its `name`.
     */
    private fun headingFor(node: DashboardNode): String =
        if (node === node.dashboard.root) {
            resources.format("header.dashboard.text", node.dashboard.name)
        } else {
            val key = when (node) {
                is ChartNode -> "chart"
                is TableNode -> "table"
                else -> "pane"
            }
            // A node with a null title is headed by its name. Any kind other than chart or table
            // uses the pane key.
            resources.format("header.$key.text", node.title ?: node.name)
        }
}
