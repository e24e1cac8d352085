/*
 * Ties a data source to its BadgeRegistry model and the tab that shows it.
 */
package unnamed

import javafx.scene.control.Tab

class SourceTabEntry(val source: DataSource, val model: BadgeRegistry, val tab: Tab)
