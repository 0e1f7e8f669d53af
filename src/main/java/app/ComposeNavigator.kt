/*
 * A navigator registered under the name "composable" whose destinations are ComposableDestination
 * objects with default content. Its back-stack changes go through the shared navigatorState, while
 * the Compose-observable dirtyFlag is set by push and cleared when popBackStack finishes.
 */
package app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@NavigatorName("composable")
class ComposeNavigator : BaseNavigator() {
    val dirtyFlag: MutableState<Boolean> = mutableStateOf(false)

    override fun createDestination(): NavigationDestination = ComposableDestination(this, DefaultComposables.content)

    override fun push(entry: BackStackEntry, saveState: Boolean) {
        navigatorState.pop(entry, saveState)
        dirtyFlag.value = true
    }

    override fun popBackStack(list: List<BackStackEntry>, options: NavigationOptions) {
        for (entry in list) {
            val stack = navigatorState.backStack
            val transitions = navigatorState.transitionsInProgress
            // Entries already in transition and on the back stack are skipped.
            if (transitions.value.any { it === entry } && stack.value.any { it === entry }) {
                continue
            }
            // The current top, if any, is added to the transitions before the entry, so both sides
            // are marked as in transition.
            stack.value.lastOrNull()?.let { transitions.value = transitions.value + it }
            transitions.value = transitions.value + entry
            navigatorState.push(entry)
        }
        dirtyFlag.value = false
    }
}
