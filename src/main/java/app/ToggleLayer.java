package app;

/**
 * Attaching always sets the owner id when an owner exists and always sets the primary action; the
 * rest depends on the fields.
 */
public final class ToggleLayer extends LayerNode implements AttachableLayer {
    public boolean enabled;
    public LayerOwner owner;
    public NullaryFunction onEnter;
    public NullaryFunction onExit;

    public ToggleLayer(boolean enabled, LayerOwner owner, NullaryFunction onEnter, NullaryFunction onExit) {
        this.enabled = enabled;
        this.owner = owner;
        this.onEnter = onEnter;
        this.onExit = onExit;
    }

    @Override
    public final boolean isSticky() {
        return true;
    }

    @Override
    public final boolean isDetachable() {
        return false;
    }

    @Override
    public final void attach(PropertyReceiver receiver) {
        LayerOwner owner = this.owner;
        if (owner != null) {
            LayerProperties.setOwnerId(receiver, owner.id);
        }
        LayerAction primaryAction = new LayerAction(this, 0);
        PropertyConfig config = (PropertyConfig) receiver;
        config.set(LayerActions.primary, new LabeledAction(null, primaryAction));
        // The secondary action is set only when onExit is non-null.
        if (this.onExit != null) {
            LayerAction secondaryAction = new LayerAction(this, 1);
            config.set(LayerActions.secondary, new LabeledAction(null, secondaryAction));
        }
        // Enabled layers stop here, so only a disabled layer gets the disabled marker.
        if (this.enabled) {
            return;
        }
        config.set(StateProperties.disabled, UnitValue.INSTANCE);
    }
}
