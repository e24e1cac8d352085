package unnamed

/** A result that failed with an error. */
class ErrorResult(val error: Throwable) : ResultState
