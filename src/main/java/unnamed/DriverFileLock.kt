/*
 * Runs an action while holding an exclusive lock for a path, which keeps both threads in this JVM
 * and other processes from working on it at once. It first takes an in-process ReentrantLock keyed
 * by the lock-file path, then an OS lock on a sibling ".lock" file. runExclusive gives up as soon
 * as either lock is busy. runExclusiveWithTimeout instead polls, sleeping retryDelay between
 * attempts, until it gets both locks or isCancelled returns true. Both methods return true only
 * when the action ran.
 */
package unnamed

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.path.name
import kotlin.jvm.internal.Ref

object DriverFileLock {

    const val LOCK_EXTENSION: String = ".lock"

    val retryDelay: Duration = Duration.ofMillis(500)

    /**
     * Entries are never removed. Keys are absolute, normalized lock-file paths, so different
     * spellings of one path share a single lock.
     */
    private val locksByPath = ConcurrentHashMap<Path, ReentrantLock>()

    fun isLockFile(path: Path): Boolean {
        return path.name.endsWith(LOCK_EXTENSION)
    }

    /**
     * Tries again after each [retryDelay]. Waiting has no limit other than isCancelled.
     */
    fun runExclusiveWithTimeout(
        path: Path,
        retryDelay: Duration,
        isCancelled: () -> Boolean,
        onWait: () -> Unit,
        action: () -> Unit,
    ): Boolean {
        // notified is shared by both waiting loops, so onWait fires at most once per call even if
        // both locks are busy.
        val notified = Ref.BooleanRef()
        return tryRunExclusive(
            path,
            { waitAndRetry(notified, onWait, isCancelled, retryDelay) },
            action,
        )
    }

    fun runExclusive(path: Path, action: () -> Unit): Boolean {
        return tryRunExclusive(path, ::alwaysFalse, action)
    }

    // Takes an in-process lock first, then an OS file lock shared with other processes.
    private fun tryRunExclusive(path: Path, keepWaiting: () -> Boolean, action: () -> Unit): Boolean {
        val lockFile = lockFileFor(path)
        // Holding the in-process lock first means only one thread per JVM reaches the file lock.
        // Otherwise a second thread in the same JVM would get an OverlappingFileLockException.
        val lock = locksByPath.computeIfAbsent(lockFile, ::createPathLock)
        while (!lock.tryLock()) {
            if (!keepWaiting()) {
                return false
            }
        }
        try {
            Files.createDirectories(lockFile.parent)
            // use closes the channel on every exit path. finally releases the in-process lock even
            // when the action throws or waiting is cancelled.
            val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            return channel.use { ch ->
                var fileLock = tryAcquireLock(ch)
                while (fileLock == null) {
                    if (!keepWaiting()) {
                        return false
                    }
                    fileLock = tryAcquireLock(ch)
                }
                // Exceptions from action propagate to the caller after both the file lock and the
                // channel are released.
                fileLock.use { action() }
                true
            }
        } finally {
            lock.unlock()
        }
    }

    private fun tryAcquireLock(channel: FileChannel): FileLock? {
        return try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
    }

    private fun lockFileFor(path: Path): Path {
        // For example, "/x/drivers/pg" maps to "/x/drivers/pg.lock", next to the directory rather
        // than inside it.
        val absolute = path.toAbsolutePath().normalize()
        return absolute.resolveSibling(absolute.name + LOCK_EXTENSION)
    }

    private fun waitAndRetry(
        notified: Ref.BooleanRef,
        onFirstWait: () -> Unit,
        isCancelled: () -> Boolean,
        delay: Duration,
    ): Boolean {
        if (!notified.element) {
            notified.element = true
            onFirstWait()
        }
        // Cancellation is checked after the first-wait notice and before each sleep.
        if (isCancelled()) {
            return false
        }
        Thread.sleep(delay.toMillis())
        return true
    }

    private fun alwaysFalse(): Boolean {
        return false
    }

    private fun createPathLock(path: Path): ReentrantLock {
        return ReentrantLock()
    }
}
