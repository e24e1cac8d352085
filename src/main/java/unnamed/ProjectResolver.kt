/*
 * Settles a project read from a file whose dbms differs from the editor's. Logical models pass
 * through unchanged. Otherwise the user is asked, and a yes yields a structural copy under the
 * editor's dbId that shares the original's file and keeps its schema, table, column and index
 * names.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.schema.Project
import javafx.scene.control.ButtonBar

/** Decides what to compare when a project file holds another database than the editor's project. */
object ProjectResolver {
    private val messages = MessageBundle(ProjectResolver::class, null)

    /**
     * Asks whether to take [project] over to the editor's [dbId]: yes answers a copy of its schemas, tables,
     * columns and indexes with that dbId, no (or cancel) answers null. A logical model is answered as it is, since it
     * is never taken over to a database nor a database to it; the compare then tells the user so.
     */
    @JvmStatic
    fun makeActionMustMatchEditorWithOtherProject(editor: DiagramEditor, project: Project, dbId: String): Project? {
        // Checked before asking, so no question is shown when either side is logical.
        if (DbTypeChecks.isLogical(project) || DbTypeChecks.isLogical(editor.project())) return project
        // The question names the project and the display names of both the file's dbms and the
        // editor's dbms.
        val answer = messages.question(editor.scene, "takeOver", project.name, name(project.dbId), name(dbId)).resultButton()
        return if (answer == ButtonBar.ButtonData.YES) copy(project, dbId) else null
    }

    private fun name(dbId: String) = Dbms.forDbId(dbId).getDisplayNameOrDbId()

    private fun copy(project: Project, dbId: String): Project {
        val copy = Project(project.name, dbId)
        copy.file = project.file
        val types = DbmsTypes.forDbId(dbId)
        for (schema in project.schemas) {
            val schemaCopy = copy.createSchema(schema.name)
            for (table in schema.tables) {
                val tableCopy = schemaCopy.getOrCreateTable(table.name)
                for (column in table.columns) {
                    // Data types are looked up by name in the target dbms and created there when
                    // unknown; for example, a VARCHAR column takes that dbms's VARCHAR.
                    tableCopy.createColumn(column.name, types.getOrCreateDataType(column.type.name)).also {
                        it.setMandatory(column.isMandatory())
                        it.size = column.size
                        it.scale = column.scale
                        it.defaultValue = column.defaultValue
                        it.identity = column.identity
                    }
                }
                for (index in table.indexes) {
                    val indexCopy = tableCopy.createIndex(index.name)
                    indexCopy.type = index.type
                    // Index columns are matched by name among the copy's columns; a name not found
                    // there is left out of the index.
                    index.columns.forEach { c -> tableCopy.columns.getByName(c.name)?.let(indexCopy::addColumn) }
                }
            }
        }
        return copy
    }
}
