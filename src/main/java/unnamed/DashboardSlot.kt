package unnamed

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.Side
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.input.DataFormat
import javafx.scene.input.DragEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.paint.Paint
import javafx.scene.shape.Circle

/**
 * Гнездо дашборда для [SlotDefinition]: чипы записей, кнопка добавления и индикатор арности справа.
 *
 * Кнопка «+» добавляет запись через меню с вариантами из [itemsSupplier]; правка и удаление
 * доступны из контекстного меню чипа.
 *
 * Чипы можно переставлять перетаскиванием внутри гнезда; перетащенный текст гнездо принимает,
 * если его разрешает [textAcceptor].
 * Гнездо с фичей [SlotFeature.COLOR] рисует у каждого чипа кружок цвета ([colorProvider]).
 *
 * @param items рабочий список записей гнезда; правки через UI попадают прямо в него
 *
 * @param itemsSupplier варианты для меню добавления
 *
 * @param textAcceptor решает, принимает ли гнездо перетаскиваемый текст
 *
 * @param colorProvider цвет чипа с заданным индексом в [items]
 *
 * @param itemEditor интерактивное редактирование чипа с заданным индексом: принимает запись
 * и возвращает отредактированную или null при отмене
 *
 * @param onChanged вызывается после добавления, правки, перестановки или удаления записи
 */
