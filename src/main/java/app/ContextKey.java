package app;

/** The key of a context element. */
public interface ContextKey {
}
