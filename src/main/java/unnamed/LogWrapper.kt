/*
 * Lambdas are wrapped in log4j Suppliers, so a message is built only when its level is enabled. An
 * error is prefixed with its category, for example "[APPLICATION] text".
 */
package unnamed

import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier

/** Logs through log4j with lazily built messages; an error carries its [ErrorCategory]. */
class LogWrapper(private val logger: Logger) {
    fun debug(message: () -> String) = logger.debug(Supplier { message() })

    fun info(message: () -> String) = logger.info(Supplier { message() })

    fun warn(message: () -> String) = logger.warn(Supplier { message() })

    /**
     * The exception's message is used as the text, and it may be null.
     */
    fun warn(e: Throwable) = logger.warn(e.message, e)

    fun error(e: Throwable, message: () -> String) = error(e, ErrorCategory.APPLICATION, message)

    fun error(e: Throwable, category: ErrorCategory, message: () -> String) =
        logger.error(Supplier { "[$category] " + message() }, e)
}