class DashboardSlot(
    val definition: SlotDefinition,
    private val bundle: MessageBundle,
    val items: MutableList<DataSourceMeta>,
    private val itemsSupplier: () -> List<String>,
    internal val textAcceptor: (String) -> Boolean,
    private val colorProvider: (Int) -> Paint,
    private val itemEditor: (Int, DataSourceMeta) -> DataSourceMeta?,
    private val onChanged: () -> Unit
) : FlowPane(4.0, 4.0) {
    private val emptyLabel = Label()
    private val arityLabel = Label(
        if (definition.arity == SlotArity.ONE) bundle.text("arity.one.text")
        else bundle.text("arity.many.text")
    )

    init {
        styleClass += "dashboard-slot"
        id = definition.key.id + "Slot"
        // The 28-pixel right inset is the strip where the arity label is centred in
        // layoutChildren.
        padding = Insets(2.0, 28.0, 2.0, 4.0)
        alignment = Pos.CENTER_LEFT

        emptyLabel.styleClass += "text-muted"

        arityLabel.styleClass += "dashboard-slot-arity"
        // Kept out of FlowPane layout so it stays in the reserved right padding; layoutChildren
        // positions it by hand.
        arityLabel.isManaged = false

        addEventHandler(DragEvent.DRAG_OVER, SlotDragOverHandler(this))
        addEventHandler(DragEvent.DRAG_DROPPED, SlotDragDroppedHandler(this))

        refresh()
    }

    /** Выключает гнездо при [busy] и показывает в нём [text]; без занятости подпись очищается. */
    fun updateBusy(busy: Boolean, text: String?) {
        isDisable = busy
        // Cleared when not busy, so refresh can fall back to the placeholder.
        emptyLabel.text = if (busy) text else null
        refresh()
    }

    /** Кладёт запись [text] в гнездо: заменяет набор у гнезда с арностью `ONE`, добавляет к остальным. */
    fun appendItem(text: String) {
        // A slot with arity ONE keeps at most one item, so the new one replaces the old.
        if (definition.arity == SlotArity.ONE) items.clear()
        items += DataSourceMeta(definition.key, text)
        refresh()
        onChanged()
    }

    /** Перестраивает содержимое области чипов; вызывать после правки [items] извне. */
    fun refresh() {
        // Chips capture their index when built, so the whole row is rebuilt to keep indices in
        // step with items.
        children.clear()

        items.forEachIndexed { i, item -> children += createChip(i, item) }

        // Кнопка «+» скрыта, когда у гнезда с арностью ONE запись уже есть
        if (definition.arity == SlotArity.MANY || items.isEmpty()) children += createAddButton()

        // Busy text takes precedence over the empty-slot placeholder.
        if (!emptyLabel.text.isNullOrEmpty()) children += emptyLabel
        else if (items.isEmpty()) {
            emptyLabel.text = null

            children += Label(bundle.text("slotEmpty.text")).also { it.styleClass += "text-muted" }
        }

        children += arityLabel
    }

    override fun layoutChildren() {
        super.layoutChildren()

        arityLabel.autosize()
        // Centres the label in the 28-pixel strip. For example, width 200, right inset 28 and
        // label width 10 give x = 172 + 9 = 181.
        arityLabel.relocate(
            width - snappedRightInset() + (28.0 - arityLabel.width) / 2,
            snappedTopInset() + (height - snappedTopInset() - snappedBottomInset() - arityLabel.height) / 2
        )
    }

    /**
     * Чип записи с контекстным меню и обработчиками мыши, клавиатуры и перетаскивания.
     */
    private fun createChip(index: Int, item: DataSourceMeta) = Label(chipText(item)).also { chip ->
        chip.styleClass += "dashboard-chip"
        chip.id = definition.key.id + "Item$index"
        // Фокус с клавиатуры нужен для обработки клавиш на чипе
        chip.isFocusTraversable = true
        if (SlotFeature.COLOR in definition.features) chip.graphic = Circle(5.0, colorProvider(index))

        chip.contextMenu = ContextMenu(
            bundle.menuItem("editItem") {
                editItem(index)
            },

            bundle.menuItem("removeItem") {
                removeItem(index)
            }
        )

        // Двойной клик открывает редактирование
        chip.addEventHandler(MouseEvent.MOUSE_CLICKED) {
            if (it.clickCount == 2) {
                editItem(index)
                it.consume()
            }
        }

        chip.addEventHandler(KeyEvent.KEY_PRESSED) {
            when (it.code) {
                // Enter — открыть редактирование с клавиатуры
                KeyCode.ENTER -> {
                    editItem(index)
                    it.consume()
                }

                KeyCode.DELETE -> {
                    removeItem(index)
                    it.consume()
                }

                else -> {}
            }
        }

        chip.onDragDetected = ChipDragDetectedHandler(this, chip, index)
        chip.onDragOver = ChipDragOverHandler(this)
        chip.onDragDropped = ChipDragDroppedHandler(this, index)

        chip.onDragDone = ChipDragDoneHandler
    }

    private fun createAddButton(): Button {
        // lateinit lets the click handler refer to the button as the menu anchor.
        lateinit var addButton: Button
        addButton = bundle.button("addItem") {
            val menu = ContextMenu()
            val candidates = itemsSupplier()

            // A disabled entry keeps the menu from opening empty.
            if (candidates.isEmpty()) {
                menu.items += MenuItem(bundle.text("nothingToAdd.text")).also { it.isDisable = true }
            }

            for (candidate in candidates) {
                menu.items += MenuItem(candidate).also {
                    it.onAction = EventHandler<ActionEvent> { appendItem(candidate) }
                }
            }

            menu.show(addButton, Side.BOTTOM, 0.0, 0.0)
        }

        addButton.styleClass += "dashboard-slot-add"
        addButton.id = definition.key.id + "Add"

        return addButton
    }

    private fun chipText(item: DataSourceMeta) = buildString {
        // A blank alias falls back to the name, or to an empty string when there is no name.
        append(item.alias?.takeIf { it.isNotBlank() } ?: item.name.orEmpty())

        if (item.timeUnit != null) append(" · ").append(bundle.text("byTimeUnit.text", item.timeUnit.label))
    }

    private fun editItem(index: Int) {
        val before = items[index]

        val edited = itemEditor(index, before) ?: return
        // The editor is interactive and the list may change meanwhile. The original is found by
        // identity, and the edit is dropped if it has been removed.
        val current = items.indexOfFirst { it === before }.takeIf { it >= 0 } ?: return

        items[current] = edited

        refresh()
        onChanged()
    }

    private fun removeItem(index: Int) {
        items.removeAt(index)

        refresh()
        onChanged()
    }

    /** Переставляет запись с [fromIndex] на позицию [toIndex]. */
    internal fun moveItem(fromIndex: Int, toIndex: Int) {
        // Only fromIndex is checked here; an out-of-range toIndex is clamped below.
        if (fromIndex !in items.indices || fromIndex == toIndex) return

        val moved = items.removeAt(fromIndex)
        // После удаления записи правее fromIndex сдвинулись на одну позицию влево
        val target = if (toIndex > fromIndex) toIndex - 1 else toIndex

        // Clamping lets toIndex equal the old size, which means the end. For example, [a,b,c]
        // moved 0→3 becomes [b,c] and then [b,c,a].
        items.add(target.coerceIn(0, items.size), moved)

        refresh()
        onChanged()
    }

    companion object {
        /** Формат буфера перетаскивания чипов. */
        val slotItemFormat: DataFormat = DataFormat.lookupMimeType(
            "application/x-dbschema-dashboard-slot-item"
        ) ?: DataFormat("application/x-dbschema-dashboard-slot-item")

        /**
         * Гнездо, с которого начат перенос чипа; по нему приёмник отличает перестановку
         * внутри своего гнезда ([SlotDragOverHandler]).
         */
        var dragSource: DashboardSlot? = null
    }
}
