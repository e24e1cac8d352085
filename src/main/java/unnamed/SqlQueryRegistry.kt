/*
 * Reads the text of a named .sql resource that is found relative to the given class.
 */
package unnamed

/** The SQL queries kept as resources `<name>.sql` beside [cls]. */
class SqlQueryRegistry(private val cls: Class<*>) {
    fun sql(name: String): String = cls.getResource("$name.sql")!!.readText()
}
