package app

import androidx.compose.runtime.ProduceStateScope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * A value loaded once and kept for ttlMs; callers that ask while a load runs share it
 * (TaskCoroutine stage 0).
 */
class CachedLoader(private val ttlMs: Long, internal val load: suspend () -> Any?) {
    val mutex = Mutex()
    var pendingLoad: Deferred<Any?>? = null

    @Volatile
    private var value: Any? = null

    @Volatile
    private var loadedAt = 0L

    fun readIfFresh(now: Long): Any? = value?.takeIf { now - loadedAt < ttlMs }

    internal fun store(loaded: Any?, now: Long) {
        value = loaded
        loadedAt = now
    }

    suspend fun get(): Any? = coroutineScope { TaskCoroutine(0, this@CachedLoader).invoke(this) }
}

/** The load a CachedLoader's callers share; its result is kept with the time it arrived. */
class LoadTask(
    private val loader: CachedLoader,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val loaded = loader.load()
        loader.store(loaded, System.currentTimeMillis())
        return loaded
    }
}

/** Collects the flow into the produced state, in context when one is given (TaskCoroutine stage 6). */
class StateCollectTask(
    private val context: CoroutineContext,
    private val flow: Flow<*>,
    private val producer: ProduceStateScope<Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (context == EmptyCoroutineContext) {
            flow.collect { producer.value = it }
        } else {
            withContext(context) { flow.collect { producer.value = it } }
        }
    }
}
