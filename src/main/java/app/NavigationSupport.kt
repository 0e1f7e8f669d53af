package app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Thin navigation pieces (the androidx.navigation Navigator API) that ComposeNavigator builds on;
// navigation is not among the build's packages.

/** The name a navigator is registered under (Navigator.Name). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class NavigatorName(val value: String)

/** A screen a navigator can show (NavDestination). */
open class NavigationDestination(val navigator: BaseNavigator)

/** A destination shown with its composable content (ComposeNavigator.Destination). */
class ComposableDestination(navigator: BaseNavigator, val content: ComposableLambda) : NavigationDestination(navigator)

/** One entry of the back stack (NavBackStackEntry). */
class BackStackEntry(val destination: NavigationDestination)

/** Options of a navigation (NavOptions). */
class NavigationOptions

/** The back stack and the entries in transition that a navigator works on (NavigatorState). */
class NavigatorState {
    private val entries = MutableStateFlow<List<BackStackEntry>>(emptyList())
    val backStack: StateFlow<List<BackStackEntry>> = entries
    val transitionsInProgress = MutableStateFlow<Set<BackStackEntry>>(emptySet())

    fun push(entry: BackStackEntry) {
        entries.value = entries.value + entry
    }

    /** Removes entry and every entry above it; this thin state keeps no saved state. */
    @Suppress("UNUSED_PARAMETER")
    fun pop(entry: BackStackEntry, saveState: Boolean) {
        val index = entries.value.indexOfFirst { it === entry }
        if (index < 0) return
        val removed = entries.value.subList(index, entries.value.size).toSet()
        entries.value = entries.value.subList(0, index)
        transitionsInProgress.value = transitionsInProgress.value - removed
    }
}

/** A navigator (Navigator): creates its destinations and moves its back stack. */
abstract class BaseNavigator {
    val navigatorState = NavigatorState()

    abstract fun createDestination(): NavigationDestination

    open fun push(entry: BackStackEntry, saveState: Boolean) {}

    open fun popBackStack(list: List<BackStackEntry>, options: NavigationOptions) {}
}

/** The default content of a composable destination: the shared empty composable lambda. */
object DefaultComposables {
    val content: ComposableLambda get() = ComposableSingletons.lambdaInstance
}

/** Bodies of the shared composable lambdas. */
object LambdaTable {
    /** Draws nothing: the (entry, composer, changed) form of an empty composable. */
    @JvmField
    val content: (Any?, Composer, Int) -> Unit = { _, _, _ -> }
}

/** What ActionContinuation runs. */
fun interface ActionHost {
    suspend fun perform()
}
