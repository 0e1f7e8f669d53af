package app

import android.view.View
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshotFlow
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch

// Flow and scope pieces (kotlinx.coroutines, Compose runtime) that SuspendTask's bodies run on.

/** Values of a flow sent into a channel flow (SuspendTask kind 0). */
class ProducerSource(private val flow: Flow<Any?>) {
    suspend fun produceInto(producer: ProducerScope<Any?>) = flow.collect { producer.send(it) }
}

/** A flow that only produces while enabled (SuspendTask kind 1). */
class ToggledSource(val enabled: Boolean, val flow: Flow<Any?>) {}

/** Posts values to the producer attached to it while a collector listens (SuspendTask kinds 2 and 26). */
open class ChangeSource {
    @Volatile
    private var producer: ProducerScope<Any?>? = null

    fun attach(producer: ProducerScope<Any?>) {
        this.producer = producer
    }

    fun detach() {
        producer = null
    }

    fun post(value: Any?) {
        producer?.trySend(value)
    }
}

/** A change source attached when collection starts, detached when it ends. */
class UpdateSource : ChangeSource()

/** Detaches its source from the producer once the producer closes. */
class ListenerBlock(val source: ChangeSource, @Suppress("UNUSED_PARAMETER") completion: Any?, val kind: Int) : () -> Unit {
    override fun invoke() = source.detach()
}

object ProducerSupport {
    suspend fun produceFrom(producer: ProducerScope<Any?>, block: ListenerBlock) {
        block.source.attach(producer)
        producer.awaitClose(block)
    }
}

/** Forwards what a channel receives (SuspendTask kind 12). */
class QueueSource(val channel: ReceiveChannel<Any?>) {}

class QueueBlock(private val source: QueueSource, @Suppress("UNUSED_PARAMETER") kind: Int) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(producer: ProducerScope<Any?>) {
        for (item in source.channel) producer.send(item)
    }
}

object ProducerJoin {
    suspend fun collectInto(producer: ProducerScope<Any?>, block: QueueBlock) = block(producer)
}

/** Calls onChange with each new value read from snapshot state (SuspendTask kind 7). */
class ChangeObserver(private val read: () -> Any?, private val onChange: (Any?) -> Unit) {
    suspend fun observe(scope: CoroutineScope) = snapshotFlow(read).collect { onChange(it) }
}

/** Re-emits a flow to a collector (SuspendTask kind 8). */
class FlowObserver(private val flow: Flow<Any?>) {
    suspend fun observe(collector: FlowCollector<Any?>) = collector.emitAll(flow)
}

object EmitSupport {
    suspend fun emitAll(items: List<*>, emitter: FlowCollector<Any?>) {
        for (item in items) emitter.emit(item)
    }
}

/** Puts what the flow emits into the produced state. */
class ProduceCollector(private val scope: ProduceStateScope<*>, @Suppress("UNUSED_PARAMETER") kind: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        (scope as ProduceStateScope<Any?>).value = value
    }
}

/** Keeps a popup over its anchor view: each frame it checks whether the anchor moved (SuspendTask kind 3). */
class PositionTracker(val anchorView: View, private val onMove: () -> Unit) {
    val location = IntArray(2)

    fun reposition() = onMove()
}

object FrameCallbacks {
    val NO_OP: (Long) -> Unit = {}
}

/** A unit of work a node hands to a runner once its handle is ready (SuspendTask kind 6). */
fun interface TaskAction {
    fun run(handle: TaskHandle)
}

class TaskHandle {
    @Volatile
    var ready = false

    fun isReady(): Boolean = ready
}

/** Runs actions; a runner in the coroutine context replaces a node's default one. */
open class TaskRunner : AbstractCoroutineContextElement(TaskRunnerKey.INSTANCE) {
    open fun run(handle: TaskHandle, action: TaskAction) = action.run(handle)
}

class TaskRunnerKey private constructor() : CoroutineContext.Key<TaskRunner> {
    companion object {
        @JvmField
        val INSTANCE = TaskRunnerKey()
    }
}

open class TaskNode(val context: CoroutineContext, val defaultRunner: TaskRunner) {
    var handle: TaskHandle? = null
}

class BoundTask(context: CoroutineContext, defaultRunner: TaskRunner = TaskRunner()) : TaskNode(context, defaultRunner)

object ContextLookup {
    fun find(node: TaskNode, key: CoroutineContext.Key<*>): Any? = node.context[key]
}

/** Lets waiters know when an animation ended. */
class AnimationCompletion {
    val done = CompletableDeferred<Unit>()

    fun complete() {
        done.complete(Unit)
    }

    fun finish(cause: Throwable?) {
        if (cause != null) done.completeExceptionally(cause) else done.complete(Unit)
    }
}

/** One animation at a time: a new one of higher or equal priority cancels the running one. */
class AnimatorMutex {
    private val mutex = MutatorMutex()

    suspend fun mutate(priority: MutatePriority, block: suspend (CoroutineScope) -> Any?): Any? =
        mutex.mutate(priority) { coroutineScope { block(this) } }
}

/** A scroll animation run under its mutex (SuspendTask kind 11). */
class ScrollAnimator(internal val animation: suspend (Job?) -> Unit) {
    val completion = AnimationCompletion()
    val mutex = AnimatorMutex()

    @Volatile
    var isRunning = false

    @Volatile
    var pending = false

    fun start(scope: CoroutineScope): Job {
        pending = true
        return scope.launch { SuspendTask(this@ScrollAnimator, 11).invoke(this) }
    }
}

/** Blocks several SuspendTask bodies run in a child scope: kind 0 produce, 7 animate, 24 load an image. */
class ScopeBlock(
    private val first: Any?,
    private val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> (second as ToggledSource).flow.collect { (first as ProducerScope<Any?>).send(it) }
        7 -> (first as ScrollAnimator).animation(second as Job?)
        else -> (second as ImageLoaderImpl).execute(first as ImageLoadRequest)
    }
}

/** Another name of the merged coroutine bodies, used for the account lookup of SuspendTask kind 25. */
typealias LookupBlock = ViewModelSuspendLambda
