/*
 * UI tests of the dashboard inside a DiagramEditor for a one-table project. They cover placing a
 * chart from the palette, the slot control that holds a chart's fields, the palette search, and
 * the bottom pane of source tabs with its unsaved-change prompt. Controls are found by CSS id, and
 * applyCss is called after changes so that new controls have skins and children before any lookup.
 * Two tests connect to an in-memory H2 database and poll a tab's status label until the expected
 * text appears.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.sql.DriverManager
import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.paint.Color
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DashboardTest {
    private val project = Project("shop", "PostgreSQL").also { it.createSchema("public").getOrCreateTable("orders") }
    private val editor = fx { DiagramEditor(project).also { it.scene.root.applyCss() } }
    private fun <T> find(id: String) = editor.scene.root.lookup("#$id") as T

    @Test
    fun placingChartSelectsItAndShowsItsSlots() = fx {
        editor.dashboard.requestComponent()
        editor.scene.root.applyCss()
        find<Button>("barView").fire()
        editor.scene.root.applyCss()
        assertTrue(editor.dashboard.selectedNode.get() is ChartNode)
        // The first bar chart placed is numbered 1 in the heading.
        assertEquals("Chart bar1", find<Label>("nodeHeading").text)
        assertTrue(find<DashboardSlot>("categorySlot").definition.arity == SlotArity.ONE)
        assertTrue(find<DashboardSlot>("valuesSlot").items.isEmpty())
    }

    /**
     * Builds a standalone slot over the given field names. Its edit callback returns the item with
     * alias x, and its other callbacks return an empty list, accept everything and give red.
     */
    private fun slot(arity: SlotArity, vararg names: String) = DashboardSlot(
        SlotDefinition(SlotKey.VALUES, arity), MessageBundle(ChartForm::class, null),
        names.map { DataSourceMeta(SlotKey.VALUES, it) }.toMutableList(), { emptyList() }, { true },
        { Color.RED }, { _, item -> item.copy(alias = "x") }) {}

    @Test
    fun slotMovesEditsRemovesAndKeepsOneItem() = fx {
        val many = slot(SlotArity.MANY, "a", "b", "c")
        // Moving index 0 to 3 puts a after c, because the target counts positions before the move
        // and 3 is the end of three items.
        many.moveItem(0, 3)
        assertEquals(listOf("b", "c", "a"), many.items.map { it.name })
        val chip = many.children[0] as Label
        // A chip's first menu item edits it through the callback, and its second item removes it.
        chip.contextMenu.items[0].fire()
        assertEquals("x", many.items[0].alias)
        (many.children[0] as Label).contextMenu.items[1].fire()
        assertEquals(listOf("c", "a"), many.items.map { it.name })
        val one = slot(SlotArity.ONE, "a")
        // A slot of arity ONE replaces its item on append instead of holding two.
        one.appendItem("b")
        assertEquals(listOf("b"), one.items.map { it.name })
    }

    @Test
    fun paletteFilterShowsNoMatchLabel() = fx {
        val palette = PaletteScrollPane({}, {}).content as Parent
        val search = palette.lookup("#paletteSearch") as TextField
        // zzz matches no kind, so the no-match label shows. LI matches the line view but not the
        // bar view.
        search.text = "zzz"
        assertTrue(palette.lookup("#noKindMatches").isVisible)
        search.text = "LI"
        assertFalse(palette.lookup("#noKindMatches").isVisible)
        assertTrue(palette.lookup("#lineView").isVisible)
        assertFalse(palette.lookup("#barView").isVisible)
    }

    /**
     * Runs after the current event, when the prompt opened by the next call is showing, and
     * presses the given button there.
     */
    private fun answer(button: ButtonType) = Platform.runLater {
        val pane = Window.getWindows().firstNotNullOf { it.scene?.root?.lookup(".dialog-pane") as DialogPane? }
        (pane.lookupButton(button) as Button).fire()
    }

    @Test
    fun sourceTabsOpenOncePromptFollowRenamesAndForget() = fx {
        val tabs = find<SourceTabPane>("bottomPane")
        val palette = find<NodePalette>("nodePalette")
        val sources = editor.dashboard.sources
        val table = project.schemas[0].tables[0]
        palette.pick(table)
        palette.pick(table)
        // Picking the same table twice opens only one source tab, so the pane holds the first tab
        // plus that one.
        assertEquals(2, tabs.tabs.size)
        // With nothing edited, closeAll closes without a prompt, and the source is forgotten.
        assertTrue(tabs.closeAll())
        assertTrue(sources.sources().isEmpty())

        palette.pick(table)
        val source = sources.sources().single()
        // Renaming the source retitles its tab without marking it dirty.
        sources.update(source, "Orders", source.query)
        assertEquals("Orders", tabs.tabs[1].text)
        assertFalse((tabs.tabs[1].content as BadgeRegistry).dirtyProperty().get())
        // Cancel keeps the tab and the old query, No closes and discards the edit, and Yes closes
        // and saves SELECT 2. Each pass reselects the tab and edits it again.
        for ((button, closed) in listOf(ButtonType.CANCEL to false, ButtonType.NO to true, ButtonType.YES to true)) {
            tabs.selectSource(source)
            (tabs.tabs[1].content.lookup("#sourceQuery") as TextArea).text = "SELECT 2"
            answer(button)
            assertEquals(closed, tabs.closeAll())
            assertEquals(button == ButtonType.YES, source.query == "SELECT 2")
        }
        // Only the first tab remains.
        assertEquals(1, tabs.tabs.size)
    }

    @Test
    fun sourceTabOpenedBeforeConnectReadsOverTheNewConnection() {
        // DB_CLOSE_DELAY=-1 keeps the database up for the editor's later connection, while use
        // closes this one at the end.
        DriverManager.getConnection("jdbc:h2:mem:tabs;DB_CLOSE_DELAY=-1").use { db ->
            db.createStatement().execute("CREATE TABLE ORDERS(ID INT); INSERT INTO ORDERS VALUES (1)")
            fx { find<NodePalette>("nodePalette").pick(project.schemas[0].tables[0]) }
            // The status text is the last child of the source tab's content.
            val rows = { fx { ((find<SourceTabPane>("bottomPane").tabs[1].content as BadgeRegistry).children.last() as Label).text } }
            (1..200).first { Thread.sleep(50); rows() == "Not connected to a database" }
            fx {
                // A tab opened before connecting must read again over the new connection, which
                // shows as "1 rows".
                ConnectDialog(editor).show()
                val pane = Window.getWindows().map { it.scene.root }.filterIsInstance<DialogPane>().single { it.lookup("#url") != null }
                (pane.lookup("#url") as TextField).text = "jdbc:h2:mem:tabs"
                (pane.lookupButton(ButtonType.OK) as Button).fire()
            }
            (1..200).first { Thread.sleep(50); rows() == "1 rows" }
        }
    }

    @Test
    fun appliedSourceTabIsNoLongerChanged() = fx {
        val tabs = find<SourceTabPane>("bottomPane")
        find<NodePalette>("nodePalette").pick(project.schemas[0].tables[0])
        (tabs.tabs[1].content.lookup("#sourceQuery") as TextArea).text = "SELECT 2"
        // An edited tab gets a trailing asterisk. Apply removes it, so closeAll then needs no
        // prompt.
        assertEquals("orders *", tabs.tabs[1].text)
        (tabs.tabs[1].content.lookup("#apply") as Button).fire()
        assertEquals("orders", tabs.tabs[1].text)
        assertTrue(tabs.closeAll())
    }
}
