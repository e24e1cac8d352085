/*
 * Exercises the diagram editor from end to end. A project file is written to a temp path and
 * loaded twice on background threads, then the resulting windows are checked and hidden on the
 * JavaFX thread. Other tests cover how ProjectRegistry hands out keys, the formatting rules of
 * buildTitle, and whether each AiToolModel implementation equals an annotation the JVM creates
 * itself. All JavaFX work goes through fx, which blocks the test thread until the block has run.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Only carries the annotation, so the last test can read an instance built by the JVM.
 */
@AiToolModel
private class Annotated

class EditorTest {

    @Test
    fun mainWindowOpensOnProjectFile() {
        // The temp file name gets random digits, so the title check below uses the file's name
        // without its extension, not the project name inside the XML.
        val file = Files.createTempFile("shop", ".xml")
        Files.writeString(file, """<project name="shop" dbId="PostgreSQL"><schema name="public"><table name="orders">
            <column name="id" type="integer" mandatory="true"/></table></schema></project>""")
        fx {
            // License setup runs on the JavaFX thread before either load starts. The style-class
            // check below expects both inactive classes on the opened scene.
            LicensedScene.registerLicenseListener()
            LicenseService.settle()
        }
        // Re-queries the registry on every call, so it sees units as they finish loading and again
        // after their windows close.
        val opened = { DiagramEditor.projects.getUnits().filter { it.project().file == file } }
        // Two loads of the same file run at the same time. The checks below expect two separate
        // units with different project keys.
        repeat(2) { Thread(FileLoadTask(null, file.toFile())).start() }
        // Polls every 50 ms with no timeout, so the test hangs here if either load never
        // registers.
        while (opened().size < 2) Thread.sleep(50)
        val (first, second) = opened()
        fx {
            assertEquals("${file.toFile().nameWithoutExtension} (PostgreSQL)", first.getWindow().let { (it as javafx.stage.Stage).title })
            assertEquals("orders", first.project().schemas[0].tables[0].name)
            assertNotEquals(first.project().key, second.project().key)
            assertTrue(first.scene.root.styleClass.containsAll(listOf("pro-inactive", "architect-inactive")))
            opened().forEach { it.getWindow().hide() }
        }
        // Hiding a window is expected to remove its unit from the registry.
        assertTrue(opened().isEmpty())
    }

    @Test
    fun registryKeepsKeysDistinct() {
        val registry = ProjectRegistry { "9" }
        val a = Project("a", "PostgreSQL")
        registry.addProject(a)
        val b = Project("b", "PostgreSQL")
        registry.addProject(b)
        assertEquals("9", b.key)
        // A project that arrives already holding a key that is in use is refused.
        assertThrows<IllegalStateException> { registry.addProject(Project("c", "PostgreSQL").also { it.key = "9" }) }
        // Once its editor is removed, the editor's project holds no key any more.
        val editor = fx { DiagramEditor(a) }
        registry.addUnit(editor)
        registry.removeUnit(editor)
        val d = Project("d", "PostgreSQL")
        registry.addProject(d)
        assertEquals("1", d.key)
    }

    @Test
    fun titles() {
        // With the second flag set, the title comes from the path's file name without its
        // extension ("a"), or from the third argument when the path is null. The database goes in
        // brackets, and " *" is added when the last flag is set.
        assertEquals("a (PostgreSQL) *", buildTitle("s1", true, "x", Path.of("/tmp/a.xml"), "shop", "PostgreSQL", "7", true))
        assertEquals("x (PostgreSQL)", buildTitle(null, true, "x", null, "shop", "PostgreSQL", "7", false))
        // Without the second flag, the project name is left-padded to 60 characters ("shop" gets
        // 56 spaces), followed by " #7". A "[puppet s1] " prefix appears only when the first
        // argument is non-null.
        assertEquals("[puppet s1] " + "shop".padStart(60) + " #7 *", buildTitle("s1", false, "x", null, "shop", "PostgreSQL", "7", true))
        assertEquals("shop".padStart(60) + " #7", buildTitle(null, false, "x", null, "shop", "PostgreSQL", "7", false))
    }

    @Test
    fun aiToolModelLiteralsEqualJvmInstances() {
        val jvm = Annotated::class.java.getAnnotation(AiToolModel::class.java)
        for (literal in listOf(AiToolModelEmpty(), AiToolModelLiteral(), AiToolModelMarker(), AiToolModelProxy(),
                AiToolModelSentinel(), AiToolModelStub(), DefaultAiToolModel())) {
            assertEquals(jvm, literal)
            assertEquals(literal, jvm)
            assertEquals(jvm.hashCode(), literal.hashCode())
            // An annotation type with no members hashes to 0, because the annotation hash is a sum
            // over members. Every literal must match that.
            assertEquals(0, literal.hashCode())
        }
    }
}
