/*
 * A table cell shows a check box with the grant option of its row's grant; each toggle writes the
 * option into the grant and saves the plan.
 */
package unnamed

import com.wisecoders.dbschema.schema.security.PrincipalGrant
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

/** A check box for the grant option of a grant, saved through [dialog]. */
class GrantOptionCell(private val dialog: PermissionPlanDialog) : TableCell<PrincipalGrant, Any>() {
    init {
        alignment = Pos.CENTER
    }

    override fun updateItem(item: Any?, empty: Boolean) {
        super.updateItem(item, empty)
        val grant = item as? PrincipalGrant
        // An empty cell, or an item that is not a grant, shows no graphic. Every update builds a
        // fresh check box, so a reused cell keeps no earlier state.
        graphic = if (empty || grant == null) null else CheckBox().apply {
            isSelected = grant.grantOption
            setOnAction {
                grant.grantOption = isSelected
                dialog.savePlan()
            }
        }
    }
}
