package unnamed

/**
 * What the palette lists below the tables while a tab is open: the [values], named by [namer] or
 * else [adapter]; a click on one calls [pick], a double click [show]. [onShown] runs when the
 * palette takes the spec.
 */
class SourceTabSpec(
    val adapter: (Any?) -> String,
    val values: () -> List<Any?>,
    val pick: (Any?) -> Any?,
    val show: (Any?) -> Any?,
    val namer: ((Any?) -> String)?,
    val onShown: () -> Unit
)
