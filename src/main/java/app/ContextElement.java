/*
 * Lets a single element act as a whole context. fold applies the operation once, to this element.
 * get and minusKey match only this element's own key, returning itself or the empty context. plus
 * delegates to TaskContexts.
 */
package app;

import kotlin.jvm.internal.Intrinsics;

/** A context holding just itself under its key. */
public interface ContextElement extends TaskContext {
    ContextKey getKey();

    @Override
    default Object fold(Object initial, BinaryFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default ContextElement get(ContextKey key) {
        return Intrinsics.areEqual(getKey(), key) ? this : null;
    }

    @Override
    default TaskContext minusKey(ContextKey key) {
        return Intrinsics.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    default TaskContext plus(TaskContext context) {
        return TaskContexts.plus(this, context);
    }
}
