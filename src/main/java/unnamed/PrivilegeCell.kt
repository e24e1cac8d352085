/*
 * Decides for each grant row whether to draw a check box by asking the dbms of the workspace's
 * current project which privileges the grant's object type offers. Privilege names match ignoring
 * case.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.security.PrincipalGrant
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

/**
 * A check box for one [privilege] of a grant, toggled through [dialog]; empty where the dbms has
 * no such privilege for the grant's object type.
 */
class PrivilegeCell(private val dialog: PermissionPlanDialog, private val privilege: String) : TableCell<PrincipalGrant, Any>() {
    init {
        alignment = Pos.CENTER
    }

    override fun updateItem(item: Any?, empty: Boolean) {
        super.updateItem(item, empty)
        val grant = item as? PrincipalGrant
        val offered = grant != null && Dbms.forDbId(dialog.workspace.currentProject().dbId)
            .securityPrivileges(grant.objectType).any { it.equals(privilege, ignoreCase = true) }
        // A new box is made on every update, checked when the grant already holds the privilege; a
        // toggle passes the new state to setGrantPrivilege.
        graphic = if (empty || !offered) null else CheckBox().apply {
            isSelected = grant.privileges.any { it.equals(privilege, ignoreCase = true) }
            setOnAction { dialog.setGrantPrivilege(grant, privilege, isSelected) }
        }
    }
}
