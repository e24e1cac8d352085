/*
 * Builds one window per project, with a menu bar whose items open dialogs or run load tasks and
 * the dashboard layout in the centre. The window joins the shared projects registry on show and
 * leaves it when hidden. The connector set by the connect dialog is read by the dashboard's row
 * loader and by connectorFor. Project refreshes and dashboard edits call showTitle, so the title
 * follows the dirty flag and key.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Project
import java.io.File
import javafx.scene.control.Menu
import javafx.scene.control.MenuBar
import javafx.scene.layout.BorderPane
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.stage.Window

/** The main window: one project, its menu bar and the dashboard editor. */
class DiagramEditor(private val project: Project) : ProjectHost {
    private val rx = Rx(DiagramEditor::class, this)
    private val stage = Stage()
    private val root = BorderPane()
    /**
     * The licence-change hook does nothing; licence styles are reapplied through
     * refreshLicenseStyles.
     */
    val scene: LicensedScene = object : LicensedScene(root, 1100.0, 750.0) {
        override fun onLicenseChanged() {}
    }
    /** The connection of this window; null while not connected. */
    var connector: Connector? = null
    /** The dashboard of this window. */
    val dashboard = DashboardModel(this)

    /**
     * The window is its own workspace, so connectorFor given this window reads its own connector.
     */
    override val workspace: DiagramEditor get() = this

    init {
        root.id = "diagramEditor"
        root.top = MenuBar(
            Menu(rx.text("file.text"), null,
                rx.menuItem("openProject") { chooseFile()?.let { rx.runTask(FileLoadTask(this, it)) } },
                rx.menuItem("compareWithFile") { chooseFile()?.let { rx.runTask(CompareLoadTask(this, it)) } }),
            Menu(rx.text("database.text"), null,
                rx.menuItem("connect") { ConnectDialog(this).show() },
                rx.menuItem("permissionPlans") { PermissionPlanDialog(this).show() }),
            Menu(rx.text("drivers.text"), null,
                rx.menuItem("jdbcDrivers") { DriversDialog(this).show() })
        ).also { it.id = "menuBar" }
        // layout runs while the window is built, so tabs exists before the close handler below
        // needs it.
        root.center = dashboard.layout()
        stage.scene = scene
        // Hiding the window removes it from the registry, so refreshLicenseStyles no longer
        // reaches it.
        stage.setOnHidden { projects.removeUnit(this) }
        // A changed source tab asks first; a refusal keeps the window open.
        stage.setOnCloseRequest { if (!dashboard.tabs.closeAll()) it.consume() }
        // Refreshing the project redraws the title.
        project.refreshListeners += ::showTitle
    }

    fun project() = project

    fun currentProject() = project

    fun messages() = rx

    fun rx() = rx

    fun getWindow(): Window = stage

    /**
     * Reads the connector of whichever window hosts the project, which need not be this one.
     */
    fun connectorFor(host: ProjectHost): Connector? = host.workspace.connector

    /** Registers the window with the open projects and shows it. */
    fun show() {
        // Registered before showing, so a licence refresh reaches the window from the start.
        projects.addUnit(this)
        showTitle()
        scene.applyLicenseStyles()
        stage.show()
    }

    /** Puts the title on the window: the project's key may have changed, or the project become dirty. */
    fun showTitle() {
        stage.title = title()
    }

    private fun title() = buildTitle(
        currentSessionName(), project.file != null, project.name, project.file, project.name,
        Dbms.forDbId(project.dbId).getDisplayNameOrDbId(), project.key, project.isDirty
    )

    private fun chooseFile(): File? = FileChooser().showOpenDialog(stage)

    companion object {
        /** The open projects of the application. */
        val projects = ProjectRegistry(DbTypeChecks::generateKey)

        /** Applies the licence styles to the scene of every open main window. */
        fun refreshLicenseStyles() {
            // Reaches every window that show registered and hiding has not removed.
            projects.getUnits().forEach { it.scene.applyLicenseStyles() }
        }
    }
}
