/*
 * Robolectric tests of the Xtream login flow, run against a stub panel and two stub Xtream
 * servers, a and b. setUp points the panel URL property at the stub and stores branding that lists
 * both servers. It then registers the user ana on server a only. login() drives
 * authenticateWithFallback with the device key "AA:BB", and the tests check the effects through
 * the request counts each stub records, the active account, the stored expiry and the panel's
 * provisioning and crash-report endpoints.
 */
package app

import com.google.gson.JsonParser
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.panel.PanelServer
import stubs.xtream.XtreamServer

@RunWith(RobolectricTestRunner::class)
class XtreamLoginTest {
    /**
     * All three stubs start when the instance is built, so each test gets fresh servers; tearDown
     * stops them.
     */
    private val panel = PanelServer().start()
    private val a = XtreamServer().start()
    private val b = XtreamServer().start()
    /**
     * A getter, so every use reads AppGraph.current anew rather than one graph fixed at
     * construction.
     */
    private val g get() = AppGraph.current

    @Before
    fun setUp() {
        System.setProperty("cbplayer.panel.url", panel.url())
        // The licence stays blocked, so the login reads the stored branding (LicenseChecker's fallback).
        val json = """{"xtreamServers":[{"name":"b","url":"${b.url()}","priority":2},{"name":"a","url":"${a.url()}","priority":1}]}"""
        runBlocking { g.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() } }
        // The expiry 1900000000 and the 2 given here come back from the first test's login as
        // SuccessResult(1900000000L, "2").
        a.addUser("ana", "pw", "Active", "1900000000", 2, "")
    }

    @After
    fun tearDown() {
        panel.stop(); a.stop(); b.stop()
    }

    /**
     * "AA:BB" is also the key the panel files provisioned accounts under (see
     * provisionedAccounts("AA:BB")); preferred is null unless a test names a server.
     */
    private fun login(user: String = "ana", preferred: String? = null) = runBlocking {
        g.xtreamAuthService.authenticateWithFallback(LoginCredentials(user, "pw", "mac"), "AA:BB", preferred)
    }

    /**
     * The !! makes this throw when no account is active, so it must follow a successful login.
     */
    private fun active() = runBlocking { g.accountsStore.getActiveAccount()!! }

    @Test
    fun loginTriesOrderedServersUserAgentRetryRegisteredAndPreferredServer() {
        // a answers its next request with 503 once, then serves normally.
        a.failNext(503, "")
        assertEquals(AuthResult.SuccessResult(1900000000L, "2"), login())
        // a (priority 1) failed, b refused the user, then a answered the user-agent pass before b.
        assertEquals(listOf("", ""), a.requests())
        assertEquals(1, b.requests().size)
        assertEquals(a.url(), active().serverUrl)
        assertEquals(1900000000L, runBlocking { g.subscriptionStore.readStoredExpiry() })
        // The successful login registered the account with the panel, recording server a.
        val registered = panel.provisionedAccounts("AA:BB")[0].asJsonObject
        assertEquals(a.url(), registered["server_url"].asString)

        // The server the account is registered on comes first, whatever the priorities.
        b.addUser("ana", "pw", "Active", null, 1, "")
        assertTrue(login() is AuthResult.SuccessResult)
        // a's count goes from 2 to 3 and b's stays 1, although b now also knows ana.
        assertEquals(3, a.requests().size)
        assertEquals(1, b.requests().size)

        // An account switch goes to its own server only.
        assertTrue(login(preferred = b.url()) is AuthResult.SuccessResult)
        // a's count stays 3: with a preferred server only that one is asked.
        assertEquals(3, a.requests().size)
        assertEquals(b.url(), active().serverUrl)

        // checkSession reports the logged-in session, and clearSession ends it.
        assertTrue(runBlocking { g.xtreamAuthService.checkSession() })
        runBlocking { g.xtreamAuthService.clearSession() }
        assertFalse(runBlocking { g.xtreamAuthService.checkSession() })
    }

    /** Outcomes recorded for server a, as the failed login's report reaches the panel. */
    private fun outcomes(user: String, vararg failures: Pair<Int, String>): List<String> {
        // Each queued failure is used by one request to a, in order, so n failures yield n
        // recorded outcomes for a.
        failures.forEach { a.failNext(it.first, it.second) }
        val collector = g.loginReportCollector
        // Opens a report for this attempt; reportFailure later closes it and sends it.
        collector.startAttempt("login", user, "mac", "pw", true)
        // Without a saved account, the offline fallback refuses the credentials.
        assertEquals(AuthResult.InvalidCredentials, login(user))
        // The count taken before reporting lets the wait tell the new report apart from any
        // earlier ones.
        val sent = panel.crashReports().size
        collector.reportFailure("login", "failed", null, false)
        val end = System.currentTimeMillis() + 5_000
        // The report reaches the panel asynchronously, so this polls for up to 5 s.
        while (panel.crashReports().size == sent) {
            check(System.currentTimeMillis() < end) { "no report reached the panel" }
            Thread.sleep(20)
        }
        val report = JsonParser.parseString(panel.crashReports().last()).asJsonObject
        // Keeps only a's entries, in request order, as outcome strings.
        return report["servers"].asJsonArray.map { it.asJsonObject }
            .filter { it["url"].asString == a.url() }.map { it["outcome"].asString }
    }

    @Test
    fun httpStatusAndUserInfoMapping() {
        // The same status maps by body: 403 with an HTML body is network_error, while 403 with a
        // JSON body is invalid_credentials, like 401.
        assertEquals(
            listOf("invalid_credentials", "network_error", "invalid_credentials"),
            outcomes("ana", 401 to "", 403 to "<html>Forbidden</html>", 403 to "{}")
        )
        // 429 gives unknown, 500 server_error and 504 network_error.
        assertEquals(listOf("unknown", "server_error", "network_error"), outcomes("ana", 429 to "", 500 to "", 504 to ""))
        // A 200 whose body is HTML, not user info, gives unknown.
        assertEquals("unknown", outcomes("ana", 200 to "<html></html>", 401 to "", 401 to "")[0])
        a.addUser("ban", "pw", "Banned", null, 0, "")
        // The user's status, not the HTTP status, decides these three: Banned gives
        // account_blocked, Disabled with the max-connections message gives device_limit, and an
        // unknown user gives invalid_credentials.
        assertEquals("account_blocked", outcomes("ban")[0])
        a.addUser("max", "pw", "Disabled", null, 3, "Max connections reached")
        assertEquals("device_limit", outcomes("max")[0])
        assertEquals("invalid_credentials", outcomes("nobody")[0])

        // exp_date in milliseconds is read as seconds too.
        a.addUser("ms", "pw", "Active", "1900000000000", 0, "")
        // 1900000000000 becomes 1900000000, the same value a seconds expiry gives; "0" is the 0
        // passed to addUser.
        assertEquals(AuthResult.SuccessResult(1900000000L, "0"), login("ms"))

        // Without the native module's allowed domain no server is asked.
        System.clearProperty("cbplayer.panel.url")
        assertEquals(AuthResult.UnknownError("Erro de validação do sistema"), login())
    }

    @Test
    fun offlineLoginAndSessionOnlyWithinAWeekOfTheLastOnlineLogin() {
        login()
        val id = active().id
        val day = 86_400_000L
        a.failNext(500, "")
        // The online login above saved ana, so with a failing the saved account is accepted
        // offline, giving expiry 0 and "0".
        assertEquals(AuthResult.SuccessResult(0L, "0"), login())

        // 8 days back puts the last online login outside the week, so the offline fallback refuses
        // with NetworkError and the session check fails.
        runBlocking { g.accountsStore.updateSession(id, 0L, System.currentTimeMillis() - 8 * day, null) }
        a.failNext(500, "")
        assertEquals(AuthResult.NetworkError, login())
        assertFalse(runBlocking { g.xtreamAuthService.checkSession() })

        // 6 days back is inside the week: the session check passes and pushes sessionValidUntilMs
        // past now.
        runBlocking { g.accountsStore.updateSession(id, 0L, System.currentTimeMillis() - 6 * day, null) }
        assertTrue(runBlocking { g.xtreamAuthService.checkSession() })
        assertTrue(active().sessionValidUntilMs > System.currentTimeMillis())
    }
}
