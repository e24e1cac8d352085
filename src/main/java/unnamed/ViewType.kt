/*
 * Lists the kinds of view on offer. Each has a category, a label, an icon glyph and a factory that
 * builds a DashboardNode from an element, a NodeContext and a source collection. Chart entries use
 * ViewFactory.chartFunction bound to their ChartType and take that type's icon. The two container
 * entries call their own NodeKinds builders directly.
 */
package unnamed

enum class ViewType(
    val category: Category,
    val label: String,
    val icon: Glyph,
    val factory: (Element, NodeContext, Collection<*>) -> DashboardNode
) {
    BAR(Category.CHARTS, "bar", ChartType.BAR.icon(), ViewFactory.chartFunction(ChartType.BAR)),
    LINE(Category.CHARTS, "line", ChartType.LINE.icon(), ViewFactory.chartFunction(ChartType.LINE)),
    AREA(Category.CHARTS, "area", ChartType.AREA.icon(), ViewFactory.chartFunction(ChartType.AREA)),
    PIE(Category.CHARTS, "pie", ChartType.PIE.icon(), ViewFactory.chartFunction(ChartType.PIE)),
    SCATTER(Category.CHARTS, "scatter", ChartType.SCATTER.icon(), ViewFactory.chartFunction(ChartType.SCATTER)),
    /**
     * Container factory that hands the same three arguments unchanged to NodeKinds.createPane.
     */
    PANE(
        Category.CONTAINERS, "pane", Icons.paneGlyph(),
        { element: Element, factory: NodeContext, source: Collection<*> ->
            NodeKinds.createPane(element, factory, source)
        }),
    REPEAT_PER_ROW(
        Category.CONTAINERS, "repeatPerRow", Icons.repeatGlyph(),
        { element: Element, factory: NodeContext, source: Collection<*> ->
            NodeKinds.createRepeatPerRow(element, factory, source)
        });
}
