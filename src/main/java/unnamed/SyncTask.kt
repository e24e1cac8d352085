/*
 * Runs as a background task that turns a permission plan into a commit script and executes it over
 * the connector's JDBC connection, one statement per non-blank line. Failures are reported through
 * failed(), which shows the exception on the given window's scene.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncSide
import com.wisecoders.dbschema.schema.security.PermissionPlan
import javafx.concurrent.Task
import javafx.stage.Window

/** Runs the script that creates [plan], a statement a line, on the database of [connector]; a failure is shown on [window]. */
class SyncTask(
    private val workspace: DiagramEditor,
    private val window: Window,
    private val plan: PermissionPlan,
    private val connector: Connector
) : Task<Unit>() {
    override fun call() {
        // The right side is a fresh plan with the same project and name as the left, and the
        // script is generated for the connector's dbId.
        val script = SyncPair(plan, PermissionPlan(plan.project, plan.name)).generateCommitScript(connector.dbId(), null, SyncSide.left)
        // The script must hold one complete statement per line, because each line is executed
        // alone after its trailing semicolon is removed. The first line that throws stops the rest
        // and fails the task, and use still closes the statement.
        connector.connection().createStatement().use { statement ->
            script.lines().filter { it.isNotBlank() }.forEach { statement.execute(it.removeSuffix(";")) }
        }
    }

    /**
     * Task calls failed on the JavaFX application thread, so the dialog can be shown here
     * directly.
     */
    override fun failed() {
        workspace.rx().showException(window.scene, exception)
    }
}
