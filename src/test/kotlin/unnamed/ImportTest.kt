/*
 * Checks how ImportTask turns a live JDBC source into a Project's schemas, tables, columns,
 * indexes and foreign keys. The sources are H2 in-memory databases and a folder of CSV files, read
 * through the Dataverse, PostgreSQL and DBF importers. The import helper runs the task on the test
 * thread and then waits for its result, so every check runs after the project is filled. Further
 * cases cover a connection that reports no catalogs, Dataverse queries that all fail, a refused
 * login, and how DBF type names are split.
 */
package unnamed

import com.wisecoders.dbschema.dbms.DbmsTypes
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.ForeignKeyAction
import com.wisecoders.dbschema.schema.IndexType
import com.wisecoders.dbschema.schema.Project
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportTest {
    /**
     * Unless given, the project is a fresh "p" with the requested dbId, and the connector logs in
     * as sa. The same project object is filled and returned, so a caller can pass one that already
     * holds schemas.
     */
    private fun import(dbId: String, url: String, project: Project = Project("p", dbId), password: String = "",
                       connector: Connector = Connector(dbId, url, "sa", password)): Project {
        fx {} // the task reports its progress through the JavaFX thread
        // run() executes the import right here. get() then hands back its outcome, and a failed
        // import surfaces as ExecutionException, which the login test relies on.
        ImportTask(connector, project).also { it.run() }.get()
        return project
    }

    @Test
    fun importsTheDataverseSample() {
        // H2 runs the INIT script on each new connection. An in-memory database without
        // DB_CLOSE_DELAY lasts only while a connection is open, so every import gets the sample
        // freshly built.
        val project = import("Dataverse", "jdbc:h2:mem:dataverse;INIT=RUNSCRIPT FROM 'stubs/dataverse/sample.sql'")
        // H2 upper-cases unquoted identifiers, which is why every name arrives in capitals.
        assertEquals(listOf("PUBLIC"), project.schemas.map { it.name })
        val schema = project.schemas.single()
        assertEquals(listOf("ACCOUNT", "CONTACT", "OPPORTUNITY"), schema.tables.map { it.name })
        val contact = schema.getTable("CONTACT")!!
        val fullName = contact.columns.getByName("FULLNAME")!!
        assertEquals("CHARACTER VARYING", fullName.type.name)
        assertTrue(fullName.isMandatory())
        assertFalse(contact.columns.getByName("PARENTACCOUNTID")!!.isMandatory())
        assertEquals(
            listOf("ACCOUNT_NUMBER_UK UNIQUE_KEY [ACCOUNTNUMBER]", "ACCOUNT_PK PRIMARY_KEY [ACCOUNTID]"),
            schema.getTable("ACCOUNT")!!.indexes.map { "${it.name} ${it.type} ${it.columns}" }
        )
        val fks = schema.tables.flatMap { it.foreignKeys }
            .map { "${it.name} ${it.columns}->${it.refTable}${it.refColumns} ${it.deleteAction} ${it.updateAction}" }
        // Each entry gives the delete action first and then the update action. CONTACT's key sets
        // null on delete and cascades on update.
        assertEquals(
            listOf(
                "CONTACT_ACCOUNT_FK [PARENTACCOUNTID]->ACCOUNT[ACCOUNTID] setNull cascade",
                "OPPORTUNITY_ACCOUNT_FK [ACCOUNTID]->ACCOUNT[ACCOUNTID] cascade noAction"
            ), fks
        )
    }

    @Test
    fun importReplacesTheSchemaTheProjectFindsAndKeepsTheKeyOrder() {
        // DB_CLOSE_DELAY=-1 keeps this named database alive, so the import's own connection sees
        // the tables created here.
        DriverManager.getConnection("jdbc:h2:mem:bins;DB_CLOSE_DELAY=-1", "sa", "").use {
            it.createStatement().execute("CREATE TABLE BINS(WAREHOUSE_CODE VARCHAR(9), BIN_NO INT, PRIMARY KEY(WAREHOUSE_CODE, BIN_NO));" +
                "CREATE TABLE STOCK(WH VARCHAR(9), BIN INT, FOREIGN KEY(WH, BIN) REFERENCES BINS(WAREHOUSE_CODE, BIN_NO))")
            // The project starts with a "public" schema holding a table OLD. single() below then
            // proves the import replaced it with PUBLIC rather than adding a second schema.
            val project = Project("p", "PostgreSQL").also { p -> p.createSchema("public").getOrCreateTable("OLD") }
            val schema = import("PostgreSQL", "jdbc:h2:mem:bins", project).schemas.single()
            assertEquals("PUBLIC", schema.name)
            // Key columns must keep their declared order. Sorting alphabetically would give
            // [BIN_NO, WAREHOUSE_CODE], and likewise [BIN, WH] for the foreign key below.
            assertEquals("[WAREHOUSE_CODE, BIN_NO]", schema.getTable("BINS")!!.indexes.first { it.type == IndexType.PRIMARY_KEY }.columns.toString())
            assertEquals("[WH, BIN]->BINS[WAREHOUSE_CODE, BIN_NO]",
                schema.getTable("STOCK")!!.foreignKeys.single().let { fk -> "${fk.columns}->${fk.refTable}${fk.refColumns}" })
        }
        // The Dataverse importer finds its tables in the new schema too.
        val dataverse = import("Dataverse", "jdbc:h2:mem:dataverse;INIT=RUNSCRIPT FROM 'stubs/dataverse/sample.sql'",
            Project("p", "Dataverse").also { it.createSchema("public") })
        // Two foreign keys, the same count as in the first test, even though the project already
        // held a "public" schema.
        assertEquals(2, dataverse.schemas.single().tables.sumOf { it.foreignKeys.size })
    }

    @Test
    fun dataverseForeignKeysWithoutCatalogsArrive() {
        DriverManager.getConnection("jdbc:h2:mem:nocatalog;INIT=RUNSCRIPT FROM 'stubs/dataverse/sample.sql'", "sa", "").use { h2 ->
            // An endpoint that gives no catalog: the Dataverse queries see NULL in the catalog columns.
            val noCatalogs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Connection::class.java)) { _, method, args ->
                if (method.name == "prepareStatement") args[0] = (args[0] as String).replace(Regex("[fp]\\.TABLE_CATALOG"), "NULL")
                // args is null for methods without parameters, hence orEmpty.
                method.invoke(h2, *args.orEmpty())
            }
            val connector = Connector("Dataverse", "jdbc:h2:mem:nocatalog", "sa", "")
            // Puts the proxy into the connector's private connection field. The test relies on the
            // import using this preset connection instead of opening its own.
            Connector::class.java.getDeclaredField("connection").apply { isAccessible = true }.set(connector, noCatalogs)
            val schema = import("Dataverse", connector.url, connector = connector).schemas.single()
            assertEquals(listOf("CONTACT_ACCOUNT_FK", "OPPORTUNITY_ACCOUNT_FK"), schema.tables.flatMap { it.foreignKeys }.map { it.name })
        }
    }

    @Test
    fun failingDataverseQueriesFallBackToTheBaseImport() {
        // The CSV driver has no INFORMATION_SCHEMA views, so every Dataverse query fails.
        val dir = Files.createTempDirectory("csv")
        // csvjdbc exposes each .csv file in the folder as a table named after the file. The header
        // row gives the columns, typed String.
        Files.writeString(dir.resolve("items.csv"), "ID,NAME\n1,pen\n")
        val table = import("Dataverse", "jdbc:relique:csv:$dir").schemas.single().tables.single()
        assertEquals("items", table.name)
        assertEquals(listOf("ID String", "NAME String"), table.columns.map { "${it.name} ${it.type}" })
    }

    @Test
    fun aRefusedLoginFailsTheImportAndLeavesTheProject() {
        // This connection creates the database with password "secret" and keeps it open, so the
        // import's login with "wrong" reaches the same database and is refused.
        DriverManager.getConnection("jdbc:h2:mem:login;DB_CLOSE_DELAY=-1", "sa", "secret").use {
            val project = Project("p", "Dataverse")
            val error = assertThrows(ExecutionException::class.java) { import("Dataverse", "jdbc:h2:mem:login", project, "wrong") }
            assertTrue(error.cause!!.message!!.contains("Wrong user name or password"), error.cause!!.message)
            // A failed import must leave the project untouched, with no half-built schema.
            assertTrue(project.schemas.isEmpty())
        }
    }

    @Test
    fun dbfTypesLoseTheAutoIncrementMarker() {
        val importer = BaseImporter.forDbId("DBF")
        val table = Project("p", "DBF").createSchema("s").getOrCreateTable("t")
        // Creates a column whose data type is the raw type text, then lets the DBF importer
        // rewrite its type and identity from that text.
        fun imported(typeName: String): Column = table.createColumn("c", DbmsTypes.forDbId("DBF").getOrCreateDataType(typeName))
            .also { importer.setImportedColumnType(false, it, typeName, 0, 0, null) }
        // A type name followed by the marker is split: INTEGER stays as the type and
        // auto_increment becomes the identity.
        val id = imported("INTEGER auto_increment")
        assertEquals("INTEGER", id.type.name)
        assertEquals("auto_increment", id.identity)
        // With nothing before the marker, the text is kept whole as the type and no identity is
        // set.
        val marker = imported(" AUTO_INCREMENT")
        assertEquals(" AUTO_INCREMENT", marker.type.name)
        assertNull(marker.identity)
    }
}
