/*
 * Appends a text and a closing character to a builder and returns everything built so far.
 */
package app;

/** Helpers of LinkedContext's toString. */
final class TextBuilders {
    private TextBuilders() {
    }

    static String appendAndClose(StringBuilder builder, String text, char close) {
        return builder.append(text).append(close).toString();
    }
}
