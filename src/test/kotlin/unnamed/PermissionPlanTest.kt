/*
 * Tests permission plans, which hold principals, their role memberships and their grants. Each
 * plan is checked through three paths: the SQL or shell script generated by comparing it with an
 * empty plan, the PermissionPlanDialog that edits it, and PlanSync, which stores plans as files
 * under a temporary home folder. Most dialog tests save the plan, open the dialog on its project,
 * drive controls found by id or style class, and then reload from disk to see what the dialog
 * wrote. PostgreSQL and MongoDb plans are used, so both script dialects are covered.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncSide
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.security.PermissionPlan
import java.nio.file.Files
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.MenuButton
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionPlanTest {
    /**
     * Each test instance gets a fresh home folder through the datadeck.home property. PlanSync
     * files land in home/plans/<project name>/<plan name>.xml, as the round-trip test checks.
     */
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
        // The role is created after app already names it as a membership, so createMemberOf takes
        // a name that need not exist yet.
        createPrincipal("readers", PrincipalKind.ROLE)
    }

    /**
     * Pairs the plan with an empty plan of the same project and name. The left-side commit script
     * therefore holds everything needed to create the plan.
     */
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
        // Expected order: users and roles are created first, then the membership is granted, then
        // the table privileges, with a trailing newline.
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
    fun clickingAnotherPrincipalAppliesTheTypedEditToTheShownOne() {
        val plan = plan("PostgreSQL")
        val selected = dialog(plan) { dialog ->
            dialog.dialogPane.applyCss()
            dialog.dialogPane.layout()
            (dialog.dialogPane.lookup("#optionsField") as TextField).apply { requestFocus() }.text = "PASSWORD 'bob'"
            val list = dialog.dialogPane.lookup("#principalList") as ListView<*>
            val cell = list.lookupAll(".list-cell").map { it as ListCell<*> }.first { it.index == 1 }
            val at = cell.localToScene(5.0, 5.0)
            // A primary-button press at (5, 5) inside the row-1 cell, with the primary button
            // marked down and still since press.
            cell.fireEvent(MouseEvent(MouseEvent.MOUSE_PRESSED, at.x, at.y, at.x, at.y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null))
            list.selectionModel.selectedIndex
        }
        assertEquals(1, selected)
        assertEquals("PASSWORD 'bob'", PlanSync.load(plan.project).single().principals[0].options)
    }

    @Test
    fun leavingAnEmptyDatabaseFieldSavesNothing() {
        val plan = plan("MongoDb")
        val plans = dialog(plan) { dialog ->
            (dialog.dialogPane.lookup("#databaseField") as TextField).requestFocus()
            PlanSync.delete(plan)
            (dialog.dialogPane.lookup("#principalList") as ListView<*>).requestFocus()
            PlanSync.load(plan.project)
        }
        assertTrue(plans.isEmpty())
    }

    @Test
    fun renamedOrDeletedRoleTakesItsMembershipsAlong() {
        val plan = plan("PostgreSQL")
        PlanSync.save(plan)
        // Opened outside the dialog helper, because deleting a principal asks for confirmation,
        // and that has to be answered in a separate fx call.
        val dialog = fx { PermissionPlanDialog(DiagramEditor(plan.project)).apply { show() } }
        fx {
            (dialog.dialogPane.lookup("#principalList") as ListView<*>).selectionModel.select(1)
            (dialog.dialogPane.lookup("#nameField") as TextField).apply { text = "reporters" }.fireEvent(ActionEvent())
        }
        assertTrue(script(PlanSync.load(plan.project).single()).contains("GRANT \"reporters\" TO \"app\";"))
        // Queued without waiting. The next fx block runs after it on the JavaFX thread and finds
        // the confirmation window whose owner is the dialog.
        Platform.runLater { dialog.deletePrincipal() }
        fx {
            val confirm = Window.getWindows().filterIsInstance<Stage>().single { it.owner === dialog.dialogPane.scene.window }.scene.root as DialogPane
            (confirm.lookupButton(ButtonType.OK) as Button).fire()
        }
        fx { dialog.close() }
        // After the role is deleted, only app remains, and its membership in that role is gone
        // too.
        assertTrue(PlanSync.load(plan.project).single().principals.single().memberOf.isEmpty())
    }

    @Test
    fun memberMenuOffersTheSystemRolesNotHeld() {
        val plan = plan("MongoDb")
        plan.principals[0].database = "shop"
        // app now holds the system role read on shop, so the menu must leave read out.
        plan.principals[0].createMemberOf("read", "shop")
        val ids = dialog(plan) { dialog ->
            (dialog.dialogPane.lookup("#addMember") as MenuButton).apply { show() }.items.mapNotNull { it.id }
        }
        // "read" is held already and "%any" is a pattern, not a role.
        assertEquals(listOf("add-member-readWrite", "add-member-dbAdmin", "add-member-userAdmin", "add-member-dbOwner", "otherRole"), ids)
        // The readers membership was created with a null database at plan setup, yet the script
        // grants it on "shop", which is app's database.
        assertTrue(script(plan).contains("""db.getSiblingDB("shop").grantRolesToUser("app", [{ role: "readers", db: "shop" }]);"""))
    }

    @Test
    fun privilegesFollowTheDbmsOrderAndSpelling() {
        val plan = plan("PostgreSQL")
        // The starting list has a lowercase known privilege and an unknown one. Adding select
        // yields [SELECT, UPDATE]: bogus is dropped, the names are upper-cased, and the list is
        // put in the DBMS's order.
        val grant = plan.principals[0].grants[0].apply { privileges = listOf("update", "bogus") }
        dialog(plan) {
            it.setGrantPrivilege(grant, "select", true)
            assertEquals(listOf("SELECT", "UPDATE"), grant.privileges)
            // Removal matches names ignoring case, so "Update" clears UPDATE.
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
        // USER blocks "user" ignoring case, so suffixes are tried from 2. user_2 is free even
        // though user_3 is taken.
        assertEquals("user_2", principals.proposeName("user"))
        assertTrue(principals.isWrongName("APP", null))
        // A principal's own name does not count against it, but another principal's name does in
        // any case, as "Readers" shows.
        assertFalse(principals.isWrongName("APP", principals[0]))
        assertTrue(principals.isWrongName("Readers", principals[0]))

        // With production (saved by the dialog helper) and Production_2 on disk, the next free
        // name is production_3. Case is ignored in the comparison.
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
            // Each script reads dbId from its plan's project. The loaded plan was loaded for
            // plan.project, so one switch covers both, and the saved file must reproduce the same
            // script in each dialect.
            plan.project.dbId = dbId
            assertEquals(script(plan), script(loaded))
        }
        // Deleting removes the plan's file, so nothing is left to load.
        PlanSync.delete(loaded)
        assertTrue(PlanSync.load(plan.project).isEmpty())
    }
}
