package unnamed

/** Marks a class as a model that the AI tools may read. */
@Retention(AnnotationRetention.RUNTIME)
annotation class AiToolModel
