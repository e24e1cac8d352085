/*
 * Project helpers exposed as static methods to Java: an atomic counter for new keys, and checks of
 * the project's dbms id.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Project
import java.util.concurrent.atomic.AtomicInteger

object DbTypeChecks {
    private val lastKey = AtomicInteger(1)

    /** A new project key; new projects start at "1", so the generated ones start at "2". */
    @JvmStatic
    fun generateKey(): String = lastKey.incrementAndGet().toString()

    @JvmStatic
    fun isLogical(project: Project) = project.dbId == "Logical"

    @JvmStatic
    fun isDocumentDatabase(project: Project) = Dbms.forDbId(project.dbId).isDocument
}
