/*
 * Extension helpers return their receiver so that layout calls chain. For example,
 * HBox().spacedRow().withChildren(a, spacer(), b) puts a gap between controls and pushes b to the
 * right edge. Every spacing and the default padding use the same gap.
 */
package unnamed

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/** The spacing between the controls of a row or column. */
private const val GAP = 6.0

fun <T : Node> T.withId(id: String): T = also { it.id = id }

/**
 * The class is added, so classes that are already set stay.
 */
fun <T : Node> T.withStyleClass(styleClass: String): T = also { it.styleClass.add(styleClass) }

/**
 * Children are appended after any the pane already has.
 */
fun <T : Pane> T.withChildren(vararg children: Node): T = also { it.children.addAll(children) }

fun <T : Region> T.padded(padding: Double = GAP): T = also { it.padding = Insets(padding) }

fun HBox.spacedRow(): HBox = also { it.spacing = GAP }

fun HBox.aligned(alignment: Pos): HBox = also { it.alignment = alignment }

fun VBox.spacedColumn(): VBox = also { it.spacing = GAP }

/** A column beside the main content, e.g. a list with its buttons. */
fun VBox.asSidePane(): VBox = spacedColumn().withStyleClass("side-pane")

/** Takes the free width of a row. */
fun spacer(): Node = Region().also { HBox.setHgrow(it, Priority.ALWAYS) }
