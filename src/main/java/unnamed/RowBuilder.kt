/*
 * Builds keyed row groups whose entries are ScopeLookups with lazily mapped row sources: buildRows
 * makes one per element of a node, and buildScopeRows makes one per ancestor scope.
 */
package unnamed

/** Builds row groups: one lookup per element of a node, or one per scope above a source. */
object RowBuilder {

    fun buildRows(node: DashboardNode, map: (Element) -> RowSource): RowGroup {
        val direct = NodeSequences.elements(node).map { mapItem(map, it) }.toList()
        return RowGroup(node.key(), direct)
    }

    fun buildScopeRows(scope: DataSource, map: (DataSource) -> RowSource): RowGroup {
        // Starts at the parent, so the scope itself is left out, and stops when parent() gives
        // null; for example, scope→A→B yields [A, B].
        val rows = generateSequence(scope.parent()) { parentOf(it) }
            .map { mapScope(map, it) }
            .toList()
        return RowGroup(scope.key(), rows)
    }

    /**
     * The map function runs only when the lookup asks for its source.
     */
    private fun mapItem(map: (Element) -> RowSource, element: Element) = ScopeLookup(element.columns(), element.source()) { applyItemFunction(map, element) }
    private fun mapScope(map: (DataSource) -> RowSource, scope: DataSource) = ScopeLookup(emptyList(), scope) { applyScopeFunction(map, scope) }

    private fun parentOf(scope: DataSource) = scope.parent()

    private fun applyItemFunction(map: (Element) -> RowSource, element: Element) = map(element)

    private fun applyScopeFunction(map: (DataSource) -> RowSource, scope: DataSource) = map(scope)
}
