/*
 * Wraps the model's hidePalette as a plain function value for callbacks.
 */
package unnamed

/** Hides the view palette. */
internal class PaletteWithdrawer(private val model: DashboardModel) : () -> Unit {
    override fun invoke() = model.hidePalette()
}
