// Library code names: thin classes under short names that hand on to the Kotlin standard
// library and kotlinx.coroutines, with only the members the app calls.
@file:OptIn(ExperimentalForInheritanceCoroutinesApi::class, InternalCoroutinesApi::class)

package app

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The unit value as Java sees it in the merged coroutine bodies. */
class w13 private constructor() {
    override fun toString(): String = "kotlin.Unit"

    companion object {
        @JvmField
        val o = w13()
    }
}

/** Function types (kotlin.jvm.functions). */
interface kp0 : Function0<Any?>
interface lp0 : Function1<Any?, Any?>
interface pp0 : Function2<Any?, Any?, Any?>

/** Lambda base class (kotlin.jvm.internal.Lambda). */
abstract class y11(arity: Int) : kotlin.jvm.internal.Lambda<Any?>(arity)

/** Coroutine context (kotlin.coroutines.CoroutineContext). */
interface tz : CoroutineContext

/** Coroutine scope (kotlinx.coroutines.CoroutineScope) whose context Java reads as tz. */
interface a00 : CoroutineScope {
    override val coroutineContext: tz
}

/** Wraps a real context under the tz name. */
class ContextRef(val context: CoroutineContext) : tz, CoroutineContext by context

/** Wraps a real scope under the a00 name, so Java coroutine bodies can take it as receiver. */
class ScopeRef(scope: CoroutineScope) : a00 {
    override val coroutineContext: tz = ContextRef(scope.coroutineContext)
}

/** Job (kotlinx.coroutines.Job). */
interface wy0 {
    val job: Job
}

/** JobSupport: G = invokeOnCompletion(onCancelling, invokeImmediately, handler). */
class gz0(override val job: Job) : wy0 {
    fun G(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): DisposableHandle =
        job.invokeOnCompletion(onCancelling, invokeImmediately, handler)
}

/** JobKt: L = the job of a context. */
object pd3 {
    @JvmStatic
    fun L(context: CoroutineContext): wy0 {
        val base = if (context is ContextRef) context.context else context
        return gz0(base[Job] ?: throw IllegalStateException("Current context doesn't contain Job in it: $context"))
    }
}

/** StringsKt: m0 isBlank, I0 trimEnd(char), d0 contains. */
object lr2 {
    @JvmStatic
    fun m0(text: CharSequence?): Boolean = text.isNullOrBlank()

    @JvmStatic
    fun I0(text: String, char: Char): String = text.trimEnd(char)

    @JvmStatic
    fun d0(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)
}

/** StringsKt: equals ignoring case. */
object sr2 {
    @JvmStatic
    fun ǀ(text: String?, other: String?): Boolean = text.equals(other, ignoreCase = true)
}

/** CollectionsKt: J = isNotEmpty. */
object xu {
    @JvmStatic
    fun J(collection: Collection<*>): Boolean = collection.isNotEmpty()
}

/** FlowKt: G = first value matching the predicate. */
object zg1 {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    suspend fun G(flow: Flow<*>, predicate: suspend (Any?) -> Boolean): Any? =
        (flow as Flow<Any?>).first { predicate(it) }
}

/** A sequence over an iterable (kotlin.sequences). */
class gr(private val source: Iterable<*>, val kind: Int) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = source.iterator()
}

/** SequencesKt: ɩ filterNot, c0 toMutableList. */
object sh2 {
    @JvmStatic
    fun ɩ(sequence: Sequence<Any?>, predicate: Function1<Any?, Any?>): Sequence<Any?> =
        sequence.filterNot { predicate.invoke(it) as Boolean }

    @JvmStatic
    fun c0(sequence: Sequence<Any?>): ArrayList<Any?> = sequence.toCollection(ArrayList())
}

/** Synchronized lazy value (kotlin.Lazy). */
class ht2(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

/** Intrinsics / CloseableKt / BuildersKt. */
object r01 {
    @JvmStatic
    fun f(first: Any?, second: Any?): Boolean = first == second

    /** Closes the resource after a failure, keeping the failure as the one thrown. */
    @JvmStatic
    fun k(resource: Closeable?, cause: Throwable?) {
        when {
            resource == null -> Unit
            cause == null -> resource.close()
            else -> try {
                resource.close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }

    /**
     * launch with defaults: mask bit 0 keeps the default context. The block runs with an a00
     * receiver wrapping the new coroutine's scope.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun z(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int): Job {
        val ctx = if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context
        val body = block as suspend (a00) -> Any?
        return scope.launch(ctx) { body(ScopeRef(this)) }
    }
}

/** MutableStateFlow. */
interface fm1 : MutableStateFlow<Any?>

/** The state holder type the view models expose. */
interface MutableStateHolder : fm1

/**
 * A MutableStateFlow cell. updateState(null, v) sets v; with a non-null expected value it sets
 * only when the current value equals it.
 */
open class StateCellImpl(initial: Any?) : MutableStateHolder, MutableStateFlow<Any?> by MutableStateFlow(initial) {
    fun updateState(expected: Any?, new: Any?): Boolean {
        if (expected == null) {
            value = new
            return true
        }
        return compareAndSet(expected, new)
    }

    fun assign(value: Any?) {
        this.value = value
    }
}

/** The state cell under the name the splash screen uses. */
open class BlockStateFlow(initial: Any?) : StateCellImpl(initial)

/** StateFlowImpl: e = updateState. */
open class jq2(initial: Any?) : BlockStateFlow(initial) {
    fun e(expected: Any?, new: Any?): Boolean = updateState(expected, new)
}
