/*
 * A tab pane that edits one dashboard source. On every keystroke, the name field and query area
 * are compared with the source to set dirty, and apply writes them back after checking the name.
 * Writing back goes through model.sources; then refreshFromSource resets the fields and flags,
 * reload redraws the column badges and the row state, and finally the refiller callback runs. The
 * model is read from the host on each access, and the evaluation context is taken afresh on each
 * refresh.
 */
package unnamed

import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.FlowPane
import javafx.scene.layout.VBox

/** The content of a source's tab: its name and query to edit, its columns as badges and the state of its rows. */
class BadgeRegistry(
    val source: DataSource,
    private val host: ProjectHost,
    projectName: String,
    private var context: Context,
    private val refiller: () -> Unit
) : VBox(6.0) {
    private val bundle = MessageBundle(BadgeRegistry::class, this)
    private val model get() = host.workspace.dashboard
    private val nameField = bundle.textField("sourceName")
    private val queryArea = TextArea().also {
        it.id = "sourceQuery"
        it.prefRowCount = 4
    }
    private val badges = FlowPane(4.0, 4.0)
    private val rowsLabel = Label()
    /** Typed changes not yet in the source. */
    private val dirty = SimpleBooleanProperty()
    /** The last apply was refused: the name is blank or another source's. */
    private val unapplied = SimpleBooleanProperty()

    init {
        padding = Insets(6.0)
        // Typing back the source's own text clears dirty again.
        nameField.textProperty().addListener { _, _, _ -> dirty.set(edited()) }
        queryArea.textProperty().addListener { _, _, _ -> dirty.set(edited()) }
        children.addAll(Label(bundle.text("query.text", projectName)), nameField, queryArea,
            bundle.button("apply") { applyChanges() }, badges, rowsLabel)
        refreshFromSource()
    }

    fun displayName() = source.name()

    fun dirtyProperty() = dirty

    fun unappliedProperty() = unapplied

    fun spec() = SourceSpecKinds.DEFAULT

    /** Puts the typed name and query into the source; false when the name is refused. */
    fun applyChanges(): Boolean {
        val name = nameField.text.trim()
        // Names are trimmed, and the identity check lets the source keep its own name. unapplied
        // is cleared only by refreshFromSource, never by typing.
        if (name.isEmpty() || model.sources.sources().any { it !== source && it.name() == name }) {
            unapplied.set(true)
            return false
        }
        // The trimmed name is stored, but the query is stored untrimmed.
        model.sources.update(source, name, queryArea.text)
        refreshFromSource()
        refiller()
        return true
    }

    fun beginEditing() {
        nameField.requestFocus()
        nameField.selectAll()
    }

    /** Shows the source as it is under the window's current connection, dropping typed changes. */
    fun refreshFromSource() {
        context = model.currentContext()
        nameField.text = source.name()
        queryArea.text = source.query
        dirty.set(false)
        unapplied.set(false)
        reload()
    }

    /** A typed name that was [old] follows the rename. */
    fun rename(old: String, new: String) {
        // A field showing any other text keeps it.
        if (nameField.text == old) nameField.text = new
    }

    /** Shows the columns and rows of the source anew, keeping typed changes. */
    fun reload() {
        badges.children.setAll(source.columnNames.map { Label(it).also { badge -> badge.styleClass += "dashboard-chip" } })
        invalidate()
    }

    /** Shows the state of the source's rows anew. */
    fun invalidate() {
        // Any state that is neither a value nor an error reads as still running.
        rowsLabel.text = when (val state = model.evaluate(source, context)) {
            is ValueResult -> bundle.text("rows.text", state.value.rows.size)
            is ErrorResult -> state.error.message
            else -> bundle.text("running.text")
        }
    }

    /**
     * The name is compared untrimmed, so a trailing space counts as an edit even though apply
     * would drop it.
     */
    private fun edited() = nameField.text != source.name() || queryArea.text != source.query
}
