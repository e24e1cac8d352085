/*
 * Shows a tree of the project's tables and their columns above a list of values supplied by the
 * current SourceTabSpec. A table picked in the tree becomes a data source through the model's
 * store, which goes to every registered listener and then to the spec. A dragged column travels as
 * plain text. refill must run again whenever the project or the spec's values change.
 */
package unnamed

import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Table
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.input.ClipboardContent
import javafx.scene.input.TransferMode
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * The project's tables and their columns: a double click on a table picks its source, a column
 * name can be dragged into a slot. Below, the values of the open tab's spec.
 */
class NodePalette(private val model: DashboardModel) : VBox(4.0) {
    /**
     * The hidden root's children are tables and each table item's children are its columns, so
     * item values are a Table or a Column.
     */
    private val tables = TreeView(TreeItem<Any>())
    private val values = ListView<Any?>()
    private var spec: SourceTabSpec? = null
    private val picked = mutableListOf<(DataSource) -> Unit>()

    init {
        id = "nodePalette"
        tables.id = "paletteTables"
        tables.isShowRoot = false
        tables.setOnMouseClicked { event ->
            val table = tables.selectionModel.selectedItem?.value as? Table
            // JavaFX reports a double click as two events, clickCount 1 then 2; only the second
            // one picks.
            if (event.clickCount == 2 && table != null) pick(table)
        }
        tables.setOnDragDetected { event ->
            val column = tables.selectionModel.selectedItem?.value as? Column ?: return@setOnDragDetected
            // The column name goes on the dragboard as a plain string, which slot drop handlers
            // take as text.
            tables.startDragAndDrop(TransferMode.COPY).setContent(ClipboardContent().also { it.putString(column.name) })
            event.consume()
        }
        values.id = "paletteValues"
        // The list is hidden while empty, and the binding makes a hidden list give up its space to
        // the tree.
        values.managedProperty().bind(values.visibleProperty())
        values.setCellFactory {
            object : ListCell<Any?>() {
                override fun updateItem(item: Any?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty) null else spec?.let { it.namer ?: it.adapter }?.invoke(item)
                }
            }
        }
        values.setOnMouseClicked { event ->
            val value = values.selectionModel.selectedItem ?: return@setOnMouseClicked
            // A double click first arrives as a single click, so it runs pick and then show.
            if (event.clickCount == 2) spec?.show?.invoke(value) else spec?.pick?.invoke(value)
        }
        setVgrow(tables, Priority.ALWAYS)
        children.addAll(tables, values)
        // Runs before any spec is set, so the values list starts empty and hidden.
        refill()
    }

    /** Lists the project's tables and the spec's values anew. */
    fun refill() {
        tables.root.children.setAll(model.editor.project().schemas.flatMap { it.tables }.map { table ->
            TreeItem<Any>(table).also { item -> table.columns.forEach { item.children += TreeItem<Any>(it) } }
        })
        values.items.setAll(spec?.values?.invoke().orEmpty())
        values.isVisible = values.items.isNotEmpty()
    }

    fun onSourcePicked(listener: (DataSource) -> Unit) { picked += listener }

    fun setSpec(spec: SourceTabSpec) {
        this.spec = spec
        refill()
        // onShown runs after refill, so the spec's values are already listed when it runs.
        spec.onShown()
    }

    /** Makes (or finds) the source of [table] and hands it to the listeners and the spec. */
    fun pick(table: Table) {
        val source = model.sources.pick(table)
        // Iterates over a copy, so a listener may register another listener while it is being
        // called.
        picked.toList().forEach { it(source) }
        spec?.pick?.invoke(source)
    }
}
