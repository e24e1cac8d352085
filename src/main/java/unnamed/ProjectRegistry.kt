package unnamed

import com.wisecoders.dbschema.schema.Project

/**
 * Registry of the open [DiagramEditor]s and of open [Project]s that no
 * editor holds. Keeps the keys of all registered projects distinct.
 */
class ProjectRegistry(private val generateKey: () -> String) {

    /**
     * One lock guards both lists. addUnit calls addProject while holding it, which works because
     * synchronized is reentrant.
     */
    private val lock = Any()
    private val openProjects: MutableList<Project> = ArrayList();
    private val openUnits: MutableList<DiagramEditor> = ArrayList()

    /** Registers a project; a key already held by an open project is replaced by a generated one. */
    fun addProject(project: Project) {
        synchronized(lock) {
            // Projects held through editors count too, so a new key is checked against both lists.
            val all = openProjects + openUnits.map { it.project() }
            // Matching is by identity, so registering the same instance twice does nothing.
            if (all.none { it === project }) {
                val keys = all.map { it.key }.toSet()
                if (keys.contains(project.key)) {
                    val key = generateKey()
                    // Only one generated key is tried, and a collision throws instead of retrying.
                    if (keys.contains(key)) {
                        throw IllegalStateException("the key generator of the open projects answered a key that an open project already holds")
                    }
                    project.key = key
                }
                openProjects.add(project)
            }
        }
    }

    /** Registers an editor; its project is then held through the editor only. */
    fun addUnit(editor: DiagramEditor) {
        synchronized(lock) {
            if (openUnits.none { it === editor }) {
                addProject(editor.project())
                // This undoes the openProjects entry that addProject may have made, so the project
                // is listed only through the editor.
                openProjects.removeIf { it === editor.project() }
                openUnits.add(editor)
            }
        }

    }

    /** Removes an editor together with its project. */
    fun removeUnit(editor: DiagramEditor) {
        synchronized(lock) {
            openUnits.removeIf { it === editor }
            openProjects.removeIf { it === editor.project() }
        }
    }

    /** Removes a project from the pool. */
    fun removeProject(project: Project) {
        synchronized(lock) {
            openProjects.removeIf { it === project }
        }
    }

    /** Finds the open editor whose project has the given key. */
    fun findUnit(key: String): DiagramEditor? {
        synchronized(lock) {
            // Returns the first editor whose project key equals the argument.
            return openUnits.firstOrNull { it.project().key == key }
        }
    }

    /** Snapshot of all open units. */
    fun getUnits(): List<DiagramEditor> {
        synchronized(lock) { return openUnits.toList() }
    }
}
