/*
 * Row source holding an expression, which ScopeLookup reads through a ValueReader.
 */
package unnamed

class ExpressionSource(val expression: Expression) : RowSource
