/*
 * Drives each panel request family through SecureNativeApi and the app's services against a local
 * PanelServer stub. The stub's URL reaches the app through the cbplayer.panel.url system property,
 * set in setUp and cleared in tearDown so later tests do not inherit it. The tests cover the
 * branding fetch, device provisioning and reconcile, sports matches, login failure reports, and
 * the licence block that no panel answer lifts.
 */
package app

import android.os.Looper
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

/** Each panel request family through SecureNativeApi, the native stand-in and the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeRequestsTest {
    private lateinit var panel: PanelServer
    private val g get() = AppGraph.current
    /**
     * An Xtream server URL used only as data in branding and provisioning records; these tests
     * only compare it.
     */
    private val server = "http://127.0.0.1:1"

    @Before
    fun setUp() {
        panel = PanelServer().start()
        // Set before any request, so the panel client is aimed at this test's stub.
        System.setProperty("cbplayer.panel.url", panel.url())
    }

    @After
    fun tearDown() {
        panel.stop()
        System.clearProperty("cbplayer.panel.url")
    }

    /** Runs main-looper work until cond holds (background requests included). */
    private fun await(cond: () -> Boolean) {
        // A 10-second deadline, then check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Runs callbacks posted to the main looper, which otherwise would not run under
            // Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun brandingIsReadFromThePanelAndAnErrorGivesNone() = runBlocking {
        // With no branding configured on the stub, the fetch gives null.
        assertNull(g.panelDataSource.fetchPanelData())
        panel.setBranding("""{"name":"Mania","liveTv":false,"xtreamServers":[{"name":"A","url":"$server","priority":1}]}""")
        val config = g.panelDataSource.fetchPanelData()!!
        assertEquals("Mania", config.name())
        assertEquals(server, config.xtreamServers.single().url)
        // The branding's "liveTv": false shows up here as aliveEnabled() being false.
        assertFalse(config.aliveEnabled())
    }

    @Test
    fun provisioningRegisterGetReconcileAndDelete() = runBlocking {
        val mac = g.macAddressUtil.getMac()
        val service = g.deviceProvisionService
        val reply = service.registerDevice(DeviceRegistration(mac, server, "S", "ana", "p"))
        // A successful registration reports that the MAC was found.
        assertTrue(reply.isSuccessful && reply.body()!!.macFound())
        assertTrue(service.provision(mac).contains("\"ana\""))
        // The panel's refusal becomes an error response.
        assertEquals(400, service.sendLicenseReport(LicenseReport("", server, null, "ana", "p")).code())

        panel.provision("0E:00:00:00:00:01", "bia", "q", server, "S")
        // Reconciles the other MAC's provisioning onto this device.
        SecureNativeApi.performDeviceProvisionReconcile("0E:00:00:00:00:01", mac)
        // Afterwards this device holds two accounts: the one registered above and the other MAC's.
        assertEquals(2, panel.provisionedAccounts(mac).size())
    }

    @Test
    fun sportsMatchesOfTheDateAskedComeFromThePanel() {
        panel.addSportsMatch("""{"date":"2026-12-21","home":"Flamengo","away":"Santos"}""")
        // The request for that date returns the one match added above.
        val reply = JsonParser.parseString(SecureNativeApi.performSportsMatchesRequest("2026-12-21")).asJsonObject
        assertEquals("Flamengo", reply["matches"].asJsonArray.single().asJsonObject["home"].asString)
    }

    @Test
    fun onlyAFailedLoginAttemptSendsAReport() {
        val collector = g.loginReportCollector
        collector.startAttempt("splash_mac", "ana", "0A:00:00:00:00:01", "p", false)
        // A successful attempt ends without any report.
        collector.onSuccess()
        collector.startAttempt("login", "bia", "0A:00:00:00:00:01", "q", true)
        collector.reportError("auth", "http_401", "Não autorizado", true)
        await { panel.crashReports().isNotEmpty() }
        // Waits a little longer, so that a second report, if one were sent, would make single()
        // fail.
        Thread.sleep(200)
        val report = JsonParser.parseString(panel.crashReports().single()).asJsonObject
        assertEquals("bia", report["username"].asString)
        assertEquals("auth", report["failure"].asJsonObject["step"].asString)
    }

    @Test
    fun licenceStaysBlockedWhateverThePanelSays() = runBlocking {
        val checker = g.licenseChecker
        // The checker is blocked with the default message before any panel answer.
        assertEquals(checker.getDefaultBlockMessage(), checker.blockStateFlow.value!!.reason)
        panel.setBranding("""{"name":"Mania","panelLicense":{"status":"active"}}""")
        // An active panel licence still gives a config, but the block state stays set.
        assertNotNull(checker.checkLicense())
        assertNotNull(checker.blockStateFlow.value)
        assertFalse(SecureNativeApi.performSecurityCheck())
    }
}
