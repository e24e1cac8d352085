package unnamed

/** The dashboard that new nodes are made for. */
class NodeContext(val dashboard: DashboardModel)
