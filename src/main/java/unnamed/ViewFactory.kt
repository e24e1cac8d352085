/*
 * Builds a node factory bound to one ChartType that calls NodeKinds.createChart on each use.
 */
package unnamed

object ViewFactory {

    fun chartFunction(type: ChartType): (Element, NodeContext, Collection<*>) -> DashboardNode {
        return { element: Element, factory: NodeContext, source: Collection<*> ->
            NodeKinds.createChart(element, type, factory, source)
        }
    }
}
