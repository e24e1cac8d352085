/*
 * Builds a scrollable palette with one section per category, each holding that category's view
 * types, under a search field. Every change to the search text calls filter, which passes the text
 * to each section. The no-match label is shown only when no section node stays visible. Escape
 * pressed inside the palette goes through EscapeKeyHandler to the onClose callback.
 */
package unnamed

import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.input.KeyEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.VBox

class PaletteScrollPane(internal val onPick: (Any) -> Unit, internal val onClose: () -> Unit) : ScrollPane() {

    internal val strings = MessageBundle(PaletteScrollPane::class, this)

    private val palette = FlowPane()
    private val searchField = strings.textField("paletteSearch")
    private val noMatchLabel = strings.label("noKindMatches")

    /** One section per category, holding that category's view types. */
    private val sections: List<Section> = Category.all().map {
        Section(this, it, ViewType.entries.filter { type -> type.category == it })
    }

    init {
        palette.id = "dashboardPalette"
        palette.styleClass += "dashboard-palette"
        palette.rowValignment = VPos.TOP
        noMatchLabel.styleClass += "text-muted"
        // Binding managed to visible means the hidden label takes no layout space.
        noMatchLabel.managedProperty().bind(noMatchLabel.visibleProperty())

        searchField.prefWidth = 180.0
        palette.children.add(createHeading(strings.text("searchHeading.text"), searchField))
        palette.children.addAll(sections.map { it.node() })
        palette.children += noMatchLabel
        searchField.textProperty().addListener { _, _, text -> filter(text ?: "") }
        // Runs once with empty text so that visibility starts out matching an empty search.
        filter("")

        // An event filter sees Escape before focused children, such as the search field, can
        // consume it.
        palette.addEventFilter(KeyEvent.KEY_PRESSED, EscapeKeyHandler(this))

        isFitToWidth = true
        hbarPolicy = ScrollBarPolicy.NEVER
        styleClass += "edge-to-edge"
        content = palette
    }

    /** Clears the search and puts the focus into it. */
    fun clearSearch() {
        searchField.clear()
        applyCss()
        searchField.requestFocus()
    }

    private fun filter(text: String) {
        sections.forEach { it.filter(text) }
        noMatchLabel.isVisible = sections.none { it.node().isVisible }
    }

    internal fun createHeading(text: String, content: Node): VBox {
        val label = Label(text)
        label.styleClass += "dashboard-palette-heading"
        return VBox(4.0, label, content)
    }

    companion object
}
