/*
 * Lets a job's cancellation interrupt the thread that made this object while its blocking call
 * runs, and keeps a late interrupt from leaking past the call. invoke takes a cancellation cause;
 * clearInterrupt runs when the block ends. The two race on state through STATE's compare-and-set,
 * so only one of them moves it away from 0.
 */
package app

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/**
 * Thread state of an interruptible blocking call: 0 working, 1 finished, 2 interrupting,
 * 3 interrupted. Cancelling the job interrupts the thread that made it while it is working.
 */
class ThreadState(private val job: Job) : (Throwable?) -> Unit {
    @Volatile
    @JvmField
    var state: Int = 0

    @JvmField
    var cancelHandle: DisposableHandle? = null

    /**
     * The thread is captured at construction, so the object must be created on the thread that
     * will block.
     */
    private val targetThread: Thread = Thread.currentThread()

    /** Clears the interrupt once the block is done. */
    fun clearInterrupt() {
        while (true) {
            when (val s = STATE.get(this)) {
                0 -> if (STATE.compareAndSet(this, s, 1)) {
                    cancelHandle?.dispose()
                    return
                }
                // State 2 means invoke is mid-interrupt, so this loops until invoke sets 3.
                2 -> Unit
                3 -> {
                    // Clears the interrupt flag that invoke set, so the thread carries no stray
                    // interrupt after the block.
                    Thread.interrupted()
                    return
                }
                else -> invalidState(s)
            }
        }
    }

    override fun invoke(cause: Throwable?) {
        while (true) {
            when (val s = STATE.get(this)) {
                // Only the step from 0 interrupts: at 1 the block is already done, and at 2 or 3
                // the thread was already interrupted.
                0 -> if (STATE.compareAndSet(this, s, 2)) {
                    targetThread.interrupt()
                    STATE.set(this, 3)
                    return
                }
                1, 2, 3 -> return
                else -> invalidState(s)
            }
        }
    }

    companion object {
        @JvmField
        val STATE: AtomicIntegerFieldUpdater<ThreadState> =
            AtomicIntegerFieldUpdater.newUpdater(ThreadState::class.java, "state")

        @JvmStatic
        fun invalidState(state: Int): Nothing = throw IllegalStateException("Illegal state $state")
    }
}
