/*
 * A chart node whose slots map holds an empty list for each of its type's slot keys from the
 * start.
 */
package unnamed

/** A chart of its source's rows, with the columns put in each of its type's slots. */
class ChartNode(dashboard: DashboardModel, parent: Element, name: String, val type: ChartType) :
    DashboardNode(dashboard, parent, name) {
    override val symbolicName get() = "CHART"
    /** The items of each slot, by slot key. */
    val slots: Map<SlotKey, MutableList<DataSourceMeta>> = type.slots.associate { it.key to mutableListOf() }
}
