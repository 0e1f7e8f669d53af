package app

import androidx.datastore.core.DataStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose as awaitChannelClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** The coroutine scope a suspend body runs in. */
typealias TaskScope = CoroutineScope

/** Scope helpers (kotlinx.coroutines). */
object ScopeSupport {
    fun isActive(scope: CoroutineScope): Boolean = scope.isActive

    /** Runs the block in a child scope that returns once all its children finished. */
    @Suppress("UNCHECKED_CAST")
    suspend fun runScoped(block: suspend (CoroutineScope) -> Any?): Any? = coroutineScope { block(this) }
}

object DelaySupport {
    suspend fun delayFor(millis: Long) = delay(millis)
}

/** The dispatchers the bodies switch to. */
object DispatcherSet {
    val io: CoroutineDispatcher get() = Dispatchers.IO
    val default: CoroutineDispatcher get() = Dispatchers.Default
}

object CoreSupport {
    /** Runs a suspend body (a Kotlin one or a merged Java one) with this scope on context. */
    @Suppress("UNCHECKED_CAST")
    suspend fun runOn(context: CoroutineContext, block: Any): Any? =
        withContext(context) { (block as suspend (CoroutineScope) -> Any?).invoke(this) }
}

object JobSupport {
    fun jobOf(context: CoroutineContext): Job? = context[Job]
}

/** String helpers (kotlin.text). */
object StringSupport {
    fun take(count: Int, text: String): String = text.take(count)

    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)

    /** indexOf with startIndex and ignoreCase; the mask of the default arguments is not used. */
    fun indexOf(text: CharSequence, other: String, startIndex: Int, ignoreCase: Boolean, @Suppress("UNUSED_PARAMETER") mask: Int): Int =
        text.indexOf(other, startIndex, ignoreCase)

    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}

/** A when over a sealed result met a value of no known branch (kotlin.NoWhenBranchMatchedException). */
class NoBranchMatched(@Suppress("UNUSED_PARAMETER") kind: Int) : RuntimeException()

/** Suspends until the producer's channel closes, then runs the listener block (kotlinx.coroutines awaitClose). */
suspend fun ProducerScope<Any?>.awaitClose(block: ListenerBlock) = awaitChannelClose(block)

/** Replaces the stored value with transform's result, atomically (DataStore.updateData). */
suspend fun <T> DataStore<T>.edit(transform: suspend (T) -> T): T = updateData(transform)
