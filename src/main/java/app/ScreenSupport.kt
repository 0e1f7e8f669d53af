package app

import kotlinx.coroutines.CoroutineScope

/** Runs a merged coroutine body in this scope and returns what it produced. */
@Suppress("UNCHECKED_CAST")
suspend fun CoroutineScope.runLambda(block: ss2): Any? = (block as suspend (a00) -> Any?).invoke(ScopeRef(this))

/** The empty list the screens show when a load fails. */
class EmptyItems private constructor() {
    companion object {
        @JvmField
        val INSTANCE: List<Nothing> = emptyList()
    }
}
