/*
 * Parses dotted version strings and orders them part by part, treating missing parts as "0" so
 * "2.0" equals "2". The original text is kept for toString.
 */
package unnamed

/** A dotted version such as "42.7.4"; numeric parts compare as numbers, trailing zero parts don't count. */
class VersionNumber private constructor(private val text: String, private val parts: List<String>) : Comparable<VersionNumber> {
    override fun compareTo(other: VersionNumber): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { "0" }
            val b = other.parts.getOrElse(i) { "0" }
            val an = a.toLongOrNull()
            val bn = b.toLongOrNull()
            // When both parts are numbers they compare numerically, so "1.10" is greater than
            // "1.9". Otherwise they compare as text.
            val c = if (an != null && bn != null) an.compareTo(bn) else a.compareTo(b)
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?) = other is VersionNumber && compareTo(other) == 0

    /**
     * Dropping trailing zero parts and normalising numbers makes "2.0" and "2" hash alike, as
     * equals requires.
     */
    override fun hashCode() = parts.dropLastWhile { it.toLongOrNull() == 0L }.map { it.toLongOrNull() ?: it }.hashCode()

    override fun toString() = text

    companion object {
        /**
         * Splits on dots, dashes and underscores, so "1-2_3" has three parts. Only the split uses
         * the trimmed text.
         */
        fun parse(text: String) = VersionNumber(text, text.trim().split('.', '-', '_'))
    }
}
