/*
 * Builds chart, pane and table nodes for a dashboard. Each is named after its kind, lowercased,
 * with the lowest number not yet taken among the given nodes.
 */
package unnamed

/** Makes the nodes that the palette's view types place into a pane. */
object NodeKinds {
    fun createChart(element: Element, type: ChartType, context: NodeContext, nodes: Collection<*>) =
        ChartNode(context.dashboard, element, nameFor(type.name, nodes), type)

    fun createPane(element: Element, context: NodeContext, nodes: Collection<*>) =
        Element(context.dashboard, element, nameFor("pane", nodes))

    fun createRepeatPerRow(element: Element, context: NodeContext, nodes: Collection<*>) =
        TableNode(context.dashboard, element, nameFor("table", nodes))

    /** Only a chart's form has typed text (its title). */
    fun hasTypedText(node: DashboardNode) = node is ChartNode

    /** The first of kind1, kind2, ... that none of [nodes] is named. */
    private fun nameFor(kind: String, nodes: Collection<*>): String {
        val names = nodes.map { (it as DashboardNode).name }
        // Counts up from 1 until a name is free. For example, kind "pane" with pane1 and pane3
        // taken gives pane2, and a type named BAR with no nodes gives bar1. Each element of nodes
        // must be a DashboardNode.
        return generateSequence(1) { it + 1 }.map { kind.lowercase() + it }.first { it !in names }
    }
}
