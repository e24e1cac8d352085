package unnamed

/** The open node and its form as one unit. */
internal class NodeBinding(val node: DashboardNode, val form: NodeForm)
