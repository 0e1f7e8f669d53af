/*
 * Immutable pair of two nullable values, equal when both parts are equal, hashed as 31 times the
 * first hash plus the second, and printed as (first, second).
 */
package app;

import java.io.Serializable;
import kotlin.jvm.internal.Intrinsics;

public final class ValuePair implements Serializable {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValuePair)) {
            return false;
        }
        ValuePair pair = (ValuePair) other;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }

    @Override
    public final int hashCode() {
        Object first = this.first;
        // A null part counts as 0; hashes 2 and 5 give 67, and a pair of nulls gives 0.
        int hash = (first == null ? 0 : first.hashCode()) * 31;
        Object second = this.second;
        return hash + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
