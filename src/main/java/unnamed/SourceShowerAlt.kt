/*
 * Casts the value to DataSource and asks the pane to select it.
 */
package unnamed

/** Opens the tab of the shown source. */
internal class SourceShowerAlt(private val pane: SourceTabPane) : (Any?) -> Any? {
    override fun invoke(value: Any?) = pane.selectSource(value as DataSource)
}
