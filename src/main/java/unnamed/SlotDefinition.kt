/*
 * Describes chart slots by key, item count and drawing features; the preset pairs one category
 * with many coloured values.
 */
package unnamed

/** A slot of a chart: what it holds, how many items and what it draws. */
class SlotDefinition(val key: SlotKey, val arity: SlotArity, val features: Set<SlotFeature> = emptySet()) {
    companion object {
        val CATEGORY_AND_VALUES = listOf(
            SlotDefinition(SlotKey.CATEGORY, SlotArity.ONE),
            SlotDefinition(SlotKey.VALUES, SlotArity.MANY, setOf(SlotFeature.COLOR))
        )
    }
}

/**
 * The id is the lowercase constant name; for example, CATEGORY gives category.
 */
enum class SlotKey { CATEGORY, VALUES; val id = name.lowercase() }

enum class SlotArity { ONE, MANY }

/** COLOR: each item is drawn in its own colour. */
enum class SlotFeature { COLOR }
