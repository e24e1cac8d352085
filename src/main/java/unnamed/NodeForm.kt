/*
 * Lets a subclass edit one dashboard node. show fills the source combo from the store, with a
 * leading null standing for the pane's source, and selects the node's own source; user picks reach
 * the subclass through sourcePicked.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.ComboBox

/** The form of a node in the node editor, with the choice of the node's own source. */
abstract class NodeForm(private val node: DashboardNode, private val sources: SourceStore) {
    abstract val content: Node
    /**
     * True only while show refills the box, so those changes are not passed to sourcePicked as
     * picks.
     */
    private var showing = false
    /** The node's own source; empty reads the pane's. */
    protected val sourceBox = ComboBox<DataSource?>().also { box ->
        box.id = "nodeSource"
        box.valueProperty().addListener { _, _, source -> if (!showing) sourcePicked(source) }
    }

    protected abstract fun sourcePicked(source: DataSource?)

    /** Shows the node as it is in the model. */
    open fun show() {
        showing = true
        sourceBox.items.setAll(listOf(null) + sources.sources())
        sourceBox.value = node.dataSource
        showing = false
    }

    /** Puts the typed text into the node. */
    open fun applyTyped() {}

    /** Drops the typed text, showing the node's own. */
    open fun revert() {}

    open fun close() {}
}
