package app

import androidx.compose.foundation.gestures.GestureCancellationException
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Press and tap detection (Compose foundation gestures) used by TaskCoroutine stage 9 and the last stage.

object Gestures {
    suspend fun awaitEachGesture(scope: PointerInputScope, gesture: TapPressGesture) =
        scope.awaitEachGesture { with(gesture) { handle() } }
}

/** The press scope handed to onPress: tryAwaitRelease waits until the press is released or cancelled. */
class PressScope(density: PointerInputScope) : PressGestureScope, Density by density {
    private var isReleased = false
    private var isCanceled = false
    private val mutex = Mutex(locked = false)

    suspend fun reset() {
        mutex.lock()
        isReleased = false
        isCanceled = false
    }

    fun release() {
        isReleased = true
        if (mutex.isLocked) mutex.unlock()
    }

    fun cancel() {
        isCanceled = true
        if (mutex.isLocked) mutex.unlock()
    }

    override suspend fun awaitRelease() {
        if (!tryAwaitRelease()) throw GestureCancellationException("The press gesture was canceled.")
    }

    override suspend fun tryAwaitRelease(): Boolean {
        if (!isReleased && !isCanceled) {
            mutex.lock()
            mutex.unlock()
        }
        return isReleased
    }
}

/** One gesture: press on the first down, tap on the up, cancel when the pointer leaves. */
class TapPressGesture(
    private val scope: CoroutineScope,
    private val onPress: Function3<*, *, *, *>,
    private val onTap: Function1<*, *>,
    private val pressScope: PressScope,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) {
    /** Runs inside awaitEachGesture, whose restricted scope the pointer calls need as receiver. */
    @Suppress("UNCHECKED_CAST")
    suspend fun AwaitPointerEventScope.handle() {
        scope.launch { pressScope.reset() }
        val down = awaitFirstDown()
        down.consume()
        val press = onPress as suspend PressGestureScope.(Offset) -> Unit
        scope.launch { pressScope.press(down.position) }
        val up = waitForUpOrCancellation()
        if (up == null) {
            scope.launch { pressScope.cancel() }
        } else {
            up.consume()
            scope.launch { pressScope.release() }
            (onTap as (Offset) -> Unit).invoke(up.position)
        }
    }
}

/** Shows the press on the interaction source until it is released or cancelled. */
class PressHandler(
    private val scope: CoroutineScope,
    private val pressed: MutableState<*>,
    private val interactions: MutableInteractionSource,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : (PressGestureScope, Offset, Continuation<Unit>) -> Any? {
    /** The JVM form of a suspend (PressGestureScope, Offset) -> Unit, as onPress is called. */
    override fun invoke(gesture: PressGestureScope, offset: Offset, completion: Continuation<Unit>): Any? {
        val body: suspend () -> Unit = { press(gesture, offset) }
        return body.startCoroutineUninterceptedOrReturn(completion)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun press(gesture: PressGestureScope, offset: Offset) {
        val state = pressed as MutableState<PressInteraction.Press?>
        val press = PressInteraction.Press(offset)
        state.value?.let { interactions.emit(PressInteraction.Cancel(it)) }
        interactions.emit(press)
        state.value = press
        val released = gesture.tryAwaitRelease()
        state.value = null
        scope.launch {
            interactions.emit(if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press))
        }
    }
}

/** Calls the click action the state holds. */
class TapHandler(private val onClick: State<*>, @Suppress("UNUSED_PARAMETER") kind: Int) : (Offset) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(offset: Offset) {
        (onClick.value as () -> Unit).invoke()
    }
}

/**
 * Detects presses and taps on a clickable: presses show on interactions, a tap calls the action
 * onClick holds (TaskCoroutine's last stage).
 */
suspend fun PointerInputScope.detectPressAndTap(
    scope: CoroutineScope,
    pressed: MutableState<PressInteraction.Press?>,
    interactions: MutableInteractionSource,
    onClick: State<() -> Unit>,
) {
    TaskCoroutine(10, null, scope, pressed, interactions, onClick).invoke(this)
}
