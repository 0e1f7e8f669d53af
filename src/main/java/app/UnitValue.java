package app;

import kotlin.Unit;

/** Library code name: the unit value (kotlin.Unit). */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
