/*
 * The licence state is held in one volatile field. settle sets it to the unlicensed state and
 * notifies listeners; ApplicationState copies it on refresh and stays null until its first
 * refresh.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState

/** Told when the licence state changes. */
interface LicenseListener {
    fun onLicenseStateChanged(activeState: BaseLicenseState, actualState: BaseLicenseState)
}

/**
 * The licence state of the application. There is no licence key in this program, so settling
 * the state leaves the licensed features (pro, architect) off.
 */
object LicenseService {
    private val listeners = mutableListOf<LicenseListener>()
    @Volatile
    private var state = BaseLicenseState(pro = false, architect = false)

    /**
     * The live list is returned, so callers register by adding to it.
     */
    fun listeners(): MutableList<LicenseListener> = listeners

    fun features(): BaseLicenseState = state

    /** Works out the state (no key: every licensed feature off) and tells the listeners. */
    fun settle() {
        state = BaseLicenseState(pro = false, architect = false)
        // The listeners are notified from a copy, so one may remove itself during the call. Active
        // and actual state are the same object.
        listeners.toList().forEach { it.onLicenseStateChanged(state, state) }
    }
}

object ApplicationState {
    /** The licence state the application last took over from [LicenseService]. */
    @Volatile
    var licenseState: BaseLicenseState? = null
        private set

    fun refreshLicenseState() {
        licenseState = LicenseService.features()
    }
}
