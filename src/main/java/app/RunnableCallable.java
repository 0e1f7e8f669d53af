/*
 * Adapts a RunnableTask to Callable: call runs the task once and always returns null.
 */
package app;

import java.util.concurrent.Callable;

public final class RunnableCallable implements Callable {
    public final RunnableTask task;

    public RunnableCallable(RunnableTask task) {
        this.task = task;
    }

    @Override
    public final Object call() {
        this.task.run();
        return null;
    }
}
