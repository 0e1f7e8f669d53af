package app

import com.torbevio.cbplayer.core.cache.LiveFavoriteItem

// Callbacks and small state types the merged coroutine bodies of ViewModelSuspendLambda call.

/** Runs when a watched Boolean state reads true (stages 2 and 16). */
fun interface TriggerCallback {
    fun invoke()
}

/** Runs when a requested action may start (stages 18 and 23). */
fun interface StateCallback {
    fun invoke()
}

/** Receives a Boolean result, e.g. false when a screen asks to close (stage 22). */
fun interface BooleanCallback {
    fun invoke(value: Boolean)
}

/** Work run when a scope ends; its failures are swallowed (stage 19). */
fun interface CleanupTask {
    fun run()
}

/** Base of the view states; a request and whether its work already runs. */
abstract class BaseState {
    @JvmField
    var requested: Boolean = false

    @JvmField
    var inProgress: Boolean = false
}

/** A screen's request state (stage 18). */
class ViewState(requested: Boolean, inProgress: Boolean) : ViewStateBase() {
    init {
        this.requested = requested
        this.inProgress = inProgress
    }
}

/** Tasks that never count as the same body in the default stage's identity check. */
interface PermissionReEvaluationRunnable

interface AsyncHttpRequest

/**
 * Predicates and mappers sharing one class; kind 29: true for a live favourite with the captured
 * entry's stream id, so re-adding a channel drops its old copy.
 */
class SharedLambda(private val captured: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = when (kind) {
        29 -> (item as LiveFavoriteItem).streamId == (captured as LiveFavoriteEntry).streamId
        else -> throw IllegalArgumentException("Unknown kind $kind")
    }
}
