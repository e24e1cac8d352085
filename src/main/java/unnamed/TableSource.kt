/*
 * Row source holding a table, which ScopeLookup searches with find.
 */
package unnamed

class TableSource(val table: Table2) : RowSource
