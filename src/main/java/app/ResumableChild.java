/*
 * Keeps the saved state of a suspended SuspendMachine.step call in its fields. On resumption
 * invokeSuspend stores the result, sets the sign bit of suspendFlags and calls step again with
 * this frame.
 */
package app;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableChild extends ContinuationImpl {
    public final SuspendMachine machine;
    public int label;
    public Object result;
    public int suspendFlags;
    public SuspendMachine parentMachine;
    public BlockEventChannel request;
    public String tag;

    public ResumableChild(SuspendMachine machine, ContinuationImpl completion) {
        super(completion);
        this.machine = machine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.suspendFlags |= Integer.MIN_VALUE;
        return this.machine.step(0, null, this);
    }
}
