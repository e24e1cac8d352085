/*
 * A background task parses a project XML file into a Project. It fills the project schema by
 * schema, with tables, columns and indexes first and then views, functions, procedures and
 * sequences by name. Only direct child elements are read. Success opens the project in a new
 * editor. Any exception, including a wrong root tag or an unknown index type, reaches failed,
 * which shows the message.
 */
package unnamed

import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.schema.IndexType
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.SchemaObject
import java.io.File
import javafx.concurrent.Task
import javafx.scene.control.Alert
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What a project file holds. */
class LoadedFile(val project: Project)

/**
 * Reads a project file (plain XML, see the README) on a background thread; its own [succeeded]
 * opens the project in a new main window.
 */
open class FileLoadTask(private val editor: DiagramEditor?, private val file: File) : Task<LoadedFile>() {

    override fun call(): LoadedFile {
        // The whole file is parsed into memory before anything is built.
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
        // Any other root fails the task with this message.
        require(root.tagName == "project") { "'${file.name}' is not a project file." }
        // A missing name attribute reads as an empty string and falls back to the file name
        // without its extension.
        val project = Project(root.getAttribute("name").ifEmpty { file.nameWithoutExtension }, root.getAttribute("dbId"))
        project.file = file.toPath()
        // A missing or unrecognised value means no sync filter.
        project.syncFilter = when (root.getAttribute("syncFilter")) {
            "renames" -> RenameDiffFilter()
            "partitionIndexRenames" -> PartitionIndexRenameFilter()
            else -> null
        }
        // Column types are resolved against the project's database type list and created when
        // unknown.
        val types = DbmsTypes.forDbId(project.dbId)
        for (s in children(root, "schema")) {
            val schema = project.createSchema(s.getAttribute("name"))
            for (t in children(s, "table")) {
                val table = schema.getOrCreateTable(t.getAttribute("name"))
                for (c in children(t, "column")) {
                    table.createColumn(c.getAttribute("name"), types.getOrCreateDataType(c.getAttribute("type")))
                        .setMandatory(c.getAttribute("mandatory") == "true")
                }
                for (i in children(t, "index")) {
                    val index = table.createIndex(i.getAttribute("name"))
                    // A type that is not an IndexType constant throws IllegalArgumentException and
                    // fails the load.
                    if (i.hasAttribute("type")) index.type = IndexType.valueOf(i.getAttribute("type"))
                    // An index column naming no column of the table is skipped, so columns have to
                    // come before indexes.
                    children(i, "column").forEach { c -> table.columns.getByName(c.getAttribute("name"))?.let(index::addColumn) }
                }
            }
            children(s, "view").forEach { schema.views.add(SchemaObject(schema, it.getAttribute("name"))) }
            children(s, "function").forEach { schema.functions.add(SchemaObject(schema, it.getAttribute("name"))) }
            children(s, "procedure").forEach { schema.procedures.add(SchemaObject(schema, it.getAttribute("name"))) }
            children(s, "sequence").forEach { schema.sequences.add(SchemaObject(schema, it.getAttribute("name"))) }
        }
        return LoadedFile(project)
    }

    override fun succeeded() {
        // value is the LoadedFile returned by call; succeeded runs on the JavaFX thread.
        DiagramEditor(value.project).show()
    }

    /** Tells the user why the file could not be read; at the start, an empty project opens instead. */
    override fun failed() {
        MessageBundle.alert(Alert.AlertType.ERROR, exception.message ?: exception.toString(), editor?.getWindow())
        // A null editor means no window is open yet, so a default empty project is opened in its
        // place.
        if (editor == null) DiagramEditor(Project("project", "PostgreSQL")).show()
    }

    /**
     * Scans only the direct children of parent, so tags nested deeper are not matched.
     */
    private fun children(parent: Element, tag: String): List<Element> =
        (0 until parent.childNodes.length).map { parent.childNodes.item(it) }
            .filterIsInstance<Element>().filter { it.tagName == tag }
}
