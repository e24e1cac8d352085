/*
 * Once the file has loaded, this compares its project with the editor's project in a non-modal
 * sync dialog. A project from another database is first resolved against the editor's dbId.
 * Comparing a logical model with a physical one is refused with a message. Schemas are then
 * mapped, names adjusted and the sync filter applied before the dialog opens.
 */
package unnamed

import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.SchemaMapping
import java.io.File

class CompareLoadTask
internal constructor(
    private val editor: DiagramEditor,
    file: File
) : FileLoadTask(editor, file) {

    override fun succeeded() {
        val schemaMapping = SchemaMapping()

        var fileProject: Project = value.project
        if (this.editor.project().dbId != fileProject.dbId) {
            // A null result ends the task silently, and no compare takes place.
            fileProject = ProjectResolver.makeActionMustMatchEditorWithOtherProject(
                editor, fileProject, this.editor.project().dbId
            )
            ?: return
        }

        // This uses the file project after the dbId step, so it checks the resolved project when
        // one was needed.
        if (DbTypeChecks.isLogical(this.editor.project()) != DbTypeChecks.isLogical(fileProject)) {
            this.editor.messages().showMessage(editor, "syncCompareLogicalWithPhysical")
            return
        }

        schemaMapping.setRemoteSchemas(fileProject.schemas)
        if (schemaMapping.needEdit(editor.project())) {
            SchemaMappingDialog(editor, schemaMapping).showDialog()
        }
        editor.project().refresh()
        SyncMappingService.adjustNames(editor.project())

        val syncPair = SyncPair(editor.project(), schemaMapping,  fileProject)
        if (this.editor.project().syncFilter != null) {
            SyncMappingService.adjustActions(
                syncPair,
                this.editor.project().syncFilter!!,
                this.editor.project().isCodeTrusted
            )
        }
        SyncDialogLauncher.showSyncDialog(editor, editor.getWindow(), syncPair, SyncMode.COMPARE, true, SourceType.file, modal = false)
        editor.project().refresh()
    }


}
