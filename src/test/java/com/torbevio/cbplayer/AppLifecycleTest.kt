/*
 * Tests of CBPlayerApplication's reactions to the process lifecycle: the presence heartbeat, the
 * VPN failsafe armed in the background, teardown in onDestroy, and the locale wrapper. Each test
 * moves ProcessLifecycleOwner's registry by hand with move(), and the stub panel hands this
 * device's MAC a VPN endpoint. Much of the work runs asynchronously, so await() idles the main
 * looper until a condition holds. tearDown always ends in ON_STOP, which the first test shows
 * cancels the heartbeat.
 */
package com.torbevio.cbplayer

import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import app.AppBackgroundTask
import app.LocaleContextWrapper
import app.VpnConnectedState
import app.VpnDisconnectedState
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    private val panel = PanelServer().start()
    private val app get() = ApplicationProvider.getApplicationContext<CBPlayerApplication>()
    private val owner get() = ProcessLifecycleOwner.get()
    /**
     * mac and vpn are getters, so each read sees the current MAC and the current WireGuard state.
     */
    private val mac get() = app.macAddressUtil.getMac()
    private val vpn get() = app.wireGuardManager.state.value

    @Before
    fun setUp() {
        System.setProperty("cbplayer.panel.url", panel.url())
        // The heartbeat asks the panel for this VPN, which is what turns vpn into
        // VpnConnectedState.
        panel.setVpn(mac, """{"endpoint":"127.0.0.1:51820"}""")
    }

    @After
    fun tearDown() {
        move(Event.ON_STOP)
        panel.stop()
    }

    /**
     * Throws ClassCastException if the process lifecycle is not a LifecycleRegistry.
     */
    private fun move(event: Event) = (owner.lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

    /**
     * Idles the main looper on every round so work posted there can run; fails after 10 s.
     */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Reads the private backgroundFailsafeJob by reflection, so renaming that field breaks these
     * tests at run time.
     */
    private fun failsafe() = CBPlayerApplication::class.java.getDeclaredField("backgroundFailsafeJob")
        .apply { isAccessible = true }.get(app) as Job?

    @Test
    fun heartbeatRunsWhileInTheForeground() {
        move(Event.ON_START)
        val job = app.presenceHeartbeatManager.heartbeatJob!!
        // The beat asks the panel for the device's VPN.
        await { vpn is VpnConnectedState }
        // A second onStart while a heartbeat runs keeps the same job instead of starting another.
        app.onStart(owner)
        assertSame(job, app.presenceHeartbeatManager.heartbeatJob)
        move(Event.ON_STOP)
        assertTrue(job.isCancelled)
        assertNull(app.presenceHeartbeatManager.heartbeatJob)
    }

    @Test
    fun vpnFailsafeIsArmedInTheBackgroundCancelledOnReturnAndRestored() {
        move(Event.ON_START)
        await { vpn is VpnConnectedState }
        // In the foreground no failsafe is armed; ON_STOP arms one.
        assertNull(failsafe())
        move(Event.ON_STOP)
        val armed = failsafe()!!
        // Released and granted again, so the connection awaited below is the restarted heartbeat's.
        runBlocking { app.wireGuardManager.disconnect() }
        panel.setVpn(mac, """{"endpoint":"127.0.0.1:51820"}""")
        move(Event.ON_START)
        // Returning to the foreground cancels the armed failsafe.
        assertTrue(armed.isCancelled)
        await { vpn is VpnConnectedState }

        // The failsafe's body, its two minutes skipped: the VPN is released.
        runTest { AppBackgroundTask(app, null, 2).invoke(this) }
        assertEquals(VpnDisconnectedState, vpn)
        assertTrue(app.vpnDisconnectedByFailsafe)
        // The panel no longer holds a VPN for this MAC after the failsafe.
        assertFalse(panel.hasVpn(mac))
        // Back in the foreground (heartbeat still running), the VPN is restored once.
        panel.setVpn(mac, """{"endpoint":"127.0.0.1:51820"}""")
        // The registry is already started, so onStart is called directly to act as the return.
        app.onStart(owner)
        assertFalse(app.vpnDisconnectedByFailsafe)
        await { vpn is VpnConnectedState }
    }

    @Test
    fun destroyEndsTheSessionReleasesTheVpnAndDeletesTheImageCache() {
        val dir = File(app.cacheDir, "session_image_cache")
        // The image loader's disk cache lives in session_image_cache under cacheDir.
        assertEquals(dir.path, app.newImageLoader().diskCache!!.directory.toString())
        // A nested file, so the deletion checked below has to remove subdirectories too.
        File(dir, "a/b").apply { parentFile!!.mkdirs(); writeText("x") }
        runBlocking { app.wireGuardManager.connect() }
        app.onDestroy(owner)
        // The default true means a missing key fails the check, as well as a stored true.
        assertFalse(app.getSharedPreferences("app_session", Context.MODE_PRIVATE).getBoolean("session_active", true))
        // Both the deletion and the disconnect finish asynchronously after onDestroy returns.
        await { !dir.exists() && vpn == VpnDisconnectedState }
        assertFalse(panel.hasVpn(mac))
    }

    @Test
    fun localeWrapperAppliesTheSavedPanelLocale() {
        val system = Locale.getDefault()
        // With no saved locale, wrap hands back the same context.
        assertSame(app, LocaleContextWrapper.wrap(app))
        // commit() writes synchronously, so the wrap below reads the new value.
        app.getSharedPreferences("cbplayer_settings", Context.MODE_PRIVATE).edit().putString("panel_locale", "es-ES").commit()
        try {
            assertEquals(Locale("es", "ES"), LocaleContextWrapper.wrap(app).resources.configuration.locales[0])
            assertEquals(Locale("es", "ES"), Locale.getDefault())
        } finally {
            // wrap also changes the process-wide default locale, so the finally block restores it
            // for later tests.
            Locale.setDefault(system)
        }
    }
}
