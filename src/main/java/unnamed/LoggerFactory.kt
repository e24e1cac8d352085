/*
 * A class's logger name is its Java binary name, so a nested class includes "$".
 */
package unnamed

object LoggerFactory {
    /** The logger name of a class. */
    @JvmStatic
    fun loggerName(cls: Class<*>): String = cls.name
}
