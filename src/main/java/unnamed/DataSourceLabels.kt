package unnamed

/** The labels users give to sources. */
object DataSourceLabels {
    /** The label of [source]; null while the user has given it none. */
    fun labelOf(source: DataSource): String? = source.label
}
