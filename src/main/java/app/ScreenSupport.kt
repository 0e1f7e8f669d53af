package app

import kotlinx.coroutines.CoroutineScope

/** Runs a merged coroutine body in this scope and returns what it produced. */
@Suppress("UNCHECKED_CAST")
suspend fun CoroutineScope.runLambda(block: ViewModelSuspendLambda): Any? = (block as suspend (CoroutineScope) -> Any?).invoke(this)

/** The empty list the screens show when a load fails. */
class EmptyItems private constructor() {
    companion object {
        @JvmField
        val INSTANCE: List<Nothing> = emptyList()
    }
}
