/*
 * Tests driver handling: downloading from a local HTTP server into a temporary home folder,
 * update-status rules, the file lock that serialises driver work, classification of download
 * errors, and the XML written for driver configs. The server answers from a mutable map, so a
 * later step can change what it returns.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.StringWriter
import java.net.InetSocketAddress
import com.wisecoders.dbschema.schema.Project
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javafx.scene.control.Label
import javafx.stage.Window
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DriversTest {
    @Test
    fun downloadInstallsTheDriverWithItsDescriptorAndAnUpdateWaitsForARestart() {
        // A one-entry zip of 100,000 zero bytes lets the size and progress be checked exactly.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("lib/pg.jar")); it.write(ByteArray(100_000)) }
        }.toByteArray()
        // MongoDb: no other test registers its driver, the first registration of the run.
        val files = mutableMapOf("/MongoDb/driver.zip" to zip,
            "/MongoDb/driver-descriptor.json" to """{"dbId": "MongoDb", "version": "42.7.4"}""".toByteArray())
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // Unknown paths get 404 with length -1, meaning no body, and known paths get 200 with
            // their exact length.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
        val home = Files.createTempDirectory("home")
        // These properties point installs at the temp home and downloads at the local server.
        System.setProperty("datadeck.home", home.toString())
        System.setProperty("datadeck.repository", "http://127.0.0.1:${server.address.port}/")
        val progress = mutableListOf<Pair<Long, Long>>()
        try {
            // The last callback records every (done, total) progress pair.
            DriverDownloader.downloadDriver("MongoDb", { false }, {}, { done, total -> progress += done to total })
            val dir = home.resolve("drivers/MongoDb")
            assertEquals(100_000L, Files.size(dir.resolve("lib/pg.jar")))
            // The archive must be gone once it has been extracted.
            assertFalse(Files.exists(dir.resolve("driver.zip")))
            assertEquals("42.7.4", DriverDescriptors.read(dir)?.version)
            // The last report shows the whole zip done out of its full size.
            assertEquals(zip.size.toLong() to zip.size.toLong(), progress.last())

            // The server now offers 42.7.5 for the same dbId.
            files["/MongoDb/driver-descriptor.json"] = """{"dbId": "MongoDb", "version": "42.7.5"}""".toByteArray()
            val p = VersionNumber::parse
            // Both the installed and after-restart versions are 42.7.4, the server offers 42.7.5,
            // and the update is not ignored.
            DriverUpdater.updateDriver(DriverVersions("MongoDb", p("42.7.4"), p("42.7.4"), p("42.7.5"), null, false))
            // The descriptor changes at once, yet the dialog must report that the update needs a
            // restart.
            assertEquals("42.7.5", DriverDescriptors.read(dir)?.version)
            fx { DriversDialog(DiagramEditor(Project("p", "MongoDb"))).show() }
            // Polls up to 100 times, 50 ms apart, for this dbId's status label and hides its
            // window once found.
            val status = (1..100).firstNotNullOf {
                Thread.sleep(50)
                fx { Window.getWindows().firstNotNullOfOrNull { it.scene.lookup("#statusMongoDb") as Label? }?.also { it.scene.window.hide() }?.text }
            }
            assertEquals("UPDATE_AFTER_RESTART", status)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun blockedDownloadsAreUserErrorsNamingTheVendor() {
        // A 404 whose body is an HTML block page from a proxy counts as a user error, and the
        // message names the vendor shown in the page.
        val page = RuntimeException(HttpResponseException(404, "\n<!DOCTYPE html><p>Blocked by Zscaler</p>"))
        assertEquals(ErrorCategory.USER, DownloadErrorClassifier.classify(page))
        assertTrue(DownloadErrorClassifier.buildProxyMessage("DBF", page)!!.contains("Zscaler stopped the request"))
        // A 407 is a user error, while a plain 404 and a local IO error are application errors.
        assertEquals(ErrorCategory.USER, DownloadErrorClassifier.classify(HttpResponseException(407, null)))
        assertEquals(ErrorCategory.APPLICATION, DownloadErrorClassifier.classify(HttpResponseException(404, "not found")))
        assertEquals(ErrorCategory.APPLICATION, DownloadErrorClassifier.classify(IOException("disk full")))
        // A failed install counts as a user error only when connections still use the driver.
        val inUse = { connections: List<String> -> DownloadErrorClassifier.classify(DriverInstallException(listOf("DBF"), null, connections)) }
        assertEquals(ErrorCategory.USER, inUse(listOf("db1")))
        assertEquals(ErrorCategory.APPLICATION, inUse(emptyList()))
    }

    private fun status(local: String, after: String, server: String?, ignore: Boolean = false): DriverUpdateStatus {
        val p = VersionNumber::parse
        val v = DriverVersions("PostgreSQL", p(local), p(after), server?.let(p), null, ignore)
        // Passes null unless installedProperty is true, and the second argument says whether the
        // server gave a version.
        return UpdateStatusResolver.resolveStatus(v.takeIf { it.installedProperty.value }, server != null)
    }

    @Test
    fun updateStatusOrder() {
        // A local version of 0 counts as not installed.
        assertEquals(DriverUpdateStatus.NOT_INSTALLED, status("0", "0", "1"))
        // A newer after-restart version wins even with no server answer.
        assertEquals(DriverUpdateStatus.UPDATE_AFTER_RESTART, status("1", "2", null))
        // With nothing pending and no server answer, the server is unreachable.
        assertEquals(DriverUpdateStatus.SERVER_UNREACHABLE, status("1", "1", null))
        // 1.10 is newer than 1.9 numerically, so an update is available unless it is ignored.
        assertEquals(DriverUpdateStatus.UPDATE_AVAILABLE, status("1.9", "1.9", "1.10"))
        assertEquals(DriverUpdateStatus.UP_TO_DATE, status("1.9", "1.9", "1.10", ignore = true))
        // 2.0 equals 2, so this is up to date.
        assertEquals(DriverUpdateStatus.UP_TO_DATE, status("2.0", "2", "2"))
    }

    @Test
    fun secondLockHolderWaits() {
        val path = Files.createTempDirectory("lock").resolve("drv")
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The first thread holds the lock until release is counted down.
        val first = thread { DriverFileLock.runExclusive(path) { held.countDown(); release.await() } }
        held.await()
        val waits = AtomicInteger()
        var ran = false
        val second = thread {
            // With a 10 ms timeout and no cancel, the second thread reports waiting once and runs
            // its block after the first thread lets go.
            DriverFileLock.runExclusiveWithTimeout(path, Duration.ofMillis(10), { false }, { waits.incrementAndGet() }) { ran = true }
        }
        val cancelled = AtomicInteger()
        // A zero timeout with cancel returning true gives up at once, returns false and never runs
        // the block.
        assertFalse(DriverFileLock.runExclusiveWithTimeout(path, Duration.ZERO, { true }, { cancelled.incrementAndGet() }) { ran = true })
        // After 100 ms the block has still not run, so the second thread is still waiting.
        Thread.sleep(100)
        assertFalse(ran)
        release.countDown()
        first.join()
        second.join()
        assertTrue(ran)
        assertEquals(1, waits.get())
        assertEquals(1, cancelled.get())
    }

    @Test
    fun driverXmlLeavesDefaultsOut() {
        // The plain preset sets only description and url, while the custom one sets every option
        // away from its default.
        val plain = PresetConfig("Standard", "jdbc:postgresql://<host>/<db>")
        val custom = PresetConfig("Custom", "jdbc:x", "ssl=<on>", mapOf(ParameterKind.PORT to "5432"), true,
            skipPortIfDefault = true, isLinuxCompatible = false, isAuthenticate = false, isPassword = false,
            isShareConnection = true, isEncodePassword = false, website = "b", userPromptText = "p")
        val drivers = listOf(DriverConfig("PostgreSQL", "pg", listOf("org.postgresql.Driver"), listOf(plain, custom), website = "a"),
            DriverConfig("Other", "o", listOf("O"), emptyList()))
        val out = StringWriter()
        DriverXmlWriter.write(listOf(DatabaseConfig("PostgreSQL", "Generic", drivers, false)), out)
        // Angle-bracket placeholders come out in braces, for example <host> as {host}, and the
        // PORT parameter is written as param2.
        assertEquals("""
            <?xml version="1.0" encoding="UTF-8" ?>
            <drivers version="1">
              <database name="PostgreSQL" inherited_dbms="Generic" authenticate_manual_url="false">
                <driver id="pg" class="org.postgresql.Driver" website="a">
                  <preset description="Standard" url="jdbc:postgresql://{host}/{db}"/>
                  <preset description="Custom" url="jdbc:x" params="ssl={on}" default="true" param2="5432" skip_port_if_default="true" linux_compatible="false" authenticate="false" password="false" share_connection="true" encode_password="false" website="b" user_prompt_text="p"/>
                </driver>
              </database>
            </drivers>
            """.trimIndent() + "\n", out.toString())
    }
}
