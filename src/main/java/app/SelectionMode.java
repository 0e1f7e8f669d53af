/*
 * Lists three modes, None, Selection and Cursor, in that ordinal order.
 */
package app;

public enum SelectionMode {
    None,
    Selection,
    Cursor;

    private SelectionMode() {
    }
}
