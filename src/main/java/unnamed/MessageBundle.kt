/*
 * A resource bundle named after the class's full name supplies texts for controls and alerts. A
 * missing bundle or key falls back to the key itself, so nothing throws. Controls take their text
 * from "<id>.text", and a tooltip or prompt is set only when its key exists. Alerts have no header
 * and take their owner window when one is given.
 */
package unnamed

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.stage.Window
import kotlin.reflect.KClass

/**
 * The messages of a class, from the bundle `<package>/<Class>.properties`, and the controls
 * built from them. A control id `x` takes its text from `x.text`, its tooltip from
 * `x.tooltip` and its prompt from `x.promptText`; a missing key shows as the key itself.
 */
open class MessageBundle(cls: KClass<*>, val owner: Any?) {
    /**
     * For a class unnamed.X the base name unnamed.X resolves to unnamed/X.properties.
     */
    private val bundle: ResourceBundle? = try {
        ResourceBundle.getBundle(cls.java.name)
    } catch (e: MissingResourceException) {
        null
    }

    fun has(key: String) = bundle?.containsKey(key) == true

    fun text(key: String, vararg args: Any?): String {
        // has guarantees that bundle is non-null here.
        val pattern = if (has(key)) bundle!!.getString(key) else key
        // Without arguments the pattern is returned unchanged. With arguments, MessageFormat
        // replaces {0}, {1} and so on and treats single quotes as escapes, so "Drop {0}?" with t1
        // gives "Drop t1?".
        return if (args.isEmpty()) pattern else MessageFormat.format(pattern, *args)
    }

    fun format(key: String, vararg args: Any?) = text(key, *args)

    fun label(id: String) = Label(text("$id.text")).also { it.id = id }

    fun textField(id: String) = TextField().also {
        it.id = id
        // Without a prompt key the field keeps no prompt, so the raw key never appears there.
        if (has("$id.promptText")) it.promptText = text("$id.promptText")
    }

    fun button(id: String, action: () -> Unit) = Button(text("$id.text")).also {
        it.id = id
        if (has("$id.tooltip")) it.tooltip = tooltip(text("$id.tooltip"))
        it.setOnAction { action() }
    }

    fun menuItem(id: String, action: () -> Unit) = MenuItem(text("$id.text")).also {
        it.id = id
        it.setOnAction { action() }
    }

    /** A question with Yes, No and Cancel on [scene]'s window; [resultButton] asks it. */
    fun question(scene: Scene?, id: String, vararg args: Any?) =
        Alert(Alert.AlertType.CONFIRMATION, text("$id.text", *args), ButtonType.YES, ButtonType.NO, ButtonType.CANCEL).also {
            // A null scene, or a scene with no window, leaves the alert without an owner.
            it.initOwner(scene?.window)
            it.headerText = null
        }

    /** Shows the message [id] to the user, without waiting. */
    fun showMessage(host: ProjectHost?, id: String) = alert(Alert.AlertType.INFORMATION, text("$id.text"), host?.workspace?.getWindow())

    companion object {
        @JvmStatic
        fun tooltip(text: String) = Tooltip(text)

        /** Shows [text] in an alert of [type] over [owner], without waiting. */
        @JvmStatic
        fun alert(type: Alert.AlertType, text: String, owner: Window?) = Alert(type, text).also {
            // A null owner gives an alert with no owner window.
            it.initOwner(owner)
            it.headerText = null
        }.show()
    }
}

/** Asks the question and answers the data of the button chosen; closing the question is a cancel. */
fun Alert.resultButton(): ButtonBar.ButtonData =
    showAndWait().map { it.buttonData }.orElse(ButtonBar.ButtonData.CANCEL_CLOSE)
