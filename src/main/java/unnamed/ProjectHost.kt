/*
 * Gives a window access to the DiagramEditor it belongs to.
 */
package unnamed

/** A window that works on a project; its workspace is the main window it belongs to. */
interface ProjectHost {
    val workspace: DiagramEditor
}
