/*
 * Records the named puppet session in CurrentSessionHolder and marks puppet mode active.
 */
package unnamed

/** Puppet sessions: the start's `--puppet NAME` attaches one, which then names the window titles. */
object PuppetSupport {
    @Volatile
    private var active = false

    fun isActive() = active

    fun attach(sessionName: String) {
        CurrentSessionHolder.session = PuppetSession(sessionName)
        // Set after the session, so a thread that sees active as true also sees the session.
        active = true
    }
}

class PuppetSession(private val name: String) {
    fun sessionName() = name
}

object CurrentSessionHolder {
    @Volatile
    internal var session: PuppetSession? = null

    fun current(): PuppetSession? = session
}
