/*
 * The neutral context. fold returns the initial value untouched, get finds nothing, minusKey
 * changes nothing, and plus returns the other context unchanged. Its private constructor leaves
 * INSTANCE as the only one.
 */
package app;

import java.io.Serializable;

/** The context without elements. */
public final class EmptyContext implements TaskContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public TaskContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public TaskContext plus(TaskContext context) {
        return context;
    }

    @Override
    public String toString() {
        return "EmptyContext";
    }
}
