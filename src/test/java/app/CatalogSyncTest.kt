/*
 * Tests the Xtream catalog sync against a local stub server. Categories are fetched first, and the
 * items follow in the background. A TTL decides whether a full sync is still fresh. Switching
 * account or disabling a section narrows what is fetched, and server errors either reach the
 * caller or leave the stores as they were. Each test starts from setUp, which registers two users,
 * one category and one item per kind, and signs in "ana". The stub's request log is the main
 * probe: tests count it and compare it with endpoint names.
 */
package app

import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamServer
import stubs.xtream.XtreamServer.LIVE
import stubs.xtream.XtreamServer.SERIES
import stubs.xtream.XtreamServer.VOD

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    /**
     * The stub starts when the test instance is built and stops in tearDown. JUnit builds a fresh
     * instance per test, so each test gets its own server and its own request log.
     */
    private val xs = XtreamServer().start()
    /**
     * A getter, so each use reads AppGraph.current at that moment rather than a value captured at
     * construction.
     */
    private val g get() = AppGraph.current
    private val sync get() = g.xtreamCatalogSync
    /**
     * The three category endpoints, in the order the first basic sync is expected to request them.
     */
    private val categories = listOf("get_live_categories", "get_vod_categories", "get_series_categories")

    @Before
    fun setUp() {
        for (user in listOf("ana", "bia")) xs.addUser(user, "pw", "Active", null, 1, "")
        for (kind in listOf(LIVE, VOD, SERIES)) xs.addCategory(kind, "1", "Cat $kind")
        xs.addStream(LIVE, """{"stream_id":10,"name":"TV","category_id":"1"}""")
        xs.addStream(VOD, """{"stream_id":20,"name":"Filme","category_id":"1","container_extension":"mp4"}""")
        xs.addStream(SERIES, """{"series_id":30,"name":"Serie","category_id":"1"}""")
        signIn("ana")
    }

    @After
    fun tearDown() = xs.stop()

    /**
     * Points the account at the stub's URL with Long.MAX_VALUE as its expiry, so it never expires
     * mid-test. Calling this for another user switches the account the sync works for.
     */
    private fun signIn(user: String) = runBlocking {
        g.accountsStore.saveAccount(user, "pw", "mac", xs.url(), "s", Long.MAX_VALUE, System.currentTimeMillis())
    }

    /**
     * Freshness is judged against the wall clock at each call, so it only turns true once the
     * background item fetches have been stored.
     */
    private fun fresh() = runBlocking { sync.isFullCatalogFresh(System.currentTimeMillis()) }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), then checks once more so a timeout fails
     * with the check's own result.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(250) { if (!check()) Thread.sleep(20) }
        assertTrue(check())
    }

    private fun liveCount() = runBlocking { g.liveStore.dataStore.data.first().channelsCount }

    @Test
    fun syncStoresCategoriesThenItems() = runBlocking {
        // The home needs categories only; with them fresh, the items follow in the background.
        assertTrue(sync.ensureBasicConfigReady())
        // After the first basic sync only the category endpoints have been hit, and in this order.
        assertEquals(categories, xs.requests())
        // A second call with the categories already fresh is what the items are expected to follow
        // in the background.
        assertTrue(sync.ensureBasicConfigReady())
        waitFor { fresh() }
        assertTrue(xs.requests().containsAll(listOf("get_live_streams", "get_vod_streams", "get_series")))
        // Within the TTL nothing more is asked.
        assertTrue(sync.ensureFullConfigReady(10_000))
        assertTrue(sync.refreshIfNeeded())
        // The two calls above add nothing to the count reached after the background fetch.
        assertEquals(9, xs.requests().size)

        val live = g.liveStore.dataStore.data.first()
        assertEquals("Cat live", live.getCategories(0).categoryName)
        assertEquals("TV", live.getChannels(0).name)
        val movie = g.vodStore.dataStore.data.first().getMovies(0)
        assertEquals(20, movie.streamId)
        assertEquals("mp4", movie.containerExtension)
        assertEquals(30, g.seriesStore.dataStore.data.first().getSeries(0).seriesId)
        assertEquals("Cat series", g.seriesStore.dataStore.data.first().getCategories(0).categoryName)
        assertEquals(AccountsStore.buildAccountId("ana", xs.url()), g.metaStore.metaFlow.first().accountId)

        // A forced resync starts from empty stores and fetches everything again.
        xs.addStream(LIVE, """{"stream_id":11,"name":"TV 2","category_id":"1"}""")
        // Adds a second live stream first, so the rebuilt store can be told apart from the old
        // one.
        sync.forceFullResync()
        // Fifteen is six requests more than the nine counted before the resync.
        waitFor { xs.requests().size == 15 && fresh() }
        // Two channels, the original and the one added just before the resync, so the store was
        // refilled from the server.
        assertEquals(2, liveCount())
    }

    @Test
    fun isFullSyncValidNeedsSameAccountTtlAndEachEnabledSection() {
        // Chosen large enough that now minus one hour stays positive.
        val now = 100_000_000L
        fun meta(change: XtreamCatalogMetaState.Builder.() -> Unit = {}) = XtreamCatalogMetaState.newBuilder()
            .setServerUrl("u").setAccountId("a").setLastFullSyncAtMs(now - 3_600_000L)
            .setHasLiveCategories(true).setHasVodCategories(true).setHasSeriesCategories(true)
            .setHasLiveChannels(true).setHasMovies(true).setHasSeries(true).apply(change).build()
        // Last sync exactly 3,600,000 ms ago is still valid, while one millisecond later (next
        // line) it is not, so the hour is an inclusive limit.
        assertTrue(sync.isFullSyncValid(meta(), "u", "a", now))
        assertFalse(sync.isFullSyncValid(meta(), "u", "a", now + 1))
        assertFalse(sync.isFullSyncValid(meta(), "u", "b", now))
        assertFalse(sync.isFullSyncValid(meta(), "v", "a", now))
        // A last sync at 0, checked at 1,000 ms, is inside the hour yet invalid, so a zero
        // timestamp counts as never synced.
        assertFalse(sync.isFullSyncValid(meta { setLastFullSyncAtMs(0L) }, "u", "a", 1_000L))
        val noMovies = meta { setHasMovies(false) }
        assertFalse(sync.isFullSyncValid(noMovies, "u", "a", now))
        // With the VOD flag off, the missing movies flag no longer invalidates the sync.
        sync.updateContentFlags(SectionFlags(true, false, true))
        assertTrue(sync.isFullSyncValid(noMovies, "u", "a", now))
    }

    @Test
    fun accountChangeSectionFlagsAndServerErrors() = runBlocking {
        // Completes a full sync for "ana" first, so the switch to "bia" has filled stores to
        // replace.
        assertTrue(sync.ensureFullConfigReady(10_000))
        // Another account starts from empty stores; a disabled section is neither fetched nor marked.
        signIn("bia")
        sync.updateContentFlags(SectionFlags(true, false, false))
        // Requests counted before this point are excluded from the check below.
        val before = xs.requests().size
        // Its fresh categories are ready; its items are not, until they are fetched.
        assertTrue(sync.ensureBasicConfigReady())
        // Only categories have been fetched for "bia", so the full catalog is not fresh yet.
        assertFalse(fresh())
        assertTrue(sync.ensureFullConfigReady(10_000))
        // Only live endpoints are asked for, because only the live section is enabled.
        assertEquals(setOf("get_live_categories", "get_live_streams"), xs.requests().drop(before).toSet())
        assertEquals(0, g.vodStore.dataStore.data.first().moviesCount)
        // The disabled VOD section is not marked as having categories either.
        assertFalse(g.metaStore.metaFlow.first().hasVodCategories)

        // Refused credentials reach the caller; another failure gives false and keeps the stores.
        sync.invalidate()
        xs.failNext(401, "")
        // The 401 comes back as FatalNetworkException rather than a false result.
        assertThrows(FatalNetworkException::class.java) { runBlocking { sync.ensureFullConfigReady(10_000) } }
        sync.invalidate()
        xs.failNext(500, "")
        assertFalse(sync.ensureFullConfigReady(10_000))
        // The single live channel fetched for "bia" survives the failed 500 sync.
        assertEquals(1, liveCount())
    }
}
