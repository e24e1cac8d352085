/*
 * Shows a plan by its name in a combo cell; empty cells are cleared because cells get reused.
 */
package unnamed

import com.wisecoders.dbschema.schema.security.PermissionPlan
import javafx.scene.control.ListCell

/** A plan in the plan combo of [dialog]: its name. */
class PlanCell(dialog: PermissionPlanDialog) : ListCell<PermissionPlan>() {
    override fun updateItem(item: PermissionPlan?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty) null else item?.name
    }
}
