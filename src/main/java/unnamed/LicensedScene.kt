package unnamed

import javafx.scene.Parent
import javafx.scene.Scene

/**
 * Base `Scene` that applies the per-feature license state as JavaFX
 * style-classes (`pro-inactive` / `architect-inactive`).
 */
abstract class LicensedScene(root: Parent, width: Double, height: Double) : Scene(root, width, height) {
    companion object LicensedSceneHelper {
        /** Subscribes the application to license-state changes. */
        fun registerLicenseListener() {
            // Each call adds a new listener instance.
            LicenseService.listeners().add(LicenseStateListenerImpl())
        }
    }

    fun applyLicenseStyles() {
        updateLicenseStyleClasses()
        // Style classes are updated before subclasses react in onLicenseChanged.
        onLicenseChanged()
    }

    private fun updateLicenseStyleClasses() {
        val classes = root.styleClass
        if (LicenseService.features().pro) {
            classes.remove("pro-inactive")
        } else if (!classes.contains("pro-inactive")) {
            classes.add("pro-inactive")
        }
        // Removing it first means at most one architect-inactive is added back.
        classes.remove("architect-inactive")
        if (!LicenseService.features().architect) {
            classes.add("architect-inactive")
        }
    }

    /** Called after the license style classes have been updated. */
    protected abstract fun onLicenseChanged()
}
