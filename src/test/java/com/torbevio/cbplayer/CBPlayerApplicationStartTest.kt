package com.torbevio.cbplayer

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CBPlayerApplicationStartTest {
    @Test
    fun onCreateStartsTheSessionAndRegistersTheObserver() {
        val app = ApplicationProvider.getApplicationContext<CBPlayerApplication>()
        val prefs = app.getSharedPreferences("app_session", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("session_active", false))
        // The handler is installed last: onCreate ran to its end.
        assertSame(app.globalExceptionHandler, Thread.getDefaultUncaughtExceptionHandler())

        // The registered observer hears the process lifecycle.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(prefs.getBoolean("in_foreground", false))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(prefs.getBoolean("in_foreground", true))
    }
}
