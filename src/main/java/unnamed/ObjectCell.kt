/*
 * Labels a grants-table cell with the grant's object; for example, object orders of type table
 * shows "orders (table)". Empty cells and items that are not grants show no text.
 */
package unnamed

import com.wisecoders.dbschema.schema.security.PrincipalGrant
import javafx.scene.control.TableCell

/** The object of a grant in the grants table of [dialog]: its name and type. */
class ObjectCell(dialog: PermissionPlanDialog) : TableCell<PrincipalGrant, Any>() {
    override fun updateItem(item: Any?, empty: Boolean) {
        super.updateItem(item, empty)
        val grant = item as? PrincipalGrant
        text = if (empty || grant == null) null else "${grant.objectName} (${grant.objectType})"
    }
}
