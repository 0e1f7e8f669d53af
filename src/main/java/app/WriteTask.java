/*
 * Named task that performs one write of length bytes at offset through the owner's writer and
 * returns -1 when done. Mode 0 calls writeFlagged with true and every other mode calls writePlain;
 * an IOException from either goes to owner.fail(2, 2, e) instead of propagating.
 */
package app;

import java.io.IOException;

public final class WriteTask extends NamedTask {
    public final StreamConnection owner;
    public final int offset;
    public final int length;
    public final int mode;

    public WriteTask(String name, StreamConnection owner, int offset, int length, int mode) {
        super(name, true);
        this.mode = mode;
        this.owner = owner;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final long execute() {
        // Any mode other than 0 selects the plain write.
        switch (mode) {
            case 0: {
                try {
                    owner.writer.writeFlagged(offset, length, true);
                } catch (IOException e) {
                    owner.fail(2, 2, e);
                }
                return -1L;
            }
            default: {
                try {
                    owner.writer.writePlain(offset, length);
                } catch (IOException e) {
                    owner.fail(2, 2, e);
                }
                return -1L;
            }
        }
    }
}
