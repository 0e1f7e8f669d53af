/*
 * Unit tests for small helper structures, run on plain JUnit without Robolectric. They cover an
 * IndexMap probed by key, a LinkedContext chain of keyed elements, ValuePair equality and hashing,
 * and a SharedCounter. WriteTask frames are written through okhttp's Http2Writer into an okio
 * Buffer, and two wrappers must run their work exactly once.
 */
package app

import kotlinx.coroutines.runBlocking
import okhttp3.internal.http2.Http2Writer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DataStructuresTest {
    /**
     * Key keeps identity equality, so every instance is a distinct key.
     */
    private class Key : ContextKey
    /**
     * The key is supplied per element, so two elements can share one key with different values.
     */
    private data class Element(private val key: ContextKey, val value: Int) : ContextElement {
        override fun getKey() = key
    }

    @Test
    fun arrayIndexMapFindsKeysAcrossProbesAndComparesByContent() {
        // Both maps get the same constructor argument but are filled in opposite orders, so
        // probing differs while equality must still hold.
        val a = IndexMap(15)
        val b = IndexMap(15)
        // The keys mix null with several boxed types to exercise hashing of each.
        val keys = listOf<Any?>(null, "a", 7, "b", 8L, "c", 'x', "d", 3.5, "e")
        keys.forEachIndexed { i, k -> a[k] = i }
        keys.reversed().forEachIndexed { i, k -> b[k] = keys.size - 1 - i }
        // For each key, the hashes entry at the slot findIndex returns holds the value stored for
        // that key.
        keys.forEachIndexed { i, k -> assertEquals(i, a.hashes[a.findIndex(k)]) }
        assertEquals(-1, a.findIndex("missing"))
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        b["e"] = 99
        assertNotEquals(a, b)
        // A map built with no argument, for the toString, inequality and empty-hash checks below.
        val small = IndexMap()
        small["k"] = 1
        assertEquals("{k=1}", small.toString())
        assertNotEquals(small, IndexMap())
        // An empty map hashes to 0.
        assertEquals(0, IndexMap().hashCode())
    }

    @Test
    fun linkedContextGetMinusKeyAndEquals() {
        val (k1, k2, k3) = listOf(Key(), Key(), Key())
        val e1 = Element(k1, 1)
        val e2 = Element(k2, 2)
        val e3 = Element(k3, 3)
        // Nested from the left: e1 and e2 inside, e3 outermost.
        val chain = LinkedContext(LinkedContext(e1, e2), e3)
        assertSame(e2, chain.get(k2))
        assertNull(chain.get(Key()))
        // the outer element wins over an inner one under the same key
        assertEquals(9, (LinkedContext(e1, Element(k1, 9)).get(k1) as Element).value)
        assertEquals(LinkedContext(e1, e3), chain.minusKey(k2))
        // Removing one of two elements returns the remaining element itself, not a one-element
        // wrapper.
        assertSame(e3, LinkedContext(e1, e3).minusKey(k1))
        // Removing a key that is not present returns the same chain instance.
        assertSame(chain, chain.minusKey(Key()))
        assertEquals(LinkedContext(e1, e2), chain.minusKey(k3))
        // The same three elements in a different nesting compare equal, so equality ignores order.
        assertEquals(chain, LinkedContext(LinkedContext(e3, e1), e2))
        assertEquals(chain.hashCode(), LinkedContext(LinkedContext(e1, e2), e3).hashCode())
        assertNotEquals(chain, LinkedContext(LinkedContext(e1, e2), Element(k3, 4)))
        assertNotEquals(chain, LinkedContext(e1, e2))
    }

    @Test
    fun valuePairEqualsAndHashWithNulls() {
        assertEquals(ValuePair(null, "b"), ValuePair(null, "b"))
        assertNotEquals(ValuePair("a", null), ValuePair(null, "a"))
        // 33 is 31 × 1 + 2, the first value's hash times 31 plus the second's.
        assertEquals(33, ValuePair(1, 2).hashCode())
        // Null parts hash as 0.
        assertEquals(0, ValuePair(null, null).hashCode())
        assertEquals("(1, null)", ValuePair(1, null).toString())
    }

    @Test
    fun sharedCounterAddsToTheNewestValue() {
        val counter = SharedCounter(1, Int.MAX_VALUE, 0)
        // After update(5), three additions of 2 and one of -4 give 5 + 6 − 4 = 7.
        counter.update(5)
        repeat(3) { counter.addToLatest(2) }
        counter.addToLatest(-4)
        assertEquals(7, counter.value)
    }

    @Test
    fun writeTaskWritesPingOrWindowUpdateAndFailsTheConnection() {
        val sink = Buffer()
        val connection = StreamConnection(FrameWriter(Http2Writer(sink, true)))
        assertEquals(-1L, WriteTask("ping", connection, 1, 2, 0).execute())
        // In the other direction 13 is the 9-byte frame header plus the 4-byte window increment.
        assertEquals(17L, sink.size) // 9-byte header and two ints
        sink.clear()
        WriteTask("window", connection, 3, 100, 1).execute()
        assertEquals(13L, sink.size)
        // Closing the writer makes the next write fail.
        connection.writer.close()
        // The failing write still returns -1, but the failure is recorded on the connection.
        assertEquals(-1L, WriteTask("ping", connection, 1, 2, 0).execute())
        assertTrue(connection.failure != null)
        assertEquals(2, connection.connectionCode)
    }

    @Test
    fun callableAndActionRunTheirWorkOnce() {
        var runs = 0
        // call() returns null and runs the task; the continuation runs its action once more, for
        // two runs.
        assertNull(RunnableCallable(object : RunnableTask { override fun run() { runs++ } }).call())
        runBlocking { ActionContinuation({ runs++ }, 0).invoke(this) }
        assertEquals(2, runs)
    }
}
