/*
 * Launches MainActivity under a Compose rule against a stub panel. It checks that MainActivity is
 * the launcher activity, that the splash sends the panel a single challenge naming the package,
 * and that the licence checker's default block message is then shown.
 */
package com.torbevio.cbplayer

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.AppGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val panel = PanelServer().start()

    init {
        // Runs during construction, before the rule launches the activity, so the splash reaches
        // the stub.
        System.setProperty("cbplayer.panel.url", panel.url())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        panel.stop()
        System.clearProperty("cbplayer.panel.url")
    }

    @Test
    fun launcherRunsTheSplashAndShowsTheBlockMessage() {
        val app = compose.activity.application
        // The package's launch intent resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val end = System.currentTimeMillis() + 10_000
        // The main looper is idled each round so the splash's posted work can proceed; fails after
        // 10 s.
        while (panel.challenges().isEmpty()) {
            check(System.currentTimeMillis() < end) { "the splash's challenge never reached the panel" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Exactly one challenge arrives, and it carries the package name.
        assertEquals(listOf(app.packageName), panel.challenges())
        compose.onNodeWithText(AppGraph.current.licenseChecker.getDefaultBlockMessage()).assertIsDisplayed()
    }
}
