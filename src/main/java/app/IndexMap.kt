package app

/**
 * The app's ArrayIndexMap: a fixed table of capacity slots (2^n - 1, more than the entries it
 * will hold), with the control bytes laid out as findIndex reads them: 0x80 empty, the low 7
 * hash bits for a full slot, 0xFF after the last slot, and the first 7 bytes cloned behind it.
 */
class IndexMap(capacity: Int = 7) : ArrayIndexMap() {
    init {
        mask = capacity
        keys = arrayOfNulls(capacity)
        hashes = IntArray(capacity)
        control = LongArray((capacity + 15) / 8) { EMPTY_GROUP }
        writeByte(capacity, 0xFF)
    }

    operator fun set(key: Any?, value: Int) {
        var slot = findIndex(key)
        if (slot < 0) {
            val hash = (key?.hashCode() ?: 0) * -862048943
            val spread = hash xor (hash shl 16)
            slot = freeSlot(spread ushr 7)
            keys[slot] = key
            size++
            writeByte(slot, spread and 0x7f)
            // the clone of a slot among the first 7 sits behind the 0xFF byte
            writeByte(((slot - 7) and mask) + (7 and mask), spread and 0x7f)
        }
        hashes[slot] = value
    }

    /** The first empty slot along findIndex's probe sequence. */
    private fun freeSlot(start: Int): Int {
        var index = start and mask
        var offset = 0
        while (true) {
            for (position in 0 until 8) {
                val slot = (index + position) and mask
                if (readByte(slot) == 0x80) return slot
            }
            offset += 8
            index = (index + offset) and mask
        }
    }

    private fun readByte(index: Int): Int = (control[index shr 3] ushr ((index and 7) shl 3)).toInt() and 0xff

    private fun writeByte(index: Int, value: Int) {
        val shift = (index and 7) shl 3
        val word = index shr 3
        control[word] = (control[word] and (0xffL shl shift).inv()) or (value.toLong() shl shift)
    }

    private companion object {
        const val EMPTY_GROUP = -0x7f7f7f7f7f7f7f80L // 0x8080808080808080
    }
}
