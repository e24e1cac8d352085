/*
 * Provides a Comparator that delegates to VersionNumber's own compareTo, for APIs that need one.
 */
package unnamed

/** Orders versions from old to new. */
class VersionComparator : Comparator<VersionNumber> {
    override fun compare(a: VersionNumber, b: VersionNumber) = a.compareTo(b)
}
