/*
 * Builds one grid row per unpaired file schema, each with a combo of the editor's schemas that are
 * not already paired. Picks are written into mapping only when OK is pressed.
 */
package unnamed

import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.SchemaMapping
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.GridPane

/** Lets the user pick the editor's schema for each file schema that matches none by name. */
class SchemaMappingDialog(private val editor: DiagramEditor, private val mapping: SchemaMapping) {
    private val messages = MessageBundle(SchemaMappingDialog::class, this)

    /** Shows the dialog and waits; OK pairs each file schema with the schema picked for it, if any and not paired yet. */
    fun showDialog() {
        val grid = GridPane().apply { hgap = 8.0; vgap = 8.0; id = "schemaMapping" }
        // Schemas that are already paired are left out of every combo.
        val schemas = editor.project().schemas.filter { it !in mapping.localFor.values }
        val picks = mapping.unpaired().mapIndexed { row, remote ->
            val pick = ComboBox<Schema>().apply { items.setAll(schemas) }
            grid.addRow(row, Label(remote.name), pick)
            remote to pick
        }
        val dialog = Dialog<ButtonType>()
        dialog.initOwner(editor.getWindow())
        dialog.title = messages.text("title.text")
        dialog.headerText = messages.text("header.text")
        dialog.dialogPane.content = grid
        dialog.dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL)
        // Closing the dialog counts as cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // Rows apply in order and skip a schema already taken, so if two rows pick sales, only
            // the first is paired.
            picks.forEach { (remote, pick) -> pick.value?.takeIf { it !in mapping.localFor.values }?.let { mapping.localFor[remote] = it } }
        }
    }
}
