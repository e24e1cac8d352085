package unnamed

/** Calls showModel on the editor. */
internal class ShowModelAction(private val editor: NodeEditor) : () -> Unit {

    /**
     * Lets the action be passed wherever a no-argument callback is expected.
     */
    override fun invoke() = runShowModel()

    fun runShowModel() = editor.showModel()
}
