/*
 * Stores a context as a chain of nodes, each pairing one element with the context to its left.
 * Lookups walk from the newest element leftward, and removal rebuilds only the nodes above the one
 * removed. equals compares chain lengths and then finds each element of this chain in the other by
 * key, ignoring order, and hashCode sums the parts so it ignores order as well.
 */
package app;

import java.io.Serializable;
import kotlin.jvm.internal.Intrinsics;

public final class LinkedContext implements TaskContext, Serializable {
    public final TaskContext left;
    public final ContextElement element;

    public LinkedContext(TaskContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        // Folds the left part first, so elements reach operation from the innermost outward.
        return operation.invoke(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        LinkedContext context = this;
        // Iterates rather than recursing over the chain; the first element that answers the key
        // wins, and the innermost non-chain left is asked last.
        while (true) {
            ContextElement found = context.element.get(key);
            if (found != null) {
                return found;
            }
            TaskContext left = context.left;
            if (!(left instanceof LinkedContext)) {
                return left.get(key);
            }
            context = (LinkedContext) left;
        }
    }

    @Override
    public final int hashCode() {
        return this.left.hashCode() + this.element.hashCode();
    }

    @Override
    public final TaskContext minusKey(ContextKey key) {
        ContextElement element = this.element;
        ContextElement found = element.get(key);
        TaskContext left = this.left;
        // Only this node's element is dropped; the left part is returned unchanged.
        if (found != null) {
            return left;
        }
        TaskContext reducedLeft = left.minusKey(key);
        // Returns this when nothing below changed, and the bare element when everything below was
        // removed, so no node ever wraps an empty context.
        return reducedLeft == left ? this : reducedLeft == EmptyContext.INSTANCE ? element : new LinkedContext(reducedLeft, element);
    }

    @Override
    public final TaskContext plus(TaskContext context) {
        return TaskContexts.plus(this, context);
    }

    @Override
    public final String toString() {
        return TextBuilders.appendAndClose(new StringBuilder("["), (String) fold("", SharedLambdas.joinElements), ']');
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LinkedContext) {
                LinkedContext other = (LinkedContext) o;
                // Counting starts at 2 because the innermost left, which is not a LinkedContext,
                // holds one element too; a node whose left is a node over a single element counts
                // 3.
                int otherSize = 2;
                LinkedContext current = other;
                while (current.left instanceof LinkedContext) {
                    current = (LinkedContext) current.left;
                    otherSize++;
                }
                int size = 2;
                current = this;
                while (current.left instanceof LinkedContext) {
                    current = (LinkedContext) current.left;
                    size++;
                }
                if (otherSize == size) {
                    LinkedContext context = this;
                    while (true) {
                        ContextElement element = context.element;
                        if (!Intrinsics.areEqual(other.get(element.getKey()), element)) {
                            break;
                        }
                        TaskContext left = context.left;
                        if (!(left instanceof LinkedContext)) {
                            // The innermost left is cast to ContextElement, so the code requires
                            // it to be a single element.
                            ContextElement last = (ContextElement) left;
                            return Intrinsics.areEqual(other.get(last.getKey()), last);
                        }
                        context = (LinkedContext) left;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
