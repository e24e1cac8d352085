/*
 * Gives a dialog's scene, taken from its dialog pane; it is null until the pane is placed in a
 * scene.
 */
package unnamed

import javafx.scene.Scene
import javafx.scene.control.Dialog

object DialogUtils {
    /** The scene of [dialog], which owns the windows the dialog opens. */
    @JvmStatic
    fun sceneOf(dialog: Dialog<*>): Scene? = dialog.dialogPane.scene
}
