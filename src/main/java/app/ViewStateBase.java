/*
 * Abstract subtype of BaseState that adds no members of its own.
 */
package app;

public abstract class ViewStateBase extends BaseState {
}
