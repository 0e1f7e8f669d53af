/*
 * Robolectric tests for saved accounts: switching, removing from the login and settings screens,
 * MAC migration on the panel, and the switch-account dialog. Each test instance starts its own
 * panel and Xtream HTTP servers in field initializers, points cbplayer.panel.url at the panel and
 * stores a branding snapshot naming the Xtream server before any test body runs. Tests get view
 * models from AppGraph.current's factory and call them. settle then pumps the main looper until
 * the account store or the panel reaches the expected state. tearDown stops both servers.
 */
package com.torbevio.cbplayer.feature.login

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.AppGraph
import app.MacAddressUtil
import app.MacMigrationService
import app.SwitchAccountDialogContent
import com.cbplayer.mania.R
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer
import stubs.xtream.XtreamServer

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * This is not a rule on its own; it runs only through the chain below, inside the activity
     * registration.
     */
    private val compose = createComposeRule()

    // The manifest declares no ComponentActivity for the compose rule to start, so it is added first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                // base is the compose rule that around adds, so it starts only after the activity
                // is registered.
                base.evaluate()
            }
        }
    }.around(compose)
    private val panel = PanelServer().start()
    private val x = XtreamServer().start()
    /**
     * Read once per instance; every save, view model and migration below goes through this graph.
     */
    private val g = AppGraph.current
    /**
     * The MAC as the app computes it; the panel lookups in these tests use this value.
     */
    private val mac = g.macAddressUtil.getMac()

    init {
        // Set per instance, because each test's panel listens on a new ephemeral port.
        System.setProperty("cbplayer.panel.url", panel.url())
        // The server name S and this URL are the same values that save passes and the provisioning
        // assertions compare.
        val json = """{"xtreamServers":[{"name":"S","url":"${x.url()}","priority":1}]}"""
        // updateData replaces the whole snapshot, so only the branding field is set.
        runBlocking { g.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() } }
    }

    @After
    fun tearDown() {
        panel.stop(); x.stop()
    }

    /** Runs main-looper work until done holds; fails when it has not after 10 s. */
    private fun settle(done: () -> Boolean) {
        // The deadline is wall-clock time, so slow background work counts against the 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass advances the main looper's clock by 20 ms and runs what is due, then
            // sleeps so server and coroutine threads can progress; done is checked first, so an
            // already true condition returns at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * The first value of the data flow is the currently persisted AccountsState.
     */
    private fun state() = runBlocking { g.accountsStore.dataStore.data.first() }

    private fun save(user: String): Account {
        runBlocking { g.accountsStore.saveAccount(user, "pw", mac, x.url(), "S", 0, 0) }
        // last picks the newest entry with that username and throws NoSuchElementException if none
        // was stored.
        return state().accountsList.last { it.username == user }
    }

    /**
     * Each call builds a new LoginViewModel, so state never carries over between calls.
     */
    private fun login() = g.viewModelFactory.create(LoginViewModel::class.java)

    @Test
    fun switchMakesTheAccountActiveLogsInAndRegistersTheDevice() {
        x.addUser("ana", "pw", "Active", null, 1, "")
        val ana = save("ana")
        save("bob")
        runBlocking { g.accountsStore.clearActiveSession() }
        val vm = login()
        vm.switchAccount(ana)
        // Waits for both effects of the switch; exactly one panel entry shows that only the chosen
        // account was registered.
        settle { vm.uiState.value.loginSuccess && panel.provisionedAccounts(mac).size() == 1 }
        assertEquals(ana.id, state().activeAccountId)
        val registered = panel.provisionedAccounts(mac)[0].asJsonObject
        // Compares three fields of the registered entry in one assertion, in the order of the key
        // list.
        assertEquals(listOf("ana", x.url(), "S"), listOf("username", "server_url", "server_name").map { registered[it].asString })
    }

    @Test
    fun failedSwitchShowsTheErrorAndMarksTheAccountActiveOnlyWhenNoneIs() {
        // This test adds no user to its Xtream server, so every login with these accounts is
        // refused.
        val ana = save("ana")
        val bob = save("bob")
        val vm = login()
        vm.switchAccount(ana)
        settle { vm.uiState.value.errorMessage != null }
        assertNotNull(vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.loginSuccess)
        assertEquals(bob.id, state().activeAccountId)
        runBlocking { g.accountsStore.clearActiveSession() }
        vm.switchAccount(ana)
        // With no account active, even the failed switch records the chosen account as active,
        // which is what this waits for.
        settle { state().activeAccountId.isNotEmpty() }
        assertEquals(ana.id, state().activeAccountId)
    }

    @Test
    fun removalOnLoginKeepsThePanelWhileSettingsAlsoDeletesTheProvisioning() {
        val ana = save("ana")
        val bob = save("bob")
        // Both accounts are provisioned directly so that each removal path can be checked against
        // the panel's list.
        panel.provision(mac, "ana", "pw", x.url(), "S")
        panel.provision(mac, "bob", "pw", x.url(), "S")
        login().removeAccount(bob)
        settle { state().accountsCount == 1 }
        assertEquals(listOf(ana.id), state().accountsList.map { it.id })
        assertEquals("", state().activeAccountId)
        // Both panel entries remain: the login path removed the account only from local storage.
        assertEquals(2, panel.provisionedAccounts(mac).size())

        g.viewModelFactory.create(SettingsViewModel::class.java).removeAccount(ana)
        settle { panel.provisionedAccounts(mac).size() == 1 }
        assertEquals(0, state().accountsCount)
        // The remaining entry is bob's, so the settings path deleted only the provisioning of the
        // account it removed.
        assertEquals("bob", panel.provisionedAccounts(mac)[0].asJsonObject["username"].asString)
    }

    @Test
    fun macMigrationMovesTheLegacyProvisioningToTheDeviceMac() {
        val legacy = "02:11:22:33:44:55"
        val device = "0C:00:00:00:00:01"
        // commit returns only after the write, so the legacy value is stored before migrate runs.
        g.application.getSharedPreferences("cbplayer_mac", 0).edit().putString("persisted_mac", legacy).commit()
        panel.provision(legacy, "ana", "pw", x.url(), "S")
        // A device whose hardware MAC reads as device, whatever this machine has.
        val service = MacMigrationService(g.application, MacAddressUtil(g.application) { device })
        runBlocking { service.migrate() }
        assertEquals("ana", panel.provisionedAccounts(device)[0].asJsonObject["username"].asString)
    }

    @Test
    fun switchDialogListsSavedAccountsUntilConnecting() {
        val ana = save("ana")
        val bob = save("bob")
        var switched: Any? = null
        // This is Compose state, so setting it later recomposes the dialog without another
        // setContent.
        var connecting by mutableStateOf(false)
        compose.setContent { SwitchAccountDialogContent(connecting, listOf(ana, bob), {}, "ana", { switched = it }, {}) }
        compose.onNodeWithText("ana").assertIsDisplayed()
        compose.onNodeWithText("bob").performClick()
        // assertSame checks that the click passes the very Account instance from the list, not an
        // equal copy.
        assertSame(bob, switched)
        connecting = true
        compose.onNodeWithText("bob").assertDoesNotExist()
        compose.onNodeWithText(g.application.getString(R.string.login_connecting)).assertIsDisplayed()
    }
}
