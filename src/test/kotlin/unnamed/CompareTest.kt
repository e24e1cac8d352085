/*
 * Drives compare-with-file end to end. A project built in code is compared with an XML project
 * written to a temp file, and the dialogs and diff table that appear are read back from the
 * showing windows. Each test builds a fresh project, so filters and extra schemas don't carry
 * over. Other tests cover the partition-rename filter, whether a schema mapping needs editing, and
 * the stops for a logical project and for a different dbId.
 */
package unnamed

import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.ChangeDiff
import com.wisecoders.dbschema.dbms.sync.engine.diffs.RenameDiff
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.schema.IndexType
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.SchemaMapping
import java.nio.file.Files
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.TableView
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompareTest {
    /**
     * On the file side, note is typed text instead of varchar, and the index on note is named
     * note_idx instead of ix_note.
     */
    private val file = """<project name="b" dbId="PostgreSQL"><schema name="public"><table name="orders">
        <column name="id" type="integer"/><column name="note" type="text"/>
        <index name="note_idx"><column name="note"/></index></table></schema></project>"""

    /**
     * On the left side, orders has id integer and note varchar indexed as ix_note, and there is an
     * extra table only_left that the file lacks.
     */
    private fun project(dbId: String = "PostgreSQL") = Project("a", dbId).also {
        val orders = it.createSchema("public").getOrCreateTable("orders")
        val types = DbmsTypes.forDbId(dbId)
        orders.createColumn("id", types.getOrCreateDataType("integer"))
        orders.createIndex("ix_note").addColumn(orders.createColumn("note", types.getOrCreateDataType("varchar")))
        it.schemas[0].getOrCreateTable("only_left")
    }

    /** Runs File › Compare with file… of an editor on [project] with [xml]. */
    private fun compare(project: Project, xml: String = file) {
        val path = Files.createTempFile("b", ".xml")
        Files.writeString(path, xml)
        // run() executes the task on the calling thread instead of starting it in the background.
        CompareLoadTask(fx { DiagramEditor(project) }, path.toFile()).run()
    }

    /**
     * Returns the roots of all showing windows, and each test picks the one it expects with
     * filterIsInstance and single.
     */
    private fun shown() = Window.getWindows().filter { it.isShowing }.map { it.scene.root }

    @Test
    fun compareWithFileListsDiffs() {
        // The first pass uses no filter and the second uses RenameDiffFilter, which must mark only
        // the index rename as skipped.
        for (filter in listOf(null, RenameDiffFilter())) {
            compare(project().also { it.syncFilter = filter })
            val rows = fx {
                val table = shown().filterIsInstance<TableView<AbstractDiff>>().single()
                // Hiding the window takes the right project out of the open projects and leaves no
                // table for the next pass to find.
                table.scene.window.hide()
                table.items.map { "${it::class.simpleName} ${it.pair.left} ${it.pair.right} ${it.isSkipped}" }
            }
            // The expected order is the note type change, then the index rename, skipped only when
            // a filter is set, then the table missing from the file.
            assertEquals(listOf("ChangeDiff note note false", "RenameDiff ix_note note_idx ${filter != null}",
                "MissingDiff only_left null false"), rows)
        }
    }

    @Test
    fun mappingOffersOnlyUnpairedSchemasAndTablesWithoutColumnsAreNoRename() {
        // The left project gains schema other and table tmp. The file holds public with only table
        // scratch, plus schema sales.
        compare(project().also { it.createSchema("other"); it.schemas[0].getOrCreateTable("tmp") },
            """<project name="b" dbId="PostgreSQL"><schema name="public"><table name="scratch"/></schema><schema name="sales"/></project>""")
        val offered = fx {
            val pane = shown().filterIsInstance<DialogPane>().single()
            val pick = pane.lookupAll(".combo-box").filterIsInstance<ComboBox<*>>().single()
            // Choosing the first offer and pressing OK lets the compare go on to the diff table.
            pick.selectionModel.select(0)
            (pane.lookupButton(ButtonType.OK) as Button).fire()
            pick.items.map { it.toString() }
        }
        // Schema public pairs by name, so only the left's unmatched schema other is offered.
        assertEquals(listOf("other"), offered)
        val rows = fx {
            val table = shown().filterIsInstance<TableView<AbstractDiff>>().single()
            table.scene.window.hide()
            table.items.map { "${it::class.simpleName} ${it.pair.left} ${it.pair.right}" }
        }
        // Tables with no column in common are not treated as renames. orders, only_left and tmp
        // are each missing from the file, and scratch is missing from the project.
        assertEquals(listOf("MissingDiff orders null", "MissingDiff only_left null", "MissingDiff tmp null",
            "MissingDiff null scratch"), rows)
    }

    @Test
    fun partitionIndexRenameFilterRejectsOnlyPartitionRenames() {
        val table = project().schemas[0].tables[0]
        // The second index is typed PARTITION.
        val partition = table.createIndex("p").also { it.type = IndexType.PARTITION }
        val filter = PartitionIndexRenameFilter()
        // Only a RenameDiff whose left side is a partition index is rejected. The reversed pair, a
        // change diff and a table rename all pass.
        assertTrue(filter.rejectDiff(RenameDiff(SyncPair(partition, table.indexes[0]))))
        assertFalse(filter.rejectDiff(RenameDiff(SyncPair(table.indexes[0], partition))))
        assertFalse(filter.rejectDiff(ChangeDiff(SyncPair(partition, partition))))
        assertFalse(filter.rejectDiff(RenameDiff(SyncPair(table, table))))
    }

    @Test
    fun needEdit() {
        val mapping = SchemaMapping()
        mapping.setRemoteSchemas(project().schemas)
        // Remote schemas equal to the project's need no edit, but a lone unknown schema named
        // other does.
        assertFalse(mapping.needEdit(project()))
        mapping.setRemoteSchemas(listOf(Project("b", "PostgreSQL").createSchema("other")))
        assertTrue(mapping.needEdit(project()))
    }

    @Test
    fun logicalAgainstPhysicalStopsWithMessage() {
        // A logical project compared with a physical file stops with a message dialog instead of a
        // diff table.
        compare(project("Logical"))
        val text = fx { shown().filterIsInstance<DialogPane>().single().also { it.scene.window.hide() }.contentText }
        // The expected text comes from the same bundle key instead of a literal.
        assertEquals(MessageBundle(DiagramEditor::class, null).text("syncCompareLogicalWithPhysical.text"), text)
    }

    @Test
    fun otherDbIdDeclinedShowsNothing() {
        compare(project("MongoDb"))
        // Answering No to the differing-dbId prompt must leave no window showing.
        fx { (shown().filterIsInstance<DialogPane>().single().lookupButton(ButtonType.NO) as Button).fire() }
        assertEquals(emptyList<Any>(), fx { shown() })
    }
}
