/*
 * BAR, LINE, AREA and SCATTER share CATEGORY_AND_VALUES; PIE has a category slot and a values
 * slot, each of arity ONE.
 */
package unnamed

/** The kinds of chart; each names its slots. */
enum class ChartType(val slots: List<SlotDefinition>) {
    BAR(SlotDefinition.CATEGORY_AND_VALUES),
    LINE(SlotDefinition.CATEGORY_AND_VALUES),
    AREA(SlotDefinition.CATEGORY_AND_VALUES),
    PIE(listOf(SlotDefinition(SlotKey.CATEGORY, SlotArity.ONE), SlotDefinition(SlotKey.VALUES, SlotArity.ONE))),
    SCATTER(SlotDefinition.CATEGORY_AND_VALUES);

    fun icon() = Glyph()
}
