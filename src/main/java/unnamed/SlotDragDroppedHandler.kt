/*
 * Handles a drop on a slot. A chip dragged from this same slot is moved to the end by its index,
 * accepted text is appended, and anything else is left unhandled.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

/** A chip of the same slot dropped on the slot moves to its end; dragged text becomes a new item. */
internal class SlotDragDroppedHandler(private val slot: DashboardSlot) : EventHandler<DragEvent> {
    override fun handle(event: DragEvent) {
        val dragboard = event.dragboard
        if (dragboard.hasContent(DashboardSlot.slotItemFormat) && DashboardSlot.dragSource === slot) {
            slot.moveItem(dragboard.getContent(DashboardSlot.slotItemFormat) as Int, slot.items.size)
        } else if (dragboard.hasString() && slot.textAcceptor(dragboard.string)) {
            slot.appendItem(dragboard.string)
        } else {
            // Returning early leaves the drop not completed and the event unconsumed.
            return
        }
        event.isDropCompleted = true
        event.consume()
    }
}
