/*
 * Moves a chip only when the dragboard carries a chip index and the drag began in this same slot.
 * The index read is the dragged chip's, and index is the target's. Other drops stay unconsumed and
 * bubble on to the slot.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

/** Moves a chip of the same slot to the place of the chip at [index]. */
internal class ChipDragDroppedHandler(private val slot: DashboardSlot, private val index: Int) : EventHandler<DragEvent> {
    override fun handle(event: DragEvent) {
        if (event.dragboard.hasContent(DashboardSlot.slotItemFormat) && DashboardSlot.dragSource === slot) {
            slot.moveItem(event.dragboard.getContent(DashboardSlot.slotItemFormat) as Int, index)
            event.isDropCompleted = true
            event.consume()
        }
    }
}
