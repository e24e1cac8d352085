/*
 * Exposes DbTypeChecks.generateKey as a function reference object that takes no arguments.
 */
package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyGeneratorReference(owner: Any?) : Function0<Any?>, FunctionReferenceImpl(0, owner, DbTypeChecks::class.java, "generateKey", "generateKey()Ljava/lang/String;", 0) {
    /**
     * Each call passes straight to DbTypeChecks.generateKey and returns its string.
     */
    override fun invoke(): String {
        return DbTypeChecks.generateKey()
    }
}
