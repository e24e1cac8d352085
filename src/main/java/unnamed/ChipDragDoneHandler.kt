/*
 * After any chip drag ends, clears the shared drag source so the next drag starts without one.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

/** Ends a chip's move. */
internal object ChipDragDoneHandler : EventHandler<DragEvent> {
    override fun handle(event: DragEvent) {
        DashboardSlot.dragSource = null
    }
}
