/*
 * Accepts a move only for chips dragged from this slot, checked through the shared drag source;
 * other drag-overs stay unconsumed and bubble on to the slot's own handlers.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/** Lets a chip of the same slot be moved onto this chip; anything else goes on to the slot. */
internal class ChipDragOverHandler(private val slot: DashboardSlot) : EventHandler<DragEvent> {
    override fun handle(event: DragEvent) {
        if (event.dragboard.hasContent(DashboardSlot.slotItemFormat) && DashboardSlot.dragSource === slot) {
            event.acceptTransferModes(TransferMode.MOVE)
            event.consume()
        }
    }
}
