package app

/** Combining of task contexts. */
object TaskContexts {
    /** left + right: right's elements replace left's under the same key. */
    @JvmStatic
    fun plus(left: TaskContext, right: TaskContext): TaskContext {
        if (right === EmptyContext.INSTANCE) return left
        return right.fold(left) { acc, element ->
            val removed = (acc as TaskContext).minusKey((element as ContextElement).key)
            if (removed === EmptyContext.INSTANCE) element else LinkedContext(removed, element)
        } as TaskContext
    }
}
