package unnamed

/** An item of a slot: a column [name] of the source, shown as its [alias] when it has one. */
data class DataSourceMeta(val key: SlotKey, val name: String?, val alias: String? = null, val timeUnit: TimeUnit? = null)

/** The time a date column is grouped by. */
class TimeUnit(val label: String)
