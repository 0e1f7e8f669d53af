/*
 * main sets cbplayer.panel.url to the running panel before JUnitCore starts the nested Robolectric
 * test, so the property is in place for the whole run. It reports failures on stderr and turns the
 * result into the process exit code. The test finds the Compose root in the activity's view tree
 * and prints every Text semantics value it holds.
 */
package start

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.AppGraph
import com.torbevio.cbplayer.MainActivity
import com.torbevio.cbplayer.feature.splash.SplashViewModel
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

/**
 * The start command (build/start.sh): starts the panel stand-in, then launches the app under
 * Robolectric as a launcher does, builds MainActivity through setup() and runs the main looper
 * until the splash has run. It prints the text on screen and the splash's state.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val panel = PanelServer().start()
        System.setProperty("cbplayer.panel.url", panel.url())
        val result = JUnitCore.runClasses(Start::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        panel.stop()
        // System.exit ends the JVM even if threads started during the run are still alive; the
        // code is 1 when any test failed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Start {
        @Test
        fun start() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // The provider uses the activity's ViewModelStore, so if the activity already created
            // a SplashViewModel with this factory, this is the same instance.
            val splash = ViewModelProvider(activity, AppGraph.current.viewModelFactory)[SplashViewModel::class.java]
            val end = System.currentTimeMillis() + 20_000
            while (!splash.uiState.value.toString().startsWith("NavigateTo")) {
                check(System.currentTimeMillis() < end) { "the splash did not finish: ${splash.uiState.value}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // One more pass runs work posted by the last state change before the screen is read.
            shadowOf(Looper.getMainLooper()).idle()
            val root = root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
            println("Screen: " + texts(root).joinToString(" | "))
            println("Splash state: ${splash.uiState.value}")
        }

        /**
         * Depth-first search of the view tree for the first view that is a Compose test root; null
         * when none is found.
         */
        private fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

        /**
         * Pre-order walk: a node's own Text values come before those of its children, and nodes
         * without Text add nothing.
         */
        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    }
}
