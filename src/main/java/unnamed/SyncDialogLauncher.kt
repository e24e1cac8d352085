/*
 * Builds and shows a window whose four-column table lists a sync pair's diffs, and turns each diff
 * into strings through per-column lambdas and a message bundle. The right project joins the
 * application's open projects while the window is up and is removed when the window hides. A modal
 * window blocks the caller until it closes.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Index
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Table
import javafx.beans.property.SimpleStringProperty
import javafx.scene.Scene
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window

/** What the sync dialog does with its pair. */
enum class SyncMode { COMPARE }

/** Where the right side of the sync dialog comes from. */
enum class SourceType { file }

/** Opens the window that lists the diffs of a [SyncPair]. */
object SyncDialogLauncher {
    private val messages = MessageBundle(SyncDialogLauncher::class, null)

    /**
     * Lists each diff of [pair] (kind, left, right, skipped; the skipped ones only with [showSkipped]).
     * While the window is open, the right project is among the application's open projects.
     */
    @JvmStatic
    fun showSyncDialog(editor: DiagramEditor, owner: Window, pair: SyncPair, mode: SyncMode, showSkipped: Boolean, source: SourceType, modal: Boolean) {
        // The right side of the pair must be a Project, and any other type throws
        // ClassCastException here.
        val right = pair.right as Project
        val table = TableView<AbstractDiff>().apply { id = "diffs" }
        // The kind text uses a key built from the diff's class name and takes the class name of
        // whichever side is present, so at least one side must be non-null. For example, a
        // RenameDiff of an Index looks up "RenameDiff.text" with the argument "Index".
        table.columns.setAll(
            column(messages.text("kind.text")) { messages.text("${it::class.simpleName}.text", (it.pair.left ?: it.pair.right)!!::class.simpleName) },
            column(editor.project().name) { label(it.pair.left) },
            column(messages.text("$source.text", right.name)) { label(it.pair.right) },
            column(messages.text("skipped.text")) { messages.text(if (it.isSkipped) "yes.text" else "no.text") })
        // Skipped diffs are dropped unless showSkipped is set, so the skipped column can only show
        // yes when they are kept.
        table.items.setAll(pair.diffs.filter { showSkipped || !it.isSkipped })
        val stage = Stage()
        stage.initOwner(owner)
        // Modality has to be set before the stage is shown for the first time.
        if (modal) stage.initModality(Modality.WINDOW_MODAL)
        stage.title = messages.text("$mode.title", editor.project().name, right.name)
        stage.scene = Scene(table, 800.0, 400.0)
        // Adding the project before showing and removing it in onHidden keeps it registered
        // exactly while the window is up, however the window is closed.
        DiagramEditor.projects.addProject(right)
        stage.setOnHidden { DiagramEditor.projects.removeProject(right) }
        // showAndWait returns only after the window closes, so in modal mode the project has
        // already been removed when this method returns.
        if (modal) stage.showAndWait() else stage.show()
    }

    /**
     * Each cell's string is computed once into a new property, so later changes to a diff don't
     * update the table.
     */
    private fun column(title: String, value: (AbstractDiff) -> String) =
        TableColumn<AbstractDiff, String>(title).apply {
            setCellValueFactory { SimpleStringProperty(value(it.value)) }
            prefWidth = 190.0
        }

    /**
     * A table shows as its ref() and a column or index as table.name. Anything else uses toString,
     * and a missing side shows as an empty string.
     */
    private fun label(item: Any?) = when (item) {
        is Table -> item.ref()
        is Column -> "${item.table}.${item.name}"
        is Index -> "${item.table}.${item.name}"
        else -> item?.toString() ?: ""
    }
}
