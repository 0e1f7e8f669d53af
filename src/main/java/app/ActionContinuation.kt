/*
 * Suspending callback that calls the host's perform(), ignoring the given scope.
 */
package app

import kotlinx.coroutines.CoroutineScope

class ActionContinuation(
    private val source: ActionHost,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        source.perform()
    }
}
