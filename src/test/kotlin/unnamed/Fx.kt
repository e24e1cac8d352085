/*
 * Runs test code on the JavaFX thread and hands its value or exception back to the waiting test
 * thread. The toolkit is started once, on first use.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform

private val fxStarted = CompletableFuture<Unit>()

/** Runs [block] on the JavaFX thread (started headless once) and returns its value. */
fun <T> fx(block: () -> T): T {
    synchronized(fxStarted) {
        if (!fxStarted.isDone) {
            // Keeps the toolkit running after a test hides its last window.
            Platform.setImplicitExit(false)
            Platform.startup { fxStarted.complete(Unit) }
            fxStarted.get(30, TimeUnit.SECONDS)
        }
    }
    val result = CompletableFuture<T>()
    Platform.runLater { runCatching(block).fold(result::complete, result::completeExceptionally) }
    return try {
        result.get(30, TimeUnit.SECONDS)
    } catch (e: java.util.concurrent.ExecutionException) {
        // Rethrows the block's own exception unwrapped, so assertThrows and assertion failures see
        // the original error.
        throw e.cause!!
    }
}
