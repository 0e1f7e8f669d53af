package app;

/**
 * The replay ring buffer of a shared flow (kotlinx.coroutines SharedFlowImpl) with no collectors:
 * update appends a value and only the newest replay values are kept. buffer's length is a power
 * of two; the value at index i sits at slot i & (length - 1).
 */
public abstract class SharedBuffer {
    protected Object[] buffer = new Object[2];
    /** Index of the oldest replayed value. */
    protected long replayIndex;
    /** Number of values held from headIndex(). */
    protected int bufferSize;
    private final int replay;

    /** extraCapacity and overflowMode only matter to slow collectors, which this buffer has none of. */
    protected SharedBuffer(int replay, int extraCapacity, int overflowMode) {
        this.replay = replay;
    }

    /** With no collectors the head is the start of the replay values. */
    protected long headIndex() {
        return replayIndex;
    }

    protected synchronized void update(Object value) {
        if (bufferSize + 1 > buffer.length) {
            Object[] grown = new Object[buffer.length * 2];
            for (long i = replayIndex; i < replayIndex + bufferSize; i++) {
                grown[(int) i & grown.length - 1] = buffer[(int) i & buffer.length - 1];
            }
            buffer = grown;
        }
        buffer[(int) (replayIndex + bufferSize) & buffer.length - 1] = value;
        bufferSize++;
        while (bufferSize > replay) {
            buffer[(int) replayIndex & buffer.length - 1] = null;
            replayIndex++;
            bufferSize--;
        }
    }
}
