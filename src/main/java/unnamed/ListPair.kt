/*
 * Holds two lists of any element type, exposed as first and second.
 */
package unnamed

class ListPair(val first: List<*>, val second: List<*>)
