/*
 * Pairs a name with a mutable list of values of any type.
 */
package unnamed

class NamedValues(val name: String,val values: MutableList<*>)
