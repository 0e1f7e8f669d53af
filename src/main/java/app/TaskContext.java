package app;

/**
 * A persistent set of elements indexed by key, like a coroutine context: EmptyContext, a single
 * ContextElement, or a LinkedContext chain.
 */
public interface TaskContext {
    Object fold(Object initial, BinaryFunction operation);

    ContextElement get(ContextKey key);

    TaskContext minusKey(ContextKey key);

    TaskContext plus(TaskContext context);
}
