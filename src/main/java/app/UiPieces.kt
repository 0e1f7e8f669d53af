package app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

// UI pieces (Compose ui semantics and animation bounds) that ToggleLayer, BoundsUpdater and
// SliderDefaults use.

/** The owner of a layer; id is its role. */
class LayerOwner(@JvmField val id: Int)

/** Where a layer writes its semantics properties. */
interface PropertyReceiver

/** Semantics a node adds: isSticky merges the children's, isDetachable clears them. */
interface AttachableLayer : SemanticsModifierNode {
    fun isSticky(): Boolean

    fun isDetachable(): Boolean

    fun attach(receiver: PropertyReceiver)

    override val shouldMergeDescendantSemantics: Boolean get() = isSticky()

    override val shouldClearDescendantSemantics: Boolean get() = isDetachable()

    override fun SemanticsPropertyReceiver.applySemantics() = attach(PropertyConfig(this))
}

/** Writes properties to Compose's semantics receiver; a LabeledAction becomes an AccessibilityAction. */
class PropertyConfig(val target: SemanticsPropertyReceiver) : PropertyReceiver {
    @Suppress("UNCHECKED_CAST")
    fun set(key: SemanticsPropertyKey<*>, value: Any?) {
        val stored = if (value is LabeledAction) AccessibilityAction(value.label, value.action) else value
        target[key as SemanticsPropertyKey<Any?>] = stored
    }
}

/** An action with an optional label for accessibility services. */
class LabeledAction(val label: String?, val action: () -> Boolean)

/** Runs a layer's onEnter (kind 0) or onExit (kind 1); true tells that the action was handled. */
class LayerAction(private val layer: ToggleLayer, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        (if (kind == 0) layer.onEnter else layer.onExit)?.invoke()
        return true
    }
}

object LayerProperties {
    private val roles = listOf(Role.Button, Role.Checkbox, Role.Switch, Role.RadioButton, Role.Tab, Role.Image, Role.DropdownList)

    /** Sets the role whose number id is (Button 0, Checkbox 1 ... DropdownList 6). */
    @JvmStatic
    fun setOwnerId(receiver: PropertyReceiver, id: Int) {
        (receiver as PropertyConfig).target.role = roles[id]
    }
}

object LayerActions {
    @JvmField
    val primary = SemanticsActions.OnClick

    @JvmField
    val secondary = SemanticsActions.OnLongClick
}

object StateProperties {
    @JvmField
    val disabled = SemanticsProperties.Disabled
}

/** A value as a vector of floats, one per dimension (AnimationVector). */
class BoundVector(private vararg val values: Float) {
    fun size(): Int = values.size

    operator fun get(index: Int): Float = values[index]

    override fun toString(): String = values.joinToString(prefix = "BoundVector(", postfix = ")")
}

/** Converts values to vectors and back (TwoWayConverter). */
class ValueConverter(@JvmField val toVector: (Any?) -> BoundVector?, @JvmField val fromVector: (BoundVector) -> Any?)

/** The animated value's state. */
class AnimationValueState(initial: Any?) {
    @JvmField
    val valueHolder: MutableState<Any?> = mutableStateOf(initial)
}

/** An animated value kept within bounds (Animatable with its bounds). */
class BoundedValue(
    initial: Any?,
    @JvmField val converter: ValueConverter,
    @JvmField val defaultLowerVector: BoundVector,
    @JvmField val defaultUpperVector: BoundVector,
) {
    @JvmField
    var lowerBound: Any? = null

    @JvmField
    var upperBound: Any? = null

    @JvmField
    var lowerBoundVector: BoundVector = defaultLowerVector

    @JvmField
    var upperBoundVector: BoundVector = defaultUpperVector

    @JvmField
    val running: MutableState<Boolean> = mutableStateOf(false)

    @JvmField
    val animationState = AnimationValueState(initial)

    fun currentValue(): Any? = animationState.valueHolder.value

    /** The value with each dimension coerced into the current bounds. */
    fun clamp(value: Any?): Any? {
        val vector = converter.toVector(value) ?: return value
        val clamped = FloatArray(vector.size()) { i ->
            vector[i].coerceIn(lowerBoundVector[i], upperBoundVector[i])
        }
        return converter.fromVector(BoundVector(*clamped))
    }
}

/** Spacing values in dp. */
object SpacingTokens {
    const val middle = 8f
    const val large = 16f
}
