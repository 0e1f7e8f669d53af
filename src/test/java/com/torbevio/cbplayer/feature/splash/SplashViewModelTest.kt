/*
 * Robolectric tests of the splash view model's start-up decisions: the update check, MAC
 * provisioning, login against the branding's servers, fallback to other saved accounts, the
 * dashboard shortcut and how provisioning replies map to results. Each instance starts a panel and
 * an Xtream server, points cbplayer.panel.url at the panel, adds one user and stores branding with
 * a single server that has live TV disabled. splash() builds a view model and pumps the main
 * looper until its state's text starts with NavigateTo, so each call runs one full start-up. save
 * and account() write account state straight into the store, bypassing the app's own save path.
 */
package com.torbevio.cbplayer.feature.splash

import android.os.Looper
import app.AccountsStore
import app.AppGraph
import app.ProvisionResult
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer
import stubs.xtream.XtreamServer

@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {
    private val panel = PanelServer().start()
    private val xtream = XtreamServer().start()
    private val g get() = AppGraph.current
    /**
     * This is a getter, so the MAC is computed again through the current graph on each use.
     */
    private val mac get() = g.macAddressUtil.getMac()

    @Before
    fun setUp() {
        System.setProperty("cbplayer.panel.url", panel.url())
        xtream.addUser("ana", "pw", "Active", "1900000000", 1, "")
        // The licence stays blocked, so logins read the stored branding's servers.
        brand("""{"name":"A","url":"${xtream.url()}","liveTv":false}""")
    }

    private fun brand(servers: String) = runBlocking {
        // The argument is placed inside the array, so callers pass one or more comma-separated
        // server objects.
        val json = """{"locale":"pt-BR","xtreamServers":[$servers]}"""
        g.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() }
    }

    @After
    fun tearDown() {
        panel.stop(); xtream.stop()
    }

    /** The splash as the app creates it, run until it navigates. */
    private fun splash(): SplashViewModel {
        val vm = g.viewModelFactory.create(SplashViewModel::class.java)
        val end = System.currentTimeMillis() + 20_000
        // The prefix test on toString accepts every NavigateTo state without listing them; the 20
        // s deadline is checked after each looper pass.
        while (!vm.uiState.value.toString().startsWith("NavigateTo")) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "splash stuck at ${vm.uiState.value}" }
            Thread.sleep(20)
        }
        return vm
    }

    /**
     * The id is built as AccountsStore builds it, so it matches ids that the app computes for the
     * same user and URL.
     */
    private fun account(user: String, url: String, until: Long = 0) = Account.newBuilder()
        .setId(AccountsStore.buildAccountId(user, url)).setUsername(user).setPassword("pw").setServerUrl(url)
        .setSessionValidUntilMs(until).build()

    /** Saves the accounts, the first one active. */
    private fun save(vararg accounts: Account) = runBlocking {
        g.accountsStore.dataStore.updateData {
            // This replaces the whole state, dropping accounts saved earlier; calling it with no
            // accounts throws on accounts[0].
            AccountsState.newBuilder().addAllAccounts(accounts.toList()).setActiveAccountId(accounts[0].id).build()
        }
    }

    /**
     * The !! fails the test with a NullPointerException when no account is active.
     */
    private fun active() = runBlocking { g.accountsStore.getActiveAccount()!! }

    @Test
    fun blockedPanelThenUpdateCheckAndLoginWithThePanelLocale() {
        panel.setAppUpdate("""{"version_code":2,"version_name":"2.0","download_url":"http://127.0.0.1/cb.apk"}""")
        // The licence stand-in refuses: the block state reaches the splash first. The panel answers
        // nothing while it is held, so no reply can move the splash on before this check.
        synchronized(panel) {
            val vm = g.viewModelFactory.create(SplashViewModel::class.java)
            assertEquals(SplashUiState.PanelSecurityBlocked(g.licenseChecker.getDefaultBlockMessage()), vm.uiState.value)
        }
        // A published update with a download URL sends the splash to the update screen.
        assertEquals(SplashUiState.NavigateToUpdate, splash().uiState.value)
        // The first challenge request carried the app's package name.
        assertEquals(g.application.packageName, panel.challenges()[0])

        // No download URL: no update; without any account the splash goes to the login.
        panel.setAppUpdate("""{"version_code":2,"download_url":""}""")
        val next = splash()
        assertEquals(SplashUiState.NavigateToLogin, next.uiState.value)
        // The branding's locale is saved and differs from the system's.
        assertEquals("pt-BR", g.settingsPreferences.prefs.value.getString("panel_locale", null))
        // The stored locale differs from the system's, so the activity is flagged for recreation.
        assertTrue(next.localeNeedsRecreate.value)
    }

    @Test
    fun macProvisioningLogsInAndGoesToPostLoginLoading() {
        panel.provision(mac, "ana", "pw", xtream.url(), "X")
        assertEquals(SplashUiState.NavigateToPostLoginLoading, splash().uiState.value)
        // The provisioned credentials became the active account, with the id derived from username
        // and server URL.
        assertEquals(AccountsStore.buildAccountId("ana", xtream.url()), active().id)
    }

    @Test
    fun activeAccountTriesEveryBrandingServer() {
        val other = XtreamServer().start()
        // The server with every section comes first; it refuses, the other one accepts.
        brand("""{"name":"A","url":"${xtream.url()}","liveTv":false},{"name":"B","url":"${other.url()}"}""")
        // The saved URL belongs to neither branding server, so login can succeed only by trying
        // the branding list.
        save(account("ana", "http://127.0.0.1:1"))
        assertEquals(SplashUiState.NavigateToPostLoginLoading, splash().uiState.value)
        // The refusing server was contacted before the splash settled on the working one.
        assertTrue(other.requests().isNotEmpty())
        assertEquals(xtream.url(), active().serverUrl)
        // The working server is reported to the panel as this device's.
        assertEquals(xtream.url(), panel.provisionedAccounts(mac)[0].asJsonObject["server_url"].asString)
        other.stop()
    }

    @Test
    fun otherSavedAccountIsTriedWhenTheActiveOneFails() {
        // bia is saved first, so it starts active, but no such user exists on the Xtream server;
        // the splash must fall back to ana.
        save(account("bia", xtream.url()), account("ana", xtream.url()))
        assertEquals(SplashUiState.NavigateToPostLoginLoading, splash().uiState.value)
        assertEquals("ana", active().username)
    }

    @Test
    fun validSessionGoesToDashboardOnlyWithACompleteCatalog() {
        val acc = account("ana", xtream.url(), Long.MAX_VALUE)
        save(acc)
        // Both passes mark every section present; only the last full sync time differs, 1 giving
        // the dashboard and 0 giving loading.
        for ((fullSyncAt, state) in listOf(1L to SplashUiState.NavigateToDashboard, 0L to SplashUiState.NavigateToPostLoginLoading)) {
            runBlocking {
                g.metaStore.dataStore.updateData {
                    XtreamCatalogMetaState.newBuilder().setServerUrl(acc.serverUrl).setAccountId(acc.id)
                        .setLastFullSyncAtMs(fullSyncAt).setHasLiveCategories(true).setHasLiveChannels(true)
                        .setHasVodCategories(true).setHasMovies(true).setHasSeriesCategories(true).setHasSeries(true).build()
                }
            }
            // Each pass builds a new splash, so it reads the meta state just written.
            assertEquals(state, splash().uiState.value)
        }
    }

    @Test
    fun provisionRepliesMapToResults() {
        // The view model has already finished start-up before its provisioning method is called
        // directly.
        val vm = splash()
        val other = "0E:00:00:00:00:09"
        runBlocking {
            // An empty MAC maps to NetworkError, the same result as a stopped panel, while an
            // unknown MAC maps to NotAuthorized.
            assertEquals(ProvisionResult.NetworkError, vm.tryProvisionByMac(""))
            assertEquals(ProvisionResult.NotAuthorized, vm.tryProvisionByMac(other))
            // Provisioned, but the server refuses the account.
            panel.provision(other, "ana", "wrong", xtream.url(), "X")
            assertEquals(ProvisionResult.NotAuthorized, vm.tryProvisionByMac(other))
            // tearDown's later stop does nothing, because stop sets the server to null and checks
            // for it.
            panel.stop()
            assertEquals(ProvisionResult.NetworkError, vm.tryProvisionByMac(other))
        }
    }
}
