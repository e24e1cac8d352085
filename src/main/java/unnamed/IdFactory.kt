/*
 * Builds control ids: the parts "my table" and "x.y" give "my_table-x_y".
 */
package unnamed

object IdFactory {
    /** A control id of [parts], joined by "-", with every character other than letters, digits, "-" and "_" made "_". */
    @JvmStatic
    fun create(vararg parts: String) = parts.joinToString("-").replace(Regex("[^A-Za-z0-9_-]"), "_")
}
