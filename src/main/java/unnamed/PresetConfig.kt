/*
 * Holds a driver's connection presets as read-only values, with ParameterKind naming the URL parts
 * that a preset may fill in by default.
 */
package unnamed

/** The kinds of URL parameter a preset gives a default value for. */
enum class ParameterKind { HOST, PORT, DATABASE, FILE, SERVICE }

/** A connection preset of a driver: its URL pattern, labels and flags, and the default value of each [ParameterKind]. */
class PresetConfig(
    val description: String,
    val url: String,
    val params: String? = null,
    val paramValues: Map<ParameterKind, String> = emptyMap(),
    val isDefault: Boolean = false,
    val instLabel: String? = null,
    val userLabel: String? = null,
    val hideExtensions: String? = null,
    val skipPortIfDefault: Boolean = false,
    val isLinuxCompatible: Boolean = true,
    val isAuthenticate: Boolean = true,
    val isPassword: Boolean = true,
    val isShareConnection: Boolean = false,
    val isEncodePassword: Boolean = true,
    val website: String? = null,
    val userPromptText: String? = null,
) {
    /**
     * Returns null when the preset gives no default for kind, since paramValues holds only the
     * kinds it sets.
     */
    fun paramValue(kind: ParameterKind): String? = paramValues[kind]
}
