/*
 * Builds a palette section's buttons and heading, binding managed to visible on both so that
 * filtered-out parts take no room in the layout.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.layout.FlowPane

/** A palette section: a category's heading over a button per view type; a button places its type. */
class Section(private val pane: PaletteScrollPane, category: Category, types: List<ViewType>) {
    private val buttons = types.map { type ->
        Button(pane.strings.text("${type.label}.text"), type.icon.create()).also {
            // Ids are the label plus View; for example, a type labelled bar gets barView.
            it.id = type.label + "View"
            it.managedProperty().bind(it.visibleProperty())
            it.setOnAction { pane.onPick(type) }
        }
    }
    private val node = pane.createHeading(
        pane.strings.text("category.${category.name.lowercase()}.text"), FlowPane(4.0, 4.0, *buttons.toTypedArray())
    ).also { it.managedProperty().bind(it.visibleProperty()) }

    fun node(): Node = node

    /** Shows the types whose name holds [text], ignoring case; the section shows while one does. */
    fun filter(text: String) {
        // Matches against the shown button text, with the filter trimmed; an empty filter matches
        // every button.
        buttons.forEach { it.isVisible = it.text.contains(text.trim(), ignoreCase = true) }
        // The heading hides together with its last visible button.
        node.isVisible = buttons.any { it.isVisible }
    }
}
