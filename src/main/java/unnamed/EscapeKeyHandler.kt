package unnamed

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/** Escape in the palette consumes the key and calls the close callback. */
internal class EscapeKeyHandler(private val panel: PaletteScrollPane) : EventHandler<KeyEvent> {

    override fun handle(event: KeyEvent) = onKeyPressed(event)

    fun onKeyPressed(event: KeyEvent) {
        if (event.code == KeyCode.ESCAPE) {
            // Consuming keeps Escape from the search field and other handlers; other keys pass
            // through.
            event.consume()
            panel.onClose()
        }
    }
}
