package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import javafx.application.Platform

/**
 * Listener that refreshes the application and the editors when the license
 * state changes, always on the FX application thread.
 */
class LicenseStateListenerImpl internal constructor() : LicenseListener {

    override fun onLicenseStateChanged(
        activeState: BaseLicenseState,
        actualState: BaseLicenseState
    ) {
        // The state arguments are not used by this refresh.
        val changeEditorLook: () -> Unit = {
            ApplicationState.refreshLicenseState()
            DiagramEditor.refreshLicenseStyles()
        }
        // The UI refresh must run on the FX thread. It runs directly when already there and is
        // otherwise queued with runLater.
        if (Platform.isFxApplicationThread()) {
            changeEditorLook()
        } else {
            Platform.runLater(changeEditorLook)
        }
    }
}
