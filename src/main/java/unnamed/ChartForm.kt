/*
 * Edits one chart node through a title field, the source picker from NodeForm, and one
 * DashboardSlot per slot of the chart's type. A live preview is redrawn from the source's rows.
 * Every change goes through the caller's updateChart, and slot edits pass drawPreview into it, so
 * the preview follows each change. Title edits apply on Enter or through applyTyped, and both they
 * and source picks then call onListening. show must run to load the node's current values into the
 * fields.
 */
package unnamed

import javafx.scene.chart.AreaChart
import javafx.scene.chart.BarChart
import javafx.scene.chart.CategoryAxis
import javafx.scene.chart.LineChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.PieChart
import javafx.scene.chart.ScatterChart
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.control.TextInputDialog
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

/** The form of a chart: its title, its source, one slot per slot of its type and a preview of its rows. */
class ChartForm(
    private val chart: ChartNode,
    sources: SourceStore,
    palette: NodePalette,
    placeWidget: (ViewType) -> Unit,
    private val rowsOf: () -> List<Any?>,
    private val updateChart: ((ChartNode) -> Unit) -> Unit,
    private val evaluateSource: (DataSource) -> ResultState,
    private val onListening: () -> Unit,
) : NodeForm(chart, sources) {
    private val bundle = MessageBundle(ChartForm::class, this)
    private val titleField = bundle.textField("chartTitle")
    /**
     * One slot editor per slot definition, in the type's order. chart.slots holds a list for every
     * key of the type, so getValue finds one. A chip's colour is taken from COLORS by its index,
     * wrapping after the eighth: index 9 gets the second colour.
     */
    private val slots = chart.type.slots.map { definition ->
        DashboardSlot(
            definition, bundle, chart.slots.getValue(definition.key), ::candidates, { it in candidates() },
            { Color.web(COLORS[it % COLORS.size]) }, ::editItem
        ) { updateChart { drawPreview() } }
    }
    private val preview = StackPane().also { it.id = "chartPreview" }
    override val content = VBox(6.0, titleField, bundle.label("source"), sourceBox).also { box ->
        slots.forEach { box.children += listOf(Label(bundle.text("slot.${it.definition.key.id}.text")), it) }
        box.children += preview
    }

    init {
        titleField.setOnAction {
            applyTyped()
            onListening()
        }
    }

    /**
     * A null source clears the chart's own source, so it reads its pane's again.
     */
    override fun sourcePicked(source: DataSource?) {
        updateChart { it.dataSource = source }
        onListening()
    }

    override fun show() {
        super.show()
        titleField.text = chart.title
        slots.forEach { it.refresh() }
        drawPreview()
    }

    override fun applyTyped() {
        // A blank or empty title becomes null, which shows the node's name. The update is skipped
        // when the result equals the stored title, so Enter on an unchanged title changes nothing.
        val title = titleField.text?.ifBlank { null }
        if (title != chart.title) updateChart { it.title = title }
    }

    override fun revert() {
        titleField.text = chart.title
    }

    /** The columns of the chart's source. */
    private fun candidates() = chart.source()?.columnNames.orEmpty()

    /** Asks for the alias of an item; null when cancelled. */
    private fun editItem(index: Int, item: DataSourceMeta): DataSourceMeta? =
        TextInputDialog(item.alias ?: item.name).also { it.headerText = bundle.text("aliasOf.text", item.name) }
            .showAndWait().map { item.copy(alias = it) }.orElse(null)

    private fun drawPreview() {
        // Only an ErrorResult matters here, because the rows themselves come from rowsOf. With no
        // source up the pane chain, error stays null and an empty chart is drawn.
        val error = chart.source()?.let(evaluateSource) as? ErrorResult
        val rows = rowsOf()
        // With no category item the column is null and cell matches nothing, so every label reads
        // "null".
        val category = chart.slots[SlotKey.CATEGORY]?.firstOrNull()?.name
        val values = chart.slots[SlotKey.VALUES].orEmpty()
        val view = when {
            error != null -> Label(error.error.message)
            // A pie uses only the first value item, with one slice per row.
            chart.type == ChartType.PIE -> PieChart().also { pie ->
                values.firstOrNull()?.let { v -> rows.forEach { pie.data += PieChart.Data("${cell(it, category)}", number(it, v.name).toDouble()) } }
            }
            else -> when (chart.type) {
                ChartType.BAR -> BarChart(CategoryAxis(), NumberAxis())
                ChartType.LINE -> LineChart(CategoryAxis(), NumberAxis())
                ChartType.AREA -> AreaChart(CategoryAxis(), NumberAxis())
                else -> ScatterChart<String, Number>(CategoryAxis(), NumberAxis())
            }.also { xy ->
                xy.animated = false
                // One series per value item, named by its alias or else its column, with one point
                // per row.
                values.forEach { v ->
                    xy.data += XYChart.Series<String, Number>().also { series ->
                        series.name = v.alias ?: v.name
                        rows.forEach { series.data += XYChart.Data("${cell(it, category)}", number(it, v.name)) }
                    }
                }
            }
        }
        // Replaces the previous preview, so only one view is ever shown.
        preview.children.setAll(view)
    }

    /** The value of a row's column, its label compared ignoring case. */
    private fun cell(row: Any?, column: String?) = (row as Map<*, *>).entries.find { it.key.toString().equals(column, true) }?.value

    /**
     * Missing or non-numeric cells count as 0, so every row still gets a point or slice.
     */
    private fun number(row: Any?, column: String?) = cell(row, column) as? Number ?: 0

    private companion object {
        /** The default colours of the chart series, so a chip's dot matches its series. */
        val COLORS = listOf("#f3622d", "#fba71b", "#57b757", "#41a9c9", "#4258c9", "#9a42c8", "#c84164", "#888888")
    }
}
