package app

import java.io.IOException
import okhttp3.internal.concurrent.Task
import okhttp3.internal.http2.Http2Writer

/** A state holder read through its current value (the read side of StateFlow). */
interface StateFlowReader {
    val value: Any?
}

/** A suspend function's state machine, re-entered by its continuation with the stored result. */
fun interface SuspendMachine {
    fun step(flags: Int, argument: Any?, continuation: ResumableChild): Any?
}

/** Work RunnableCallable runs on the calling thread. */
interface RunnableTask : Runnable

/** A named task of OkHttp's task queue; execute returns the delay to the next run, -1 for none. */
abstract class NamedTask(name: String, cancelable: Boolean) : Task(name, cancelable) {
    abstract fun execute(): Long

    override fun runOnce(): Long = execute()
}

/** Writes an HTTP/2 connection's control frames (OkHttp's Http2Writer). */
class FrameWriter(private val writer: Http2Writer) {
    /** A PING frame carrying two payload ints; flag marks it as the acknowledgement. */
    @Throws(IOException::class)
    fun writeFlagged(payload1: Int, payload2: Int, flag: Boolean) = writer.ping(flag, payload1, payload2)

    /** A WINDOW_UPDATE frame: the stream and the bytes it may receive more. */
    @Throws(IOException::class)
    fun writePlain(streamId: Int, increment: Int) = writer.windowUpdate(streamId, increment.toLong())

    fun close() = writer.close()
}

/** An HTTP/2 connection's writing side; a failed write fails the whole connection. */
class StreamConnection(@JvmField val writer: FrameWriter) {
    /** The first failure with its HTTP/2 error codes, null while the connection is healthy. */
    var failure: IOException? = null
        private set
    var connectionCode = 0
        private set
    var streamCode = 0
        private set

    fun fail(connectionCode: Int, streamCode: Int, cause: IOException) {
        if (failure != null) return
        failure = cause
        this.connectionCode = connectionCode
        this.streamCode = streamCode
        try {
            writer.close()
        } catch (e: IOException) {
            cause.addSuppressed(e)
        }
    }
}
