package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncSide
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.security.PermissionPlan
import java.nio.file.Files
import javafx.scene.control.MenuButton
import javafx.scene.control.TextArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionPlanTest {
    private val home = Files.createTempDirectory("home").also { System.setProperty("datadeck.home", it.toString()) }

    /** A plan with the user app, member of the role readers, granted two privileges on shop.orders. */
    private fun plan(dbId: String) = PermissionPlan(Project("p" + System.nanoTime(), dbId), "production").apply {
        project.createSchema("shop").getOrCreateTable("orders")
        val app = createPrincipal("app", PrincipalKind.USER)
        app.createMemberOf("readers", null)
        app.getOrCreateGrant(ObjectType.table, "shop.orders").apply {
            privileges = listOf("SELECT", "INSERT")
            grantOption = true
        }
        createPrincipal("readers", PrincipalKind.ROLE)
    }

    private fun script(plan: PermissionPlan) = SyncPair(plan, PermissionPlan(plan.project, plan.name))
        .generateCommitScript(plan.project.dbId, null, SyncSide.left).toString()

    /** Saves [plan], opens the dialog on its project, runs [block] and closes the dialog. */
    private fun <T> dialog(plan: PermissionPlan, block: (PermissionPlanDialog) -> T): T = fx {
        PlanSync.save(plan)
        val dialog = PermissionPlanDialog(DiagramEditor(plan.project))
        dialog.show()
        try {
            block(dialog)
        } finally {
            dialog.close()
        }
    }

    @Test
    fun previewShowsTheScriptCreatingThePlan() {
        val preview = dialog(plan("PostgreSQL")) { (it.dialogPane.lookup(".sql") as TextArea).text }
        assertEquals(
            """
            CREATE USER "app";
            CREATE ROLE "readers";
            GRANT "readers" TO "app";
            GRANT SELECT, INSERT ON TABLE shop.orders TO "app" WITH GRANT OPTION;
            """.trimIndent() + "\n", preview
        )
    }

    @Test
    fun memberMenuOffersTheSystemRolesNotHeld() {
        val plan = plan("MongoDb")
        plan.principals[0].database = "shop"
        plan.principals[0].createMemberOf("read", "shop")
        val ids = dialog(plan) { dialog ->
            (dialog.dialogPane.lookup("#addMember") as MenuButton).apply { show() }.items.mapNotNull { it.id }
        }
        // "read" is held already and "%any" is a pattern, not a role.
        assertEquals(listOf("add-member-readWrite", "add-member-dbAdmin", "add-member-userAdmin", "add-member-dbOwner", "otherRole"), ids)
        assertTrue(script(plan).contains("""db.getSiblingDB("shop").grantRolesToUser("app", [{ role: "readers", db: "shop" }]);"""))
    }

    @Test
    fun privilegesFollowTheDbmsOrderAndSpelling() {
        val plan = plan("PostgreSQL")
        val grant = plan.principals[0].grants[0].apply { privileges = listOf("update", "bogus") }
        dialog(plan) {
            it.setGrantPrivilege(grant, "select", true)
            assertEquals(listOf("SELECT", "UPDATE"), grant.privileges)
            it.setGrantPrivilege(grant, "Update", false)
            assertEquals(listOf("SELECT"), grant.privileges)
        }
    }

    @Test
    fun proposedNamesSkipTakenOnesIgnoringCase() {
        val plan = plan("PostgreSQL")
        val principals = plan.principals
        assertEquals("user", principals.proposeName("user"))
        plan.createPrincipal("USER", PrincipalKind.USER)
        plan.createPrincipal("user_3", PrincipalKind.USER)
        assertEquals("user_2", principals.proposeName("user"))
        assertTrue(principals.isWrongName("APP", null))
        assertFalse(principals.isWrongName("APP", principals[0]))
        assertTrue(principals.isWrongName("Readers", principals[0]))

        PlanSync.save(PermissionPlan(plan.project, "Production_2"))
        val proposed = dialog(plan) { dialog ->
            PermissionPlanDialog::class.java.getDeclaredMethod("proposePlanName").also { it.isAccessible = true }.invoke(dialog)
        }
        assertEquals("production_3", proposed)
    }

    @Test
    fun plansRoundTripThroughTheirFiles() {
        val plan = plan("PostgreSQL")
        plan.principals[0].apply {
            options = "LOGIN"
            database = "shop"
        }
        PlanSync.save(plan)
        PlanSync.rename(plan, "staging")
        assertTrue(Files.exists(home.resolve("plans/${plan.project.name}/staging.xml")))
        val loaded = PlanSync.load(plan.project).single()
        assertEquals("staging", loaded.name)
        for (dbId in listOf("PostgreSQL", "MongoDb")) {
            plan.project.dbId = dbId
            assertEquals(script(plan), script(loaded))
        }
        PlanSync.delete(loaded)
        assertTrue(PlanSync.load(plan.project).isEmpty())
    }
}
