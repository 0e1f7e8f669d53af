package app;

/** Shared function objects. */
public final class SharedLambdas {
    /** Joins a context's elements as "a, b, c". */
    public static final BinaryFunction joinElements = (acc, element) -> {
        String text = (String) acc;
        return text.isEmpty() ? String.valueOf(element) : text + ", " + element;
    };

    private SharedLambdas() {
    }
}
