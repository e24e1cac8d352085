package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/**
 * Разрешает перенос в гнездо: перестановку чипа внутри того же гнезда (MOVE) или текст,
 * который принимает [DashboardSlot.textAcceptor] (COPY).
 *
 * @param slot гнездо-приёмник
 */
internal class SlotDragOverHandler(private val slot: DashboardSlot) : EventHandler<DragEvent> {
    private fun handleDragOver(event: DragEvent) {
        val dragboard = event.dragboard

        // MOVE is offered only when the chip comes from this same slot; chips from other slots are
        // not reordered here.
        if (dragboard.hasContent(DashboardSlot.slotItemFormat) && DashboardSlot.dragSource === slot) {
            event.acceptTransferModes(TransferMode.MOVE)
            event.consume()
        } else if (dragboard.hasString()) {
            // Rejected text is left unconsumed, so the event can still reach other handlers.
            if (slot.textAcceptor(dragboard.string)) {
                event.acceptTransferModes(TransferMode.COPY)
                event.consume()
            }
        }
    }

    override fun handle(event: DragEvent) = handleDragOver(event)
}
