/*
 * Stacks a one-line message above a script text area that takes all spare height. Callers set the
 * message and script text separately. setEditable changes only whether the area can be edited, and
 * setReadOnly changes only its "read-only" style class, so a caller that wants both must call
 * both.
 */
package unnamed

import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/** The language of a previewed script. */
enum class PreviewLanguage { SQL, JavaScript }

/** A generated script under a message line; the script area carries the [language] as a style class. */
class SqlPreviewPane(language: PreviewLanguage) : VBox() {
    private val message = Label()
    /**
     * The style class is the enum name in lower case: SQL gives "sql" and JavaScript gives
     * "javascript".
     */
    private val script = TextArea().withStyleClass(language.name.lowercase())

    init {
        children.addAll(message, script)
        // Without ALWAYS the VBox would give its extra height to no child, and the script would
        // stay at its preferred height.
        setVgrow(script, Priority.ALWAYS)
    }

    fun setEditable(editable: Boolean) {
        script.isEditable = editable
    }

    /** Marks the script as one the user cannot change, with the style class "read-only". */
    fun setReadOnly(readOnly: Boolean) {
        if (readOnly) script.styleClass.add("read-only") else script.styleClass.remove("read-only")
    }

    fun setScript(text: String?) {
        // A null script shows as an empty area instead of failing.
        script.text = text ?: ""
    }

    fun setMessage(text: String) {
        message.text = text
    }
}
