package app;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Library code name: the continuation of a suspend function's state machine (kotlin ContinuationImpl). */
public abstract class ResumableCallback extends ContinuationImpl {
    public ResumableCallback(Continuation completion) {
        super(completion);
    }
}
