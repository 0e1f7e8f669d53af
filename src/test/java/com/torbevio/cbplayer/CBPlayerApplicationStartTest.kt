/*
 * Checks what CBPlayerApplication.onCreate leaves behind. It marks the session active, installs
 * the global exception handler and registers an observer that mirrors foreground state into the
 * app_session preferences. The second test leaves a foreground flag as a killed run would and
 * calls onCreate again. That upload sends exactly one abnormal_exit report to the stub panel, and
 * a crash recorded afterwards is what pendingCrashReport returns.
 */
package com.torbevio.cbplayer

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class CBPlayerApplicationStartTest {
    @Test
    fun onCreateStartsTheSessionAndRegistersTheObserver() {
        val app = ApplicationProvider.getApplicationContext<CBPlayerApplication>()
        val prefs = app.getSharedPreferences("app_session", Context.MODE_PRIVATE)
        // The default false means only a stored true passes.
        assertTrue(prefs.getBoolean("session_active", false))
        // The handler is installed last: onCreate ran to its end.
        assertSame(app.globalExceptionHandler, Thread.getDefaultUncaughtExceptionHandler())

        // The registered observer hears the process lifecycle.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Each check uses the opposite default, so a missing key fails both.
        assertTrue(prefs.getBoolean("in_foreground", false))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(prefs.getBoolean("in_foreground", true))
    }

    @Test
    fun theNextStartUploadsTheReportTheLastRunLeft() {
        val panel = PanelServer().start()
        // The property must be set before onCreate runs so the upload goes to the stub; finally
        // clears it.
        System.setProperty("cbplayer.panel.url", panel.url())
        try {
            val app = ApplicationProvider.getApplicationContext<CBPlayerApplication>()
            // The run was killed in the foreground; the next start (onCreate) uploads that.
            app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().putBoolean("in_foreground", true).commit()
            // Robolectric already ran onCreate when it built the application; this second call is
            // the start that finds the flag.
            app.onCreate()
            val end = System.currentTimeMillis() + 10_000
            while (panel.crashReports().isEmpty()) {
                check(System.currentTimeMillis() < end) { "no report reached the panel" }
                Thread.sleep(20)
            }
            // single() also checks that exactly one report was sent.
            assertEquals("abnormal_exit", JSONObject(panel.crashReports().single()).getString("type"))
            // The new session has begun; a stored crash comes before an abnormal exit.
            assertEquals(null, app.abnormalExitDetector.pendingCrashReport())
            app.abnormalExitDetector.preferences().edit().putBoolean("in_foreground", true).commit()
            app.abnormalExitDetector.recordCrash(Thread.currentThread(), IllegalStateException("boom"))
            // With in_foreground set and a crash recorded, the pending report is the crash,
            // carrying its message.
            assertEquals("boom", JSONObject(app.abnormalExitDetector.pendingCrashReport()!!).getString("message"))
        } finally {
            panel.stop()
            System.clearProperty("cbplayer.panel.url")
        }
    }
}
