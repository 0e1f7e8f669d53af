package app

import androidx.datastore.core.DataStore
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose as awaitChannelClose

/** String helpers (kotlin.text). */
object StringSupport {
    fun take(count: Int, text: String): String = text.take(count)

    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)

    /** indexOf with startIndex and ignoreCase; the mask of the default arguments is not used. */
    fun indexOf(text: CharSequence, other: String, startIndex: Int, ignoreCase: Boolean, @Suppress("UNUSED_PARAMETER") mask: Int): Int =
        text.indexOf(other, startIndex, ignoreCase)

    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}

/** Suspends until the producer's channel closes, then runs the listener block (kotlinx.coroutines awaitClose). */
suspend fun ProducerScope<Any?>.awaitClose(block: ListenerBlock) = awaitChannelClose(block)

/** Replaces the stored value with transform's result, atomically (DataStore.updateData). */
suspend fun <T> DataStore<T>.edit(transform: suspend (T) -> T): T = updateData(transform)
