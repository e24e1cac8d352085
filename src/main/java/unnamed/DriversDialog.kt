/*
 * A window lists every dbId with the status of its driver and buttons to download, update or
 * restore it. reload collects versions off the JavaFX thread (each one includes a repository
 * request) and fill rebuilds the grid from them. Every action goes through run, which binds the
 * message label and progress bar to its job. Once a driver changes, DriverPostInstall notifies
 * listener, which reloads the list; hiding the window unregisters listener and cancels the running
 * job.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.geometry.Insets
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox
import javafx.stage.Stage

/** Drivers › JDBC drivers…: the update status of each driver, with Download, Update and Restore bundled. */
class DriversDialog(private val editor: DiagramEditor) {
    private val rx = Rx(DriversDialog::class, this)
    private val stage = Stage()
    private val grid = GridPane().also { it.hgap = 8.0; it.vgap = 6.0 }
    private val message = Label()
    private val progress = ProgressBar(0.0)
    /**
     * Only the most recent job is kept, and it is the one cancelled when the window closes.
     */
    private var job: Job<*>? = null
    /**
     * This is kept as one instance because the removal on hide matches by identity; runLater moves
     * the reload to the JavaFX thread.
     */
    private val listener: (String) -> Unit = { Platform.runLater { reload() } }

    /** A background job whose message and progress the dialog shows. */
    private class Job<T>(private val work: Job<T>.() -> T) : Task<T>() {
        override fun call() = work()
        fun message(text: String) = updateMessage(text)
        fun progress(done: Long, total: Long) = updateProgress(done, total)
    }

    fun show() {
        // initOwner has to come before the stage is first shown.
        stage.initOwner(editor.getWindow())
        stage.title = rx.text("title")
        stage.scene = Scene(VBox(8.0, grid, message, progress).also { it.padding = Insets(10.0) })
        DriverPostInstall.listeners += listener
        stage.setOnHidden {
            DriverPostInstall.listeners -= listener
            job?.cancel()
        }
        reload()
        stage.show()
    }

    private fun reload() {
        // reloadOnFailure is false so that a failing reload does not start another reload.
        run({ Dbms.dbIds().map(::versionsOf) }, reloadOnFailure = false) { fill(it) }
    }

    /**
     * Local version in use: the one this run registered first, else the installed descriptor's ("0" when none); after a
     * restart, the installed one. Server's from the repository, backup from the bundled one.
     */
    private fun versionsOf(dbId: String): DriverVersions {
        // A driver with no installed descriptor reads as version 0.
        val local = VersionNumber.parse(DriverDescriptors.read(DriverStorage.driverDir(dbId))?.version ?: "0")
        // Null means the repository could not be read, and it is passed on as "no server" to the
        // status.
        val server = DriverDescriptors.serverDescriptor(dbId)?.version
        val backup = DriverDescriptors.read(DriverStorage.bundledDriverFolder(dbId))?.version
        // The version registered in this run wins: with 1.2 registered and 1.3 installed, inUse is
        // 1.2 and local is 1.3.
        val inUse = DriverPostInstall.registeredVersions[dbId]?.let(VersionNumber::parse) ?: local
        return DriverVersions(dbId, inUse, local, server?.let(VersionNumber::parse), backup?.let(VersionNumber::parse), false)
    }

    private fun fill(rows: List<DriverVersions>) {
        // fill runs from onSucceeded on the JavaFX thread and replaces all rows.
        grid.children.clear()
        rows.forEachIndexed { i, v ->
            val status = UpdateStatusResolver.resolveStatus(v.takeIf { it.installedProperty.value }, v.serverVersion != null)
            grid.addRow(i,
                Label(Dbms.forDbId(v.dbId).getDisplayNameOrDbId()),
                Label(status.name).also { it.id = "status" + v.dbId },
                rx.button("download") {
                    // The bound Job functions let the download check for a cancel and report into
                    // the dialog's label and bar.
                    run({ DriverDownloader.downloadDriver(v.dbId, ::isCancelled, ::message, ::progress) })
                },
                rx.button("update") { run({ DriverUpdater.updateDriver(v) }) }.also { it.isDisable = !v.isUpdatableExisting },
                rx.button("restoreBundled") { run({ DriverUpdater.copyBundledDriver(v) }) }.also { it.isDisable = v.backupVersion == null })
        }
        // The stage is resized because the number of rows may have changed.
        stage.sizeToScene()
    }

    /**
     * Runs [work] off the JavaFX thread; an error is shown with its message, then the list is reloaded when [reloadOnFailure].
     * A changed driver reloads the list through [listener].
     */
    private fun <T> run(work: Job<T>.() -> T, reloadOnFailure: Boolean = true, done: (T) -> Unit = {}) {
        val task = Job(work)
        // Binding to the new task replaces the binding to the previous one.
        message.textProperty().bind(task.messageProperty())
        progress.progressProperty().bind(task.progressProperty())
        task.setOnSucceeded { done(task.value) }
        task.setOnFailed {
            // The exception is shown before any reload, over the dialog's scene.
            rx.showException(stage.scene, task.exception)
            if (reloadOnFailure) reload()
        }
        job = task
        rx.runTask(task)
    }
}
