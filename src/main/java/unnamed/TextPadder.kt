/*
 * Right-aligns text in a fixed width by adding spaces on the left; for example, "7" padded to 3
 * becomes "  7".
 */
package unnamed

enum class PadSide { LEFT }

object TextPadder {
    /** Pads [text] with spaces on [side] to [width] characters; longer text stays as it is. */
    fun pad(text: String, width: Int, side: PadSide): String = when (side) {
        PadSide.LEFT -> text.padStart(width)
    }
}
