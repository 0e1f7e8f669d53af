/*
 * Implements an open-addressing hash table that maps each key to an int held in the parallel
 * hashes array, with one control byte per slot packed eight to a long. findIndex derives a 7-bit
 * fragment and a start slot from the key's hash, compares the fragment against eight control bytes
 * at once, and only then compares real keys. hashCode, equals and toString share one scan: they
 * walk the control words group by group, skip words with no full slot, and visit each slot whose
 * control byte has its high bit clear.
 */
package app;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayIndexMap {
    /**
     * Keys by slot index; only slots whose control byte is full hold a live key.
     */
    public Object[] keys;
    /**
     * Int value paired with the key in the same slot; equals compares it and toString prints it
     * after the key.
     */
    public int[] hashes;
    /**
     * Eight control bytes per word, slot 0 in the low byte; a full slot's byte has its high bit
     * clear and holds the 7-bit fragment that findIndex compares.
     */
    public long[] control;
    public int size;
    public int mask;

    public final int findIndex(Object key) {
        int probeOffset = 0;
        // A null key hashes as 0; the multiply and the fold of the low half into the high half
        // spread the bits before they are split.
        int hash = (key != null ? key.hashCode() : 0) * -862048943;
        int spread = hash ^ hash << 16;
        // The low 7 bits form the fragment stored in control bytes, and the remaining bits, spread
        // >>> 7, choose the first slot.
        int lowHash = spread & 0x7f;
        int mask = this.mask;
        int probe = spread >>> 7;
        while (true) {
            int index = probe & mask;
            long[] control = this.control;
            int word = index >> 3;
            int shift = (index & 7) << 3;
            // the 8 control bytes starting at index, spanning two words
            long lowBits = control[word] >>> shift;
            // When shift is 0, -(long)shift >> 63 is zero and drops the next word, since a Java
            // shift by 64 would leave it whole; otherwise the mask is all ones. Example: index 13
            // gives word 1 and shift 40, so three bytes come from word 1 and five from word 2.
            // control[word + 1] is read for every group, so the array needs a word past the last
            // group.
            long group = control[word + 1] << 64 - shift & -(long) shift >> 63 | lowBits;
            // Broadcasting the fragment to all eight bytes and XORing turns every matching byte
            // into zero.
            long matches = lowHash * 72340172838076673L ^ group;
            // The zero-byte test sets the high bit of each zero byte; a flagged byte can still be
            // a false match, which the key comparison rejects, and each pass clears the lowest set
            // bit.
            for (long bits = ~matches & matches - 72340172838076673L & 0x8080808080808080L;
                 bits != 0L;
                 bits &= bits - 1L) {
                // Trailing zeros divided by 8 give the byte position in the group; e.g. bit 23 is
                // byte 2, so the slot is (index + 2) & mask.
                int slot = (Long.numberOfTrailingZeros(bits) >> 3) + index & mask;
                if (Intrinsics.areEqual(this.keys[slot], key)) {
                    return slot;
                }
            }
            // an empty slot in the group ends the probe
            if ((group & ~group << 6 & 0x8080808080808080L) != 0L) {
                return -1;
            }
            // The step grows by 8 each round, so from index i the groups start at i, i+8, i+24,
            // i+48, each wrapped by mask.
            probeOffset += 8;
            probe = index + probeOffset;
        }
    }

    @Override
    public final int hashCode() {
        Object[] keys = this.keys;
        int[] hashes = this.hashes;
        long[] control = this.control;
        int lastGroup = control.length - 2;
        if (lastGroup >= 0) {
            int group = 0;
            int hash = 0;
            while (true) {
                long word = control[group];
                // skip groups without any full slot
                if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                    // the last group scans 7 slots
                    int slotCount = 8 - (~(group - lastGroup) >>> 31);
                    for (int slot = 0; slot < slotCount; slot++) {
                        // A full slot's byte is below 128; shifting word right by 8 after each
                        // slot brings the next byte down.
                        if ((word & 0xffL) < 128L) {
                            int index = (group << 3) + slot;
                            Object key = keys[index];
                            hash += hashes[index] ^ (key != null ? key.hashCode() : 0);
                        }
                        word >>= 8;
                    }
                    // Only the last group has 7 slots, so this returns after it; the check below
                    // covers a last group skipped for having no full slot.
                    if (slotCount != 8) {
                        return hash;
                    }
                }
                if (group == lastGroup) {
                    return hash;
                }
                group++;
            }
        }
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ArrayIndexMap)) {
            return false;
        }
        ArrayIndexMap other = (ArrayIndexMap) obj;
        // The size check lets the loop test only one direction, looking up each entry of this map
        // in the other.
        if (other.size != this.size) {
            return false;
        }
        Object[] keys = this.keys;
        int[] hashes = this.hashes;
        long[] control = this.control;
        int lastGroup = control.length - 2;
        if (lastGroup < 0) {
            return true;
        }
        int group = 0;
        while (true) {
            long word = control[group];
            if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                int slotCount = 8 - (~(group - lastGroup) >>> 31);
                for (int slot = 0; slot < slotCount; slot++) {
                    if ((word & 0xffL) < 128L) {
                        int index = (group << 3) + slot;
                        Object key = keys[index];
                        int value = hashes[index];
                        int otherIndex = other.findIndex(key);
                        if (otherIndex < 0 || value != other.hashes[otherIndex]) {
                            return false;
                        }
                    }
                    word >>= 8;
                }
                if (slotCount != 8) {
                    return true;
                }
            }
            if (group == lastGroup) {
                return true;
            }
            group++;
        }
    }

    @Override
    public final String toString() {
        if (this.size == 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        Object[] keys = this.keys;
        int[] hashes = this.hashes;
        long[] control = this.control;
        int lastGroup = control.length - 2;
        if (lastGroup >= 0) {
            int group = 0;
            int written = 0;
            while (true) {
                long word = control[group];
                if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                    int slotCount = 8 - (~(group - lastGroup) >>> 31);
                    for (int slot = 0; slot < slotCount; slot++) {
                        if ((word & 0xffL) < 128L) {
                            int index = (group << 3) + slot;
                            Object key = keys[index];
                            int value = hashes[index];
                            // A map holding itself as a key prints "(this)" instead of recursing
                            // into its own toString.
                            if (key == this) {
                                key = "(this)";
                            }
                            sb.append(key);
                            sb.append("=");
                            sb.append(value);
                            written++;
                            // Counting written entries against size puts ", " between entries but
                            // not after the last, e.g. {a=1, b=2}.
                            if (written < this.size) {
                                sb.append(", ");
                            }
                        }
                        word >>= 8;
                    }
                    if (slotCount != 8) {
                        break;
                    }
                }
                if (group == lastGroup) {
                    break;
                }
                group++;
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
