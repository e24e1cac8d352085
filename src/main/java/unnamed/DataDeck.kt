/*
 * Opens a main window on a new project, or loads the project file given as the first argument on a
 * daemon thread, with no window passed to FileLoadTask. The licence listener is registered before
 * the licence state is settled.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.io.File
import javafx.application.Application
import javafx.stage.Stage

/** The application: settles the licence state, then opens the main window. */
class DataDeck : Application() {
    override fun start(primaryStage: Stage) {
        LicensedScene.registerLicenseListener()
        LicenseService.settle()
        val file = parameters.unnamed.firstOrNull()
        if (file != null) {
            Thread(FileLoadTask(null, File(file))).apply { isDaemon = true }.start()
        } else {
            DiagramEditor(Project("project", "PostgreSQL")).show()
        }
    }
}

/** Starts the program: `[--puppet NAME] [project file]`. */
fun main(args: Array<String>) {
    val rest = args.toMutableList()
    val puppet = rest.indexOf("--puppet")
    // A --puppet with no name after it stays in the arguments passed to JavaFX.
    if (puppet >= 0 && puppet + 1 < rest.size) {
        PuppetSupport.attach(rest[puppet + 1])
        rest.subList(puppet, puppet + 2).clear()
    }
    Application.launch(DataDeck::class.java, *rest.toTypedArray())
}
