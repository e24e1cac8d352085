/*
 * Wraps NodePalette.refill as a plain function value for callbacks.
 */
package unnamed

/** Refills the palette after a source tab applied its changes. */
internal class PaletteRefiller(private val palette: NodePalette) : () -> Unit {
    override fun invoke() = palette.refill()
}
