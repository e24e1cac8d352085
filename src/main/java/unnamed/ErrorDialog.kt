/*
 * Sets a region's preferred size with one static call that Java can use.
 */
package unnamed

import javafx.scene.layout.Region

object ErrorDialog {
    /** Sets the preferred size of [region]. */
    @JvmStatic
    fun prefSize(region: Region, width: Double, height: Double) = region.setPrefSize(width, height)
}
