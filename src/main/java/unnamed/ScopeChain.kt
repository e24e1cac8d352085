package unnamed

/** The scopes above one source, innermost first. */
object ScopeChain {
    fun collectChain(scope: DataSource): List<DataSource> = chainOf(scope)

    /**
     * The scope itself is excluded; the chain ends at the first null parent.
     */
    private fun chainOf(scope: DataSource): List<DataSource> = generateSequence(scope.parent()) { parentScope(it) }.toList()

    private fun parentScope(scope: DataSource) = scope.parent()
}
