/*
 * Icons hands out a new Glyph per call, and create builds a fresh 16×16 region with the style
 * class glyph for CSS to draw.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.layout.Region

/** An icon; the program ships no artwork, so every glyph is a blank placeholder of icon size. */
class Glyph {
    fun create(): Node = Region().apply {
        styleClass += "glyph"
        setPrefSize(16.0, 16.0)
    }
}

object Icons {
    fun paneGlyph() = Glyph()
    fun repeatGlyph() = Glyph()
    fun addIcon() = Glyph()
    fun roleIcon() = Glyph()
}
