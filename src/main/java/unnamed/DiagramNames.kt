package unnamed

import java.nio.file.Path
import kotlin.io.path.nameWithoutExtension

/**
 * Returns the session name of the attached puppet session, or null when no
 * puppet session is active.
 */
fun currentSessionName(): String? {
    // The session holder is consulted only while puppet support is active.
    if (PuppetSupport.isActive()) {
        return CurrentSessionHolder.current()?.sessionName()
    }
    return null
}

/** Title prefix for the given puppet session name; empty when there is none. */
fun puppetPrefix(sessionName: String?): String {
    // Example: "s1" gives "[puppet s1] ", and null gives an empty string.
    return sessionName?.let { "[puppet ${it}] " } ?: ""
}

/** Builds a window title, either from the file name or from the padded name and the key. */
fun buildTitle(
    sessionName: String?,
    fileBased: Boolean,
    defaultName: String,
    fileRef: Path?,
    name: String,
    sourceLabel: String,
    key: String,
    dirty: Boolean
): String {
    val dirtyMark = if (dirty) " *" else ""
    if (fileBased) {
        // A missing file falls back to defaultName, and the extension is dropped, so "a.dbs" gives
        // "a".
        val baseName = fileRef?.nameWithoutExtension ?: defaultName
        return "${baseName} (${sourceLabel})${dirtyMark}"
    } else {
        // The name is padded with TextPadder to 60 on PadSide.LEFT; a dirty title ends in " *",
        // e.g. "... #7 *".
        return "${puppetPrefix(sessionName)}${TextPadder.pad(name, 60, PadSide.LEFT)} #${key}${dirtyMark}"
    }
}

/** Label keys used for new shapes of each [ShapeType]. */
val shapeNames: Map<ShapeType, String> = linkedMapOf(
    ShapeType.Plain to "newShape",
    ShapeType.Process to "newProcess",
    ShapeType.ExternalSystem to "newExternalSystem",
    ShapeType.Decision to "newDecision",
    ShapeType.StartEnd to "newStartEnd",
)
