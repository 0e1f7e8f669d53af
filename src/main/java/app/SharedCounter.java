/*
 * Keeps an int in a SharedBuffer, reading and updating the newest buffered element while holding
 * the lock on this.
 */
package app;

public final class SharedCounter extends SharedBuffer implements StateFlowReader {
    public SharedCounter(int replay, int extraCapacity, int overflowMode) {
        super(replay, extraCapacity, overflowMode);
    }

    @Override
    public final Object getValue() {
        Integer value;
        synchronized (this) {
            Object[] buffer = this.buffer;
            // newest element of the ring buffer
            value = ((Number) buffer[(int) (this.replayIndex + (int) (headIndex() + this.bufferSize - this.replayIndex) - 1L) & buffer.length - 1]).intValue();
        }
        return value;
    }

    public final void addToLatest(int delta) {
        synchronized (this) {
            Object[] buffer = this.buffer;
            // Reading and updating in one synchronized block stops other synchronized callers
            // changing the value in between.
            update(((Number) buffer[(int) (this.replayIndex + (int) (headIndex() + this.bufferSize - this.replayIndex) - 1L) & buffer.length - 1]).intValue() + delta);
        }
    }
}
