/*
 * Names the shape kinds; each ordinal follows the listed order.
 */
package unnamed

enum class ShapeType { Plain, Process, ExternalSystem, Decision, StartEnd }
