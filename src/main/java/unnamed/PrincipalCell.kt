/*
 * Labels each user or role by name and adds the role icon only for roles; otherwise the graphic is
 * reset, since cells are reused.
 */
package unnamed

import com.wisecoders.dbschema.schema.security.DbPrincipal
import javafx.scene.control.ListCell

/** A user or role in the principal list of [dialog]: its name, a role with the role icon. */
class PrincipalCell(dialog: PermissionPlanDialog) : ListCell<DbPrincipal>() {
    override fun updateItem(item: DbPrincipal?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty) null else item?.name
        graphic = if (!empty && item?.kind == PrincipalKind.ROLE) Icons.roleIcon().create() else null
    }
}
