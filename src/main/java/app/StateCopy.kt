package app

/**
 * The copy$default rule of the screens' state data classes: bit i of masks[i / 32] set keeps the
 * current value of field i, a clear bit takes the given value. Fields are the primary
 * constructor's parameters, read back through componentN.
 */
object StateCopy {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Any> copy(state: T, masks: IntArray, vararg values: Any?): T {
        val type = state.javaClass
        val constructor = type.declaredConstructors.first { !it.isSynthetic && it.parameterCount == values.size }
        val args = Array(values.size) { i ->
            if ((masks[i / 32] ushr (i % 32)) and 1 != 0) type.getMethod("component${i + 1}").invoke(state) else values[i]
        }
        return constructor.newInstance(*args) as T
    }
}
