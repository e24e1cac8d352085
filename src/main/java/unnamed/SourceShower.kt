/*
 * Casts the value to DataSource and selects its tab; any other value throws.
 */
package unnamed

/** Opens the tab of the picked source. */
internal class SourceShower(private val pane: SourceTabPane) : (Any?) -> Any? {
    override fun invoke(value: Any?) = pane.selectSource(value as DataSource)
}
