/*
 * Tests the dashboard result cache and scope name lookup. The cache's loader never finishes by
 * itself; it only records each completion callback in done, so each test decides when and how
 * every pending request completes. The cleanup counter shows which of invalidate, evict and clear
 * run cleanup. The first test instead runs a real chart query against an in-memory H2 database.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DashboardDataTest {
    private val parent = DataSource("p", "")
    /**
     * child has parent as its parent scope, and other is unrelated to both.
     */
    private val child = DataSource("c", "", parent = parent)
    private val other = DataSource("o", "")
    /** The completions the listener was handed, in call order. */
    private val done = mutableListOf<(ResultState) -> Unit>()
    private val cache = ResultCache { _, complete -> done += complete; {} }
    private var cleaned = 0
    /**
     * Every ask passes the same arguments apart from the scope, so repeated asks for one scope
     * meet the same entry.
     */
    private fun ask(scope: DataSource, onResult: (ResultState) -> Unit = {}) = cache.getOrCreate(scope, Context(Request("r"), null), 0, onResult)
    private fun rows(vararg rows: Any?) = ValueResult(Value(rows.toList()))

    init {
        cache.addCleanup { cleaned++ }
    }

    @Test
    fun chartRowsComeFromSourceOnce() {
        val url = "jdbc:h2:mem:dashdata;DB_CLOSE_DELAY=-1"
        val db = DriverManager.getConnection(url)
        // H2 runs both statements in the string. DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive, so the editor's connector sees the same data.
        db.createStatement().execute("CREATE TABLE t(a INT); INSERT INTO t VALUES (1)")
        val model = fx { DiagramEditor(Project("p", "PostgreSQL")).also { it.connector = Connector("PostgreSQL", url, null, null) }.dashboard }
        val chart = fx { ChartNode(model, model.root, "c", ChartType.BAR).also { it.dataSource = DataSource("t", "SELECT a FROM t") } }
        // Polls until the background query has delivered the chart's first rows.
        while (fx { model.chartRows(chart) }.isEmpty()) Thread.sleep(20)
        db.createStatement().execute("INSERT INTO t VALUES (2)")
        // The same request joins the cached entry: the new row is not read.
        assertEquals(listOf(mapOf("A" to 1)), fx { model.chartRows(chart) })
    }

    @Test
    fun secondAskJoinsAndGetsTheValue() {
        var got: ResultState? = null
        val first = ask(child)
        // The second ask returns the same entry and starts no second load, so only one completion
        // is recorded.
        assertSame(first, ask(child) { got = it })
        assertEquals(1, done.size)
        // A single completion reaches the joined callback and stores the rows for child.
        done[0](rows(1))
        assertTrue(got is ValueResult)
        assertEquals(listOf(1), cache.resultsFor(child))
    }

    @Test
    fun lateValueOfDroppedEntryStoresNoRows() {
        ask(child)
        // Invalidating before completion drops the entry, and the completion that arrives later
        // must not bring it back.
        cache.invalidate(child)
        done[0](rows(1))
        assertNull(cache.resultsFor(child))
    }

    @Test
    fun invalidateDropsOnlyWithinScopeAndCleansUpForLiveOnes() {
        ask(parent); ask(child); ask(other)
        // Only other has a value, while parent and child stay pending.
        done[2](rows(1))
        cache.invalidate(other)
        // Invalidating a finished entry runs no cleanup. Invalidating the pending child runs it
        // once and leaves only the parent's entry.
        assertEquals(0, cleaned)
        assertNull(cache.resultsFor(other))
        cache.invalidate(child)
        assertEquals(1, cleaned)
        assertEquals(setOf(parent), cache.entries.keys.map { it.scope() }.toSet())
    }

    @Test
    fun evictKeepsActiveEntriesUnlessForced() {
        ask(child); ask(parent)
        done[1](rows(1))
        // Evicting parent also covers its child. Without force, it drops the finished parent entry
        // and keeps the pending child. A scope with no entries returns false. Forced eviction
        // drops the child as well and runs cleanup once.
        assertTrue(cache.evict(parent, false))
        assertEquals(listOf(child), cache.entries.keys.map { it.scope() })
        assertEquals(0, cleaned)
        assertFalse(cache.evict(other, true))
        assertTrue(cache.evict(parent, true))
        assertEquals(1, cleaned)
    }

    @Test
    fun clearDropsAll() {
        ask(child); ask(other)
        // clear empties the cache, and cleanup runs once, for the entry that was still pending.
        done[1](rows(1))
        cache.clear()
        assertTrue(cache.entries.isEmpty())
        assertNull(cache.resultsFor(other))
        assertEquals(1, cleaned)
    }

    @Test
    fun scopeLookup() {
        // The lookup's own columns match regardless of case. Names from the table source are found
        // only when the second argument is true.
        val lookup = ScopeLookup(listOf(Column("Total")), parent) { TableSource(Table2(listOf(Column("id")))) }
        assertTrue(lookup.resolve("TOTAL", false) is Found)
        assertNull(lookup.resolve("id", false))
        assertTrue(lookup.resolve("id", true) is Found)
        assertNull(lookup.resolve("x", true))
        // With no columns, no parent and a query source, resolving any name throws
        // IllegalStateException.
        assertThrows<IllegalStateException> { ScopeLookup(emptyList(), null) { QuerySource }.resolve("x", true) }
        // A nested source reads a name off its parent's rows.
        val read = RowBuilder.buildScopeRows(child) { QuerySource }.lookups.single().resolve("x", true)
        // The read goes through a row reader bound to the parent scope itself.
        assertSame(parent, ((read as LookupWrapper).reader as RowReader).scope)
    }
}
