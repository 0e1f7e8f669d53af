package app

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.favorites.FavoritesHelper
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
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
    private val server = "http://127.0.0.1:1"

    @Before
    fun setUp() {
        panel = PanelServer().start()
        System.setProperty("cbplayer.panel.url", panel.url())
    }

    @After
    fun tearDown() {
        panel.stop()
        System.clearProperty("cbplayer.panel.url")
    }

    /** Runs main-looper work until cond holds (background requests included). */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun brandingIsReadFromThePanelAndAnErrorGivesNone() = runBlocking {
        assertNull(g.panelDataSource.fetchPanelData())
        panel.setBranding("""{"name":"Mania","liveTv":false,"xtreamServers":[{"name":"A","url":"$server","priority":1}]}""")
        val config = g.panelDataSource.fetchPanelData()!!
        assertEquals("Mania", config.name())
        assertEquals(server, config.xtreamServers.single().url)
        assertFalse(config.aliveEnabled())
    }

    @Test
    fun provisioningRegisterGetReconcileAndDelete() = runBlocking {
        val mac = g.macAddressUtil.getMac()
        val service = g.deviceProvisionService
        val reply = service.registerDevice(DeviceRegistration(mac, server, "S", "ana", "p"))
        assertTrue(reply.isSuccessful && reply.body()!!.macFound())
        assertTrue(service.provision(mac).contains("\"ana\""))
        // The panel's refusal becomes an error response.
        assertEquals(400, service.sendLicenseReport(LicenseReport("", server, null, "ana", "p")).code())

        panel.provision("0E:00:00:00:00:01", "bia", "q", server, "S")
        SecureNativeApi.performDeviceProvisionReconcile("0E:00:00:00:00:01", mac)
        assertEquals(2, panel.provisionedAccounts(mac).size())

        // Removing an account in the settings deletes this device's record of it.
        g.viewModelFactory.create(SettingsViewModel::class.java)
            .removeAccount(Account.newBuilder().setId("x").setUsername("ana").setServerUrl(server).build())
        await { panel.provisionedAccounts(mac).size() == 1 }
        assertEquals("bia", panel.provisionedAccounts(mac)[0].asJsonObject["username"].asString)
    }

    @Test
    fun favoritesComeFromAnotherDeviceThenAreBackedUp() = runBlocking {
        val mac = "0A:00:00:00:00:01"
        g.accountsStore.saveProvisionedAccounts(
            mac, listOf(ProvisionedAccount("ana", "p", server, "S")), AccountsStore.buildAccountId("ana", server)
        )
        val account = g.accountsStore.getActiveAccount()!!
        val key = FavoritesHelper.generateUserKey(account)
        panel.putFavoritesBackup(
            "other",
            """{"username":"ana","server_url":"$server","mac":"0B:00:00:00:00:02","favorites":
            [{"streamId":7,"type":"LIVE","title":"Canal 7","addedAt":1,"userId":"other","isKids":false}]}"""
        )
        val service = g.favoritesBackupService
        service.backupAndRestore(listOf(account), mac, null)
        assertEquals(7, service.liveFavoritesRepository.getAll(key).single().streamId)
        assertNull(panel.favoritesBackup(key))

        // Now that the account has favourites they are saved under its own key.
        service.backupAndRestore(listOf(account), mac, null)
        assertEquals(7, panel.favoritesBackup(key)!![0].asJsonObject["streamId"].asInt)
        assertEquals(7, (service.restoreBackup(key) as BackupSuccess).favorites.single().streamId)
    }

    @Test
    fun notificationsFollowTheStoredTrialFlagAndAnErrorKeepsTheList() = runBlocking {
        panel.addNotification("""{"id":"all","title":"Oi"}""")
        panel.addNotification("""{"id":"trial","title":"Teste","audience":"trial"}""")
        val store = g.subscriptionStore
        g.notificationRepository.refresh()
        assertEquals(listOf("all"), store.notificationsState.value.map { it.id })
        store.dispatchRequest("1")
        g.notificationRepository.refresh()
        assertEquals(listOf("all", "trial"), store.notificationsState.value.map { it.id })
        panel.stop()
        g.notificationRepository.refresh()
        assertEquals(2, store.notificationsState.value.size)
    }

    @Test
    fun onlyAFailedLoginAttemptSendsAReport() {
        val collector = g.loginReportCollector
        collector.startAttempt("splash_mac", "ana", "0A:00:00:00:00:01", "p", false)
        collector.onSuccess()
        collector.startAttempt("login", "bia", "0A:00:00:00:00:01", "q", true)
        collector.reportError("auth", "http_401", "Não autorizado", true)
        await { panel.crashReports().isNotEmpty() }
        Thread.sleep(200)
        val report = JsonParser.parseString(panel.crashReports().single()).asJsonObject
        assertEquals("bia", report["username"].asString)
        assertEquals("auth", report["failure"].asJsonObject["step"].asString)
    }

    @Test
    fun sportsMatchesAreFilteredByDate() {
        panel.addSportsMatch("""{"id":1,"date":"2026-12-17"}""")
        panel.addSportsMatch("""{"id":2,"date":"2026-12-18"}""")
        val reply = JsonParser.parseString(SecureNativeApi.performSportsMatchesRequest("2026-12-18")).asJsonObject
        assertEquals(2, reply.getAsJsonArray("matches").single().asJsonObject.get("id").asInt)
    }

    @Test
    fun appUpdateReadsThePublishedVersion() = runBlocking {
        assertTrue(g.appUpdateService.fetchLatestVersionJson().contains("\"error\""))
        panel.setAppUpdate("""{"version_code":42,"version_name":"4.2","download_url":"$server/a.apk"}""")
        val info = Gson().fromJson(g.appUpdateService.fetchLatestVersionJson(), AppUpdateInfo::class.java)
        assertEquals(42L, info.versionCode())
    }

    @Test
    fun vpnFollowsThePanelGrantAndIsReleased() = runBlocking {
        val vpn = g.wireGuardManager
        assertFalse(vpn.connect())
        val mac = g.macAddressUtil.getMac()
        panel.setVpn(mac, """{"endpoint":"127.0.0.1:51820"}""")
        assertTrue(vpn.connect())
        assertTrue((vpn.state.value as VpnConnectedState).config.contains("51820"))
        vpn.disconnect()
        assertEquals(VpnDisconnectedState, vpn.state.value)
        assertFalse(panel.hasVpn(mac))
        assertFalse(vpn.connect())
    }

    @Test
    fun serverChallengeIsRefused() = runBlocking {
        val result = ServerChallengeManager.executeChallenge(g.application)
        assertEquals(ChallengeStatus.REFUSED, result.status)
        assertFalse(result.verified)
        assertEquals(listOf(g.application.packageName), panel.challenges())
    }

    @Test
    fun licenceStaysBlockedWhateverThePanelSays() = runBlocking {
        val checker = g.licenseChecker
        assertEquals(checker.getDefaultBlockMessage(), checker.blockStateFlow.value!!.reason)
        panel.setBranding("""{"name":"Mania","panelLicense":{"status":"active"}}""")
        assertNotNull(checker.checkLicense())
        assertNotNull(checker.blockStateFlow.value)
        assertFalse(SecureNativeApi.performSecurityCheck())
    }
}
