package app;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/** Library code name: a suspend lambda of the given arity (kotlin SuspendLambda). */
public abstract class ss2 extends SuspendLambda {
    public ss2(int arity, Continuation completion) {
        super(arity, completion);
    }
}
