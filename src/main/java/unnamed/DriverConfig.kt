package unnamed

/** A JDBC driver of the database [databaseName] with its connection presets. */
class DriverConfig(
    val databaseName: String,
    val id: String,
    val classNames: List<String>,
    val presets: List<PresetConfig>,
    val urlParametersId: String? = null,
    val website: String? = null,
    val userPromptText: String? = null,
    val paramDelimiter: String = "?",
)
