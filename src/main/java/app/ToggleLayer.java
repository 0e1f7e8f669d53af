/*
 * Modifier node that publishes a layer's properties when attached: the owner id if an owner is
 * set, a primary action, a secondary action only when onExit is set, and a disabled marker when
 * not enabled. Both actions are LayerAction instances over this node, told apart by index 0 or 1.
 */
package app;

import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleLayer extends Modifier.Node implements AttachableLayer {
    public boolean enabled;
    public LayerOwner owner;
    public Function0 onEnter;
    public Function0 onExit;

    public ToggleLayer(boolean enabled, LayerOwner owner, Function0 onEnter, Function0 onExit) {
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
        // The receiver must be a PropertyConfig; any other type fails this cast.
        PropertyConfig config = (PropertyConfig) receiver;
        config.set(LayerActions.primary, new LabeledAction(null, primaryAction));
        if (this.onExit != null) {
            LayerAction secondaryAction = new LayerAction(this, 1);
            config.set(LayerActions.secondary, new LabeledAction(null, secondaryAction));
        }
        // Enabled layers return here, so the disabled marker is set only when enabled is false.
        if (this.enabled) {
            return;
        }
        config.set(StateProperties.disabled, Unit.INSTANCE);
    }
}
