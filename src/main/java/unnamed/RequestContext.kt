package unnamed

/** What the listener is asked to compute: a scope, a request and its index. */
class RequestContext(val scope: DataSource, val request: Request, val index: Int)
