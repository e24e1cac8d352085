/*
 * When a drag begins on a chip, records its slot as the shared drag source and puts the chip's
 * index on the dragboard under the slot item format. The over and drop handlers check that slot
 * and read that index. Consuming keeps parent nodes from handling the same gesture.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

/** Starts moving the chip at [index] of [slot]. */
internal class ChipDragDetectedHandler(private val slot: DashboardSlot, private val chip: Label, private val index: Int) :
    EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        DashboardSlot.dragSource = slot
        chip.startDragAndDrop(TransferMode.MOVE).setContent(ClipboardContent().also { it[DashboardSlot.slotItemFormat] = index })
        event.consume()
    }
}
