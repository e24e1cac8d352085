/*
 * Builds a form for dbms, URL, user and password, and on OK runs an ImportTask on the window's
 * project over a new Connector. Progress and status are bound to the task, and the dialog stays
 * open while it runs. Only on success is the connector stored on the window, the project marked
 * dirty and refreshed, and the source tabs reloaded; the dialog then closes. Hiding the dialog
 * early cancels the task.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox

/** Database › Connect…: connects the main window and imports the database's schemas. */
class ConnectDialog(private val editor: DiagramEditor) {
    private val messages = MessageBundle(ConnectDialog::class, this)
    private val dialog = Dialog<Unit>()
    private val dbms = ComboBox(FXCollections.observableList(Dbms.dbIds())).also { it.id = "dbms" }
    private val url = messages.textField("url")
    private val user = messages.textField("user")
    private val password = PasswordField().also { it.id = "password" }
    private val progress = ProgressBar(0.0)
    private val status = Label()

    fun show() {
        // Preselects the project's dbms.
        dbms.value = editor.project().dbId
        dialog.initOwner(editor.getWindow())
        dialog.title = messages.text("title")
        val form = GridPane().also {
            it.hgap = 8.0
            it.vgap = 8.0
            it.addRow(0, Label(messages.text("dbms.text")), dbms)
            it.addRow(1, Label(messages.text("url.text")), url)
            it.addRow(2, Label(messages.text("user.text")), user)
            it.addRow(3, Label(messages.text("password.text")), password)
        }
        url.prefColumnCount = 40
        progress.maxWidth = Double.MAX_VALUE
        dialog.dialogPane.content = VBox(8.0, form, progress, status)
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        // OK starts the import and leaves the dialog open until it is done.
        dialog.dialogPane.lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION) {
            // Consuming the action stops the dialog from closing on OK, so a failed import leaves
            // the form open for another try.
            it.consume()
            connect()
        }
        dialog.show()
    }

    /** Imports on a background task: done, the window is connected, its project changed and the dialog closes; failed, the error shows. */
    private fun connect() {
        // The URL is trimmed. An empty user or password is passed as null, so Connector leaves it
        // out of the connection properties.
        val connector = Connector(dbms.value, url.text.trim(), user.text.ifEmpty { null }, password.text.ifEmpty { null })
        val task = ImportTask(connector, editor.project())
        progress.progressProperty().bind(task.progressProperty())
        status.textProperty().bind(task.messageProperty())
        // OK stays disabled while the task runs, so a second import cannot start on top of the
        // first.
        dialog.dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(task.runningProperty())
        // Cancel, or closing the dialog, while the import runs cancels it. The thread is not
        // interrupted: a class it is loading then (a driver's, the logger's) would stay broken.
        dialog.setOnHidden { task.cancel(false) }
        task.setOnSucceeded {
            // The window takes the connector only once the import has worked, so a failed connect
            // leaves the previous connection in place.
            editor.connector = connector
            editor.project().isDirty = true
            editor.project().refresh()
            // The open source tabs read their rows over the new connection.
            editor.dashboard.tabs.updateAll()
            dialog.close()
        }
        // The exception is shown over the dialog's scene, and the dialog stays open.
        task.setOnFailed { editor.rx().showException(dialog.dialogPane.scene, task.exception) }
        editor.rx().runTask(task)
    }
}
