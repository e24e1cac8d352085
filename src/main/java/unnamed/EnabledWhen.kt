package unnamed

/** Enables the action of a dialog's public method only while the flag registered as [flag] is true. */
@Target(AnnotationTarget.FUNCTION)
annotation class EnabledWhen(val flag: String)
