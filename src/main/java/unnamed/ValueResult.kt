/*
 * Result state carrying a value, whose rows ResultCache stores per scope.
 */
package unnamed

class ValueResult(val value: Value) : ResultState
