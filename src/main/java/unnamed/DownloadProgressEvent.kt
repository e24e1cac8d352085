package unnamed

/** A progress report of a download. */
sealed interface DownloadProgressEvent

/** [bytesDone] of [bytesTotal] bytes have arrived. */
data class DownloadProgressSample(val bytesDone: Long, val bytesTotal: Long) : DownloadProgressEvent

/** Bytes arrived, but the server gave no length. */
data object DownloadProgressUnknown : DownloadProgressEvent
