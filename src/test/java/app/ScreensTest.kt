/*
 * Robolectric tests of the feature view models the graph's factory builds. They cover the kids
 * PIN, the live player's session and retries, movies and series filtering, episode season focus,
 * dashboard details and kids category seeding, and the OSD panel window. Also covered are the
 * stream probe's log line, the settings request stages, CachedLoader sharing, and the
 * ComposeNavigator back stack. Catalog data is written straight into the DataStore-backed stores
 * before a model is created, and awaitTrue drives the main looper until the model's state catches
 * up.
 */
package app

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.sun.net.httpserver.HttpServer
import com.torbevio.cbplayer.core.cache.XtreamCatalogCategory
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries
import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel
import com.torbevio.cbplayer.feature.kids.KidsDashboardViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import com.torbevio.cbplayer.feature.series.SeriesViewModel
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val graph get() = AppGraph.current

    /**
     * Runs what the main looper still holds, as the app's looper would: after a snapshot write
     * outside composition, Compose's global snapshot manager applies it there. Left queued, that
     * apply is lost, and later compose rules never get idle.
     */
    @After
    fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : ViewModel> create(type: Class<T>): T = graph.viewModelFactory.create(type)

    /** Runs main-thread work until condition holds (background work may still be running). */
    private fun awaitTrue(condition: () -> Boolean) {
        // A 10-second deadline, asserted each pass so a hang fails as "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun category(id: String, name: String) =
        XtreamCatalogCategory.newBuilder().setCategoryId(id).setCategoryName(name).build()

    @Test
    fun kidsPinWrongRaisesErrorRightUnlocks() {
        val model = create(KidsDashboardViewModel::class.java)
        runBlocking { graph.playerSettingsStore.setKidsModeEnabled(true) }
        model.openPinDialog()
        // A wrong PIN entered through input raises the error flag without unlocking.
        model.onPinInput(mutableStateOf("0000"))
        awaitTrue { model.pinErrorFlow.value }
        assertFalse(model.unlockFlow.value)
        model.submitPin("1111") // the default PIN when none is set
        awaitTrue { model.unlockFlow.value }
        assertFalse(model.pinErrorFlow.value || model.pinDialogFlow.value)
        // Unlocking also turns kids mode off in the stored settings.
        assertFalse(runBlocking { graph.playerSettingsStore.read() }.kidsModeEnabled)
    }

    @Test
    fun liveSessionRefreshAndRetryCountdown() {
        val model = create(LivePlayerViewModel::class.java)
        model.play("http://127.0.0.1/live.ts", "Canal", 5)
        model.refreshSession()
        awaitTrue { model.uiState.value.sessionElapsedMs != null }
        assertEquals(null, model.uiState.value.errorMessage)
        model.reconnect()
        // Advancing 30 s of looper time lets the reconnect countdown run; one retry is used.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        assertEquals(LivePlayerState.MAX_RETRIES - 1, model.uiState.value.retriesLeft)
        // a failed session is not restarted
        model.fail("erro")
        model.refreshSession()
        shadowOf(Looper.getMainLooper()).idle()
        // After fail, refreshSession leaves the session controller inactive.
        assertFalse(LivePlayerViewModel.sessionController(model).active)
    }

    @Test
    fun moviesLoadFilterAndSearch() {
        // Three movies: "Alpha" and "Alphaville" in category 1, "Beta" in category 2.
        val movies = listOf("1" to "Alpha", "2" to "Beta", "1" to "Alphaville").mapIndexed { i, (c, n) ->
            XtreamCatalogMovie.newBuilder().setStreamId(i).setName(n).setCategoryId(c).build()
        }
        runBlocking {
            graph.vodStore.dataStore.updateData {
                it.toBuilder().addCategories(category("1", "A")).addCategories(category("2", "B")).addAllMovies(movies).build()
            }
        }
        val model = create(MoviesViewModel::class.java)
        awaitTrue { model.uiState.value.movies?.size == 3 && !model.uiState.value.isLoading }
        assertEquals(2, model.uiState.value.categories?.size)
        model.selectCategory("2")
        awaitTrue { model.uiState.value.selectedCategoryId == "2" }
        assertEquals(listOf("Beta"), model.uiState.value.movies?.map { it.name })
        model.search("alpha", false)
        awaitTrue { model.uiState.value.searchQuery == "alpha" }
        // Searching only the selected category "2" matches nothing.
        assertEquals(0, model.uiState.value.totalCount)
        model.search("alpha", true)
        awaitTrue { model.uiState.value.searchAllCategories }
        // Across all categories the lowercase query finds both titles that start with "Alpha".
        assertEquals(listOf("Alpha", "Alphaville"), model.uiState.value.movies?.map { it.name })
    }

    @Test
    fun seriesLoadAndCategoryFilter() {
        val series = listOf("1" to "Alpha", "2" to "Beta", "1" to "Gama").mapIndexed { i, (c, n) ->
            XtreamCatalogSeries.newBuilder().setSeriesId(i).setName(n).setCategoryId(c).build()
        }
        runBlocking {
            graph.seriesStore.dataStore.updateData {
                it.toBuilder().addCategories(category("1", "A")).addCategories(category("2", "B")).addAllSeries(series).build()
            }
        }
        val model = create(SeriesViewModel::class.java)
        awaitTrue { model.uiState.value.series?.size == 3 && !model.uiState.value.isLoading }
        assertEquals(2, model.uiState.value.categories?.size)
        model.selectCategory("1")
        awaitTrue { model.uiState.value.selectedCategoryId == "1" }
        assertEquals(listOf("Alpha", "Gama"), model.uiState.value.series?.map { it.name })
        // An unknown category gives an empty result, not an error.
        model.selectCategory("9")
        awaitTrue { model.uiState.value.selectedCategoryId == "9" }
        assertEquals(0, model.uiState.value.totalCount)
    }

    @Test
    fun episodeListSelectsTheFocusedSeason() {
        val model = create(EpisodeSelectionViewModel::class.java)
        val season = CategoryItem("2", "Temporada 2")
        model.onItemFocused(season)
        // Focusing a season item selects it.
        awaitTrue { model.selectedSeason.value == season }
    }

    @Test
    fun dashboardLoadsTheFocusedItemsDetailsFromTheCatalog() {
        runBlocking {
            graph.seriesStore.dataStore.updateData {
                it.toBuilder().addSeries(XtreamCatalogSeries.newBuilder().setSeriesId(5).setName("Serie")).build()
            }
        }
        val model = create(DashboardViewModel::class.java)
        fun details(id: String): Any? {
            model.loadDetails(ContentItem(id, "series", "S"))
            awaitTrue { !model.uiState.value.isLoadingDetails }
            return model.uiState.value.selectedDetails
        }
        assertEquals("Serie", (details("5") as SeriesDetails).title)
        // An id missing from the catalog gives null details.
        assertNull(details("6"))
    }

    @Test
    fun osdOpensWithItsCategoryAndWindow() {
        // Twelve channels: ten in group "a", two in group "b".
        val channels = (0 until 12).map {
            XtreamCatalogChannel.newBuilder().setStreamId(it).setName("C$it").setCategoryId(if (it < 10) "a" else "b").build()
        }
        runBlocking { graph.liveStore.dataStore.updateData { it.toBuilder().addAllChannels(channels).build() } }
        val model = create(OsdViewModel::class.java)
        model.post(OsdEvent.OpenPanel(OsdChannel(8, "C8", "a", null)))
        // Closing while the lists load still lets the items arrive, with the panel shut.
        model.post(OsdEvent.ClosePanel) // closed while its lists load
        awaitTrue { model.uiState.value.items != null }
        val state = model.uiState.value
        assertFalse(state.panelOpen)
        // Ten items, the channels of the focused channel's group "a".
        assertEquals(10, state.items?.size)
        assertEquals(setOf("a", "b"), state.groups?.keys)
        assertEquals(3 to 10, state.rangeStart to state.rangeEnd)
    }

    @Test
    fun streamProbeLogsTheServersAnswer() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/s.m3u8") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
            // A length of 0 makes the response chunked.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("#EXTM3U\n".toByteArray()) }
        }
        server.start()
        try {
            create(PlayerViewModel::class.java).probeStream("http://127.0.0.1:${server.address.port}/s.m3u8")
            awaitTrue { ShadowLog.getLogsForTag("PlayerViewModel").isNotEmpty() }
            val line = ShadowLog.getLogsForTag("PlayerViewModel").single().msg
            assertTrue(line, line.contains("code=200 contentType=application/vnd.apple.mpegurl"))
            // In the text form, the trailing newline is logged as a dot.
            assertTrue(line, line.contains("firstBytesHex=23 45 58 54 4d 33 55 0a firstBytesText='#EXTM3U.'"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun settingsCloseAndActionRequests() {
        val model = create(SettingsViewModel::class.java)
        val calls = mutableListOf<Any>()
        // Compose state the stages read, refreshed from the model before each run.
        val state = mutableStateOf(model.uiState.value)
        fun runStages() = runBlocking {
            state.value = model.uiState.value
            // Stages 22 and 23 read the state and report through their callbacks.
            runLambda(ViewModelSuspendLambda(BooleanCallback { calls += it }, state, null, 22))
            runLambda(ViewModelSuspendLambda(StateCallback { calls += "action" }, state, null, 23))
        }
        runStages()
        // With no request pending, neither stage reports.
        assertEquals(emptyList<Any>(), calls)
        model.requestClose()
        model.selectOption(SettingsOptions.values()[0])
        runStages()
        // After the close and option requests, the close stage reports a Boolean and the action
        // stage fires once.
        assertEquals(listOf(false, "action"), calls)
        model.onActionStarted()
        runStages()
        assertEquals(3, calls.size) // no second action while one runs
    }

    @Test
    fun dashboardSeedsKidsCategoriesOnce() {
        runBlocking {
            graph.liveStore.dataStore.updateData {
                it.toBuilder().addCategories(category("1", "Kids Fun")).addCategories(category("2", "Notícias")).build()
            }
            // A VOD allow-list set beforehand, to show that seeding leaves it as it is.
            graph.playerSettingsStore.saveAllowedKidsVodCategoryIds(setOf("9"))
        }
        create(DashboardViewModel::class.java)
        awaitTrue { runBlocking { graph.playerSettingsStore.read() }.kidsCategoriesSeeded }
        val settings = runBlocking { graph.playerSettingsStore.read() }
        // Of the two live categories, only "1" is seeded.
        assertEquals(listOf("1"), settings.allowedKidsLiveCategoryIdsList)
        assertEquals(listOf("9"), settings.allowedKidsVodCategoryIdsList)
    }

    @Test
    fun cachedLoaderSharesOneLoadWhileFresh() = runBlocking {
        val loads = AtomicInteger()
        // 60-second freshness, with each load taking 50 ms.
        val loader = CachedLoader(60_000) { delay(50); loads.incrementAndGet() }
        val first = async { loader.get() }
        val second = async { loader.get() }
        // The two concurrent gets share one load and both see 1.
        assertEquals(1, first.await())
        assertEquals(1, second.await())
        // A later get within freshness reuses the result without loading.
        assertEquals(1, loader.get())
        assertEquals(1, loads.get())
        // With freshness 0, a new loader loads again, taking the counter to 2.
        assertEquals(2, CachedLoader(0) { loads.incrementAndGet() }.get())
    }

    @Test
    fun navigatorMovesItsBackStack() {
        val navigator = ComposeNavigator()
        val home = BackStackEntry(navigator.createDestination())
        val details = BackStackEntry(navigator.createDestination())
        // Given a list, popBackStack sets the stack to that list and leaves dirtyFlag false.
        navigator.popBackStack(listOf(home, details), NavigationOptions())
        assertEquals(listOf(home, details), navigator.navigatorState.backStack.value)
        assertFalse(navigator.dirtyFlag.value)
        // push with false drops details, leaving only home, and sets dirtyFlag.
        navigator.push(details, false)
        assertEquals(listOf(home), navigator.navigatorState.backStack.value)
        assertTrue(navigator.dirtyFlag.value)
        // Each new destination's content is the shared singleton lambda.
        assertTrue((navigator.createDestination() as ComposableDestination).content === ComposableSingletons.lambdaInstance)
    }
}
