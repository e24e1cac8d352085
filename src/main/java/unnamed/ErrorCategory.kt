package unnamed

/** Who an error is for: the user, who can act on it, or the application's developers. */
enum class ErrorCategory { USER, APPLICATION }
