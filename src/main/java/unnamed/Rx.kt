/*
 * Extends the message bundle with UI builders: buttons and menu items bound by reflection to the
 * owner's public no-argument methods, common dialogs and a background task runner. Each action
 * control whose method carries EnabledWhen is remembered with its flag. registerFlag supplies the
 * test for a flag, and updateFlags must be called after state changes to enable or disable those
 * controls.
 */
package unnamed

import com.wisecoders.dbschema.schema.security.PrincipalGrant
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.TableColumn
import javafx.scene.control.TextInputDialog
import kotlin.reflect.KClass

/**
 * The messages of a window together with its actions. An action `x` runs the owner's public
 * method `x()`; when that method has [EnabledWhen], the action is enabled while the flag is true,
 * as of the last [updateFlags].
 */
open class Rx(cls: KClass<*>, owner: Any?) : MessageBundle(cls, owner) {
    /**
     * Maps each flag name to its current test; a later registerFlag with the same name replaces
     * the earlier test.
     */
    private val flags = HashMap<String, () -> Boolean>()
    /**
     * Holds each annotated control's flag with the setter that disables it, in creation order.
     */
    private val flagged = ArrayList<Pair<String, (Boolean) -> Unit>>()

    /** Runs [task] on a background thread; the task reports its own result. */
    fun runTask(task: Task<*>) {
        // Uses a daemon thread, so a running task does not keep the application from exiting.
        Thread(task, "task").apply { isDaemon = true }.start()
    }

    /** Shows an error to the user, without waiting. */
    fun showException(scene: Scene?, e: Throwable) = alert(Alert.AlertType.ERROR, e.message ?: e.toString(), scene?.window)

    fun registerFlag(flag: String, test: () -> Boolean) {
        flags[flag] = test
    }

    /** Enables or disables each flagged action after its flag's current value. */
    fun updateFlags() = flagged.forEach { (flag, setDisable) -> setDisable(flags[flag]?.invoke() == false) }

    /** A button running the owner's action [id]. */
    fun actionButton(id: String): Button = button(id, action(id)).also { flag(id, it::setDisable) }

    /** A menu item running the owner's action [id]. */
    fun menuItem(id: String): MenuItem = menuItem(id, action(id)).also { flag(id, it::setDisable) }

    /**
     * Takes the action directly, so neither reflection nor a flag applies.
     */
    fun actionMenuItem(id: String, action: () -> Unit): MenuItem = menuItem(id, action)

    private fun action(id: String): () -> Unit {
        // getMethod finds only public methods without parameters and throws NoSuchMethodException
        // when id names none; a null owner throws here.
        val method = owner!!.javaClass.getMethod(id)
        return { method.invoke(owner) }
    }

    private fun flag(id: String, setDisable: (Boolean) -> Unit) {
        owner!!.javaClass.getMethod(id).getAnnotation(EnabledWhen::class.java)?.let { flagged.add(it.flag to setDisable) }
    }

    /** Sets the id, the text (unless [graphicOnly]) and the tooltip of [button] from the messages of [id]. */
    fun configureButton(id: String, button: ButtonBase, graphicOnly: Boolean) {
        button.id = id
        if (!graphicOnly) button.text = text("$id.text")
        // A tooltip is set only when the messages hold one for id.
        if (has("$id.tooltip")) button.tooltip = tooltip(text("$id.tooltip"))
    }

    fun menuButton(id: String, graphicOnly: Boolean) = MenuButton().also { configureButton(id, it, graphicOnly) }

    fun <T> comboBox(id: String) = ComboBox<T>().also { it.id = id }

    /** The text shown where a list or table has no rows. */
    fun placeholderLabel(id: String): Label = label(id)

    /** A column of a grants table, whose cells show the whole grant. */
    fun tableColumn(id: String) = TableColumn<PrincipalGrant, Any>(text("$id.text")).also { it.id = id }

    /** Asks for a text, proposing [proposed]; null when cancelled. */
    fun promptText(scene: Scene?, id: String, proposed: String): String? = TextInputDialog(proposed).let {
        it.initOwner(scene?.window)
        it.headerText = null
        it.contentText = text("$id.text")
        // Cancelling or closing the dialog gives null.
        it.showAndWait().orElse(null)
    }

    fun promptInput(scene: Scene?, id: String) = promptText(scene, id, "")

    /** Asks [question] under [title]; true when the user answers OK. */
    fun confirm(scene: Scene?, question: String, title: String) =
        Alert(Alert.AlertType.CONFIRMATION, question).let {
            it.initOwner(scene?.window)
            it.title = title
            it.headerText = null
            // Closing the dialog without pressing a button counts as not confirmed.
            it.showAndWait().orElse(null) == ButtonType.OK
        }
}
