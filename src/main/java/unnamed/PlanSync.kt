/*
 * Stores permission plans as XML, one file per plan, inside a folder per project. save writes each
 * principal with its memberships and grants as nested elements. load rebuilds fresh plans, taking
 * each plan's name from its file name. rename and delete act on the file that the plan's current
 * name points to, so the name must change only through rename.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.security.PermissionPlan
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/**
 * Keeps the permission plans of each project: one XML file a plan,
 * `<home>/plans/<project name>/<plan name>.xml`, home being the system property `datadeck.home`
 * (default `~/.datadeck`).
 */
object PlanSync {
    private fun folder(project: Project): Path =
        DriverStorage.home().resolve("plans").resolve(project.name)

    private fun file(plan: PermissionPlan) = folder(plan.project).resolve(plan.name + ".xml")

    /** The plans of [project], by file name. */
    fun load(project: Project): List<PermissionPlan> {
        val folder = folder(project)
        if (!Files.isDirectory(folder)) return emptyList()
        // Only .xml files are read, in sorted path order, which becomes the order of the returned
        // list; use closes the directory stream.
        val files = Files.list(folder).use { files -> files.filter { it.toString().endsWith(".xml") }.sorted().toList() }
        return files.map { read(PermissionPlan(project, it.fileName.toString().removeSuffix(".xml")), it) }
    }

    private fun read(plan: PermissionPlan, file: Path): PermissionPlan {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement
        for (e in root.elements("principal")) {
            // An unknown kind here, or an unknown object type below, makes valueOf throw, so one
            // bad entry fails the whole load.
            val principal = plan.createPrincipal(e.getAttribute("name"), PrincipalKind.valueOf(e.getAttribute("kind")))
            // DOM reads a missing attribute as an empty string, so a null database left out by
            // save comes back as "".
            principal.database = e.getAttribute("database")
            principal.options = e.getAttribute("options")
            for (m in e.elements("memberOf")) principal.createMemberOf(m.getAttribute("name"), m.getAttribute("database"))
            for (g in e.elements("grant")) {
                val grant = principal.getOrCreateGrant(ObjectType.valueOf(g.getAttribute("type")), g.getAttribute("object"))
                // This reverses the join in save: "SELECT,INSERT" gives two privileges, and an
                // empty attribute gives none.
                grant.privileges = g.getAttribute("privileges").split(",").filter { it.isNotEmpty() }
                grant.grantOption = g.getAttribute("grantOption") == "true"
            }
        }
        return plan
    }

    fun save(plan: PermissionPlan) {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = doc.appendChild(doc.createElement("plan")) as Element
        for (p in plan.principals) {
            val e = root.child("principal", "name" to p.name, "kind" to p.kind.name, "database" to p.database, "options" to p.options)
            for (m in p.memberOf) e.child("memberOf", "name" to m.name, "database" to m.database)
            for (g in p.grants) {
                e.child("grant", "type" to g.objectType.name, "object" to g.objectName,
                    "privileges" to g.privileges.joinToString(","), "grantOption" to g.grantOption.toString())
            }
        }
        // Creates the project folder on the first save; the transform then overwrites any earlier
        // file of the plan.
        Files.createDirectories(folder(plan.project))
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
            .transform(DOMSource(doc), StreamResult(file(plan).toFile()))
    }

    /** Renames the file of [plan], then the plan. */
    fun rename(plan: PermissionPlan, newName: String) {
        // Files.move throws if a file with the new name already exists, and the plan's name is
        // then left unchanged.
        Files.move(file(plan), folder(plan.project).resolve("$newName.xml"))
        plan.name = newName
    }

    fun delete(plan: PermissionPlan) {
        // A plan that was never saved has no file, which is not an error here.
        Files.deleteIfExists(file(plan))
    }

    /**
     * Null values are skipped, so that attribute is left out of the file.
     */
    private fun Element.child(tag: String, vararg attributes: Pair<String, String?>): Element =
        (appendChild(ownerDocument.createElement(tag)) as Element).also { e ->
            attributes.forEach { (name, value) -> if (value != null) e.setAttribute(name, value) }
        }

    /**
     * getElementsByTagName matches descendants at any depth, in document order; save nests each
     * tag only one level below its parent.
     */
    private fun Element.elements(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
}
