/*
 * Shows a principal kind by the dialog's message "<kind name>.text"; empty cells show no text.
 */
package unnamed

import javafx.scene.control.ListCell

/** A principal kind in the kind combo of [dialog], named by the dialog's messages. */
class KindCell(private val dialog: PermissionPlanDialog) : ListCell<PrincipalKind>() {
    override fun updateItem(item: PrincipalKind?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else dialog.getRx().text("${item.name}.text")
    }
}
