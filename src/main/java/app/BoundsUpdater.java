/*
 * Applies a new lower bound, the captured fraction, to a BoundedValue while keeping its current
 * upper bound. Both bounds pass through the state's converter to vectors, and the state's default
 * vectors are used when conversion returns null or the upper bound is null. Every dimension must
 * satisfy lower <= upper before anything is stored; afterwards, when the value is not running, the
 * current value is clamped to the new bounds.
 */
package app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BoundsUpdater extends Lambda<Object> implements Function0<Object> {
    public final BoundedValue state;
    public final float fraction;

    public BoundsUpdater(BoundedValue state, float fraction) {
        super(0);
        this.state = state;
        this.fraction = fraction;
    }

    @Override
    public final Object invoke() {
        Float lowerBound = this.fraction;
        BoundedValue state = this.state;
        Object upperBound = state.upperBound;
        ValueConverter converter = state.converter;
        BoundVector lowerVector = converter.toVector.invoke(lowerBound);
        if (lowerVector == null) {
            lowerVector = state.defaultLowerVector;
        }
        BoundVector upperVector;
        if (upperBound == null || (upperVector = converter.toVector.invoke(upperBound)) == null) {
            upperVector = state.defaultUpperVector;
        }
        int size = lowerVector.size();
        for (int i = 0; i < size; i++) {
            // Written as a negated <= so a NaN component also fails the check and throws.
            if (!(lowerVector.get(i) <= upperVector.get(i))) {
                String message = "Lower bound must be no greater than upper bound on *all* dimensions. The provided lower bound: "
                        + lowerVector + " is greater than upper bound " + upperVector + " on index " + i;
                throw new IllegalStateException(message);
            }
        }
        state.lowerBoundVector = lowerVector;
        state.upperBoundVector = upperVector;
        state.upperBound = upperBound;
        state.lowerBound = lowerBound;
        if (!state.running.getValue()) {
            Object clamped = state.clamp(state.currentValue());
            // The holder is written only when clamping actually changed the value.
            if (!Intrinsics.areEqual(clamped, state.currentValue())) {
                state.animationState.valueHolder.setValue(clamped);
            }
        }
        return Unit.INSTANCE;
    }
}
