/*
 * Edits a pane. A picked source is written into the model through updateChart and then onListening
 * is called. show adds a line telling whether the pane's source evaluates to rows, to an error, or
 * is still running.
 */
package unnamed

import javafx.scene.control.Label
import javafx.scene.layout.VBox

/** The form of a pane: its source and the state of its rows. */
class PaneForm(
    private val pane: Element,
    sources: SourceStore,
    palette: NodePalette,
    placeListener: (ViewType) -> Unit,
    private val evaluate: (DataSource) -> ResultState,
    private val onListening: () -> Unit
) : NodeForm(pane, sources) {
    private val bundle = MessageBundle(PaneForm::class, this)
    private val rowsLabel = Label().also { it.id = "paneRows" }
    override val content = VBox(6.0, bundle.label("source"), sourceBox, rowsLabel)

    override fun sourcePicked(source: DataSource?) {
        pane.dashboard.updateChart(pane) { it.dataSource = source }
        onListening()
    }

    override fun show() {
        // The base class fills the source box first, with its listener muted.
        super.show()
        val source = pane.source()
        // Any state other than a value or an error, such as Running, reads as running.
        rowsLabel.text = when (val state = source?.let(evaluate)) {
            null -> bundle.text("noSource.text")
            is ValueResult -> bundle.text("rows.text", state.value.rows.size)
            is ErrorResult -> state.error.message
            else -> bundle.text("running.text")
        }
    }
}
