/*
 * Gives project-window dialogs a shared lifecycle. The owner, modality and title are set at
 * construction, while subclasses build their content and buttons lazily on the first showing. On
 * closing, apply's answer becomes the dialog's result.
 */
package unnamed

import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.stage.Modality

/** How a dialog was closed. */
enum class DialogResult { CLOSE }

/**
 * A dialog of a project window, with the messages and actions of its class ([getRx]). Its content
 * and buttons are built when it first shows; closing it returns what [apply] gives.
 */
abstract class BaseDialog(parent: ProjectHost, modality: Modality) : Dialog<DialogResult>() {
    private val rx = Rx(this::class, this)

    /** The node that takes the focus when the dialog shows. */
    var initFocusedNode: Node? = null

    init {
        initOwner(parent.workspace.getWindow())
        initModality(modality)
        title = rx.text("title")
        isResizable = true
        // apply runs on each close, and its value becomes the result.
        setResultConverter { apply() }
        setOnShowing {
            // Building here rather than in init lets the subclass's own fields be initialised
            // before its abstract methods run; the null check builds only once across showings.
            if (dialogPane.content == null) {
                dialogPane.content = createContentPane()
                createButtons()
                rx.updateFlags()
            }
        }
        // Focus is requested once the window is shown, when the node can take it.
        setOnShown { initFocusedNode?.requestFocus() }
    }

    fun getRx() = rx

    abstract fun createContentPane(): Node

    abstract fun createButtons()

    abstract fun apply(): DialogResult

    fun addCloseButton() {
        // ButtonType.CLOSE closes the dialog, which then runs apply.
        dialogPane.buttonTypes.add(ButtonType.CLOSE)
    }

    /** A Help button showing the text the messages keep under [page]; it leaves the dialog open. */
    fun addHelpButton(page: String) {
        val help = ButtonType(rx.text("help.text"), ButtonBar.ButtonData.HELP)
        dialogPane.buttonTypes.add(help)
        dialogPane.lookupButton(help).addEventFilter(ActionEvent.ACTION) {
            it.consume()
            message(Alert.AlertType.INFORMATION, rx.text(page))
        }
    }

    /** Shows [text] as an error, without waiting. */
    fun showError(text: String) = message(Alert.AlertType.ERROR, text)

    private fun message(type: Alert.AlertType, text: String) = MessageBundle.alert(type, text, dialogPane.scene?.window)
}
