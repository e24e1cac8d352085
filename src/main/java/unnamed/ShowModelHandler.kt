package unnamed

/** Calls showModel on the editor. */
internal class ShowModelHandler(private val editor: NodeEditor) : () -> Unit {

    /**
     * Lets the handler serve as a no-argument callback.
     */
    override fun invoke() = runShowModel()

    fun runShowModel() = editor.showModel()
}
