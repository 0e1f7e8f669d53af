/*
 * Robolectric tests of the post-login loading view model against a local Xtream server. In setUp,
 * that server gets one user and one category and one item for each of live, VOD and series, and
 * the app saves an account for it. Each test writes branding into the panel repository and then
 * calls load, which builds a fresh view model and polls its state. A second load in the same test
 * therefore sees the newer branding. The assertions cover per-section steps, the section flags
 * taken from branding, the lite plan, and handling of server errors and refused credentials.
 */
package com.torbevio.cbplayer.feature.postloginloading

import android.os.Looper
import app.AccountsStore
import app.AppGraph
import app.LoadingPhase.LIVE_TV
import app.LoadingPhase.MOVIES
import app.LoadingPhase.PREPARING_USE
import app.LoadingPhase.SERIES
import app.LoadingStep
import app.PostLoginUiState
import app.SectionFlags
import app.StepState.DONE
import com.cbplayer.mania.R
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.xtream.XtreamServer

@RunWith(RobolectricTestRunner::class)
class PostLoginLoadingTest {
    private val xs = XtreamServer().start()
    /**
     * This is a getter, so each use reads AppGraph.current at that moment.
     */
    private val g get() = AppGraph.current

    @Before
    fun setUp() {
        xs.addUser("ana", "pw", "Active", null, 1, "")
        for (kind in listOf(XtreamServer.LIVE, XtreamServer.VOD, XtreamServer.SERIES)) {
            xs.addCategory(kind, "1", "Cat")
            // The body carries both stream_id and series_id, so the same item serves for all three
            // kinds.
            xs.addStream(kind, """{"stream_id":7,"series_id":7,"name":"Item","category_id":"1"}""")
        }
        runBlocking { g.accountsStore.saveAccount("ana", "pw", "mac", xs.url(), "s", Long.MAX_VALUE, System.currentTimeMillis()) }
    }

    @After
    fun tearDown() = xs.stop()

    /** The panel's branding as stored; the licence stays blocked, so the loader reads this copy. */
    private fun branding(json: String) = runBlocking {
        g.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() }
    }

    private fun load(until: (PostLoginUiState) -> Boolean): PostLoginUiState {
        val viewModel = g.viewModelFactory.create(PostLoginLoadingViewModel::class.java)
        // At most 500 passes with a 20 ms sleep each, about 10 s, and each pass runs the main
        // looper before testing the predicate.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(viewModel.uiStateFlow.value)) return viewModel.uiStateFlow.value
            Thread.sleep(20)
        }
        fail("loading did not end: ${viewModel.uiStateFlow.value}")
        // fail is a Java void method, so this throw only gives the function a result type; it is
        // never reached.
        throw AssertionError()
    }

    @Test
    fun loadingSyncsTheCatalogAndFinishes() {
        branding("""{"name":"Painel","xtreamServers":[{"url":"${xs.url()}"}]}""")
        val state = load { it.isFinished }
        assertEquals("Painel", state.panelName)
        assertNull(state.error)
        assertEquals(
            listOf(LoadingStep(LIVE_TV, 1, DONE), LoadingStep(MOVIES, 1, DONE), LoadingStep(SERIES, 1, DONE), LoadingStep(PREPARING_USE, 1, DONE)),
            state.steps
        )
        // Completion is also published through the app-wide notifier and recorded in settings as
        // the synced account id, in the form AccountsStore builds from username and URL.
        assertTrue(g.loadingNotifier.done.value)
        assertEquals(AccountsStore.buildAccountId("ana", xs.url()), g.appSettings.initialSyncAccountId)
    }

    @Test
    fun sectionsOfTheMatchingServerWinOnlyWhenItRestrictsOne() {
        // The account's server (matched without its trailing slash) disables live TV.
        branding("""{"xtreamServers":[{"url":"${xs.url()}/","liveTv":false}],"series":false}""")
        // LIVE_TV is missing from the steps, and series still loads: the top-level series:false is
        // not applied when the matching server entry restricts a section.
        assertEquals(listOf(MOVIES, SERIES, PREPARING_USE), load { it.isFinished }.steps.map { it.phase })
        assertEquals(SectionFlags(false, true, true), g.xtreamCatalogSync.contentFlags)
        // No live request reaches the server at all, checked by request path prefix.
        assertFalse(xs.requests().any { it.startsWith("get_live") })

        // This server entry restricts nothing, so the top-level movies:false decides.
        branding("""{"xtreamServers":[{"url":"${xs.url()}"}],"movies":false}""")
        assertEquals(listOf(LIVE_TV, SERIES, PREPARING_USE), load { it.isFinished }.steps.map { it.phase })
        assertEquals(SectionFlags(true, false, true), g.xtreamCatalogSync.contentFlags)
    }

    @Test
    fun litePlanOpensHomeWithoutTheInitialSync() {
        branding("""{"plan":"lite","xtreamServers":[{"url":"${xs.url()}"}]}""")
        assertTrue(load { it.isFinished }.steps.all { it.state == DONE })
        // No initial-sync account is recorded, even though every step reports DONE.
        assertNull(g.appSettings.initialSyncAccountId)
    }

    @Test
    fun serverErrorIsShownAndRefusedCredentialsSignOut() {
        branding("""{"xtreamServers":[{"url":"${xs.url()}"}]}""")
        xs.failNext(500, "")
        // The message names the failed call, so live categories are the first request made.
        assertEquals("HTTP 500 em get_live_categories", load { it.error != null }.error)

        xs.failNext(401, "")
        // A 401 counts as refused credentials: the state reports sign-out with no error, and the
        // active account is cleared.
        val state = load { it.signedOut }
        assertNull(state.error)
        assertNull(runBlocking { g.accountsStore.getActiveAccount() })

        // Signed out, the catalog never gets ready; with nothing cached, the timeout shows.
        val timeout = RuntimeEnvironment.getApplication().getString(R.string.postlogin_error_timeout)
        assertEquals(timeout, load { it.error != null }.error)
    }
}
