/*
 * Tests of favourites backup and restore through favoritesBackupService and favoritesRepository,
 * against a stub panel and a stub Xtream server. init registers ana, fills the catalog with VOD 1,
 * series 5 and live channel 9, saves ana's account with MAC "AA" and derives its user key. Backups
 * from another device are stored on the panel under the key "old"; the tests check what a restore
 * takes into the lists and under which key, how the service maps panel answers, and how the
 * details and dashboard view models use these stores.
 */
package com.torbevio.cbplayer.core.favorites

import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.AccountKeys
import app.AppGraph
import app.BackupEmpty
import app.BackupFailure
import app.BackupSuccess
import app.ContentItem
import app.FavoritesRestoreCoroutine
import app.LiveFavoriteEntry
import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer
import stubs.xtream.XtreamServer

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val panel = PanelServer().start()
    private val x = XtreamServer().start()
    /**
     * g is read once at construction, and svc and repo come from that graph.
     */
    private val g = AppGraph.current
    private val svc = g.favoritesBackupService
    private val repo = g.favoritesRepository
    private val key: String

    init {
        System.setProperty("cbplayer.panel.url", panel.url())
        x.addUser("ana", "pw", "Active", null, 1, "")
        x.addStream(XtreamServer.VOD, """{"stream_id":1,"name":"Filme"}""")
        x.addStream(XtreamServer.SERIES, """{"series_id":5,"name":"Serie"}""")
        x.addStream(XtreamServer.LIVE, """{"stream_id":9,"name":"Canal","stream_icon":"i9"}""")
        // Saving makes this the active account, which active() on the next line relies on.
        runBlocking { g.accountsStore.saveAccount("ana", "pw", "AA", x.url(), "S", 0, 0) }
        key = AccountKeys.userKeyFor(active())!!
    }

    @After
    fun tearDown() {
        panel.stop(); x.stop()
    }

    private fun active() = runBlocking { g.accountsStore.getActiveAccount()!! }

    /**
     * Builds one backup entry; its userId "o" differs from key, yet restored entries end up under
     * key.
     */
    private fun fav(id: Int, type: String) =
        """{"streamId":$id,"type":"$type","title":"t$id","logoUrl":"l$id","addedAt":1,"userId":"o","isKids":false}"""

    /** Runs main-looper work until done holds; fails when it has not after 10 s. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun backupAndRestoreFillsAnEmptyListFromTheOtherDeviceThenBacksItUp() = runBlocking {
        val items = listOf(fav(1, "VOD"), fav(2, "VOD"), fav(5, "SERIES"), fav(9, "LIVE"), fav(10, "LIVE"))
        // A backup from device BB for the same user and server, which the restore treats as
        // another device's.
        panel.putFavoritesBackup("old", """{"username":"ana","server_url":"${x.url()}","mac":"BB","favorites":$items}""")
        svc.backupAndRestore(listOf(active()), "AA", null)
        // VOD 2 is not in the catalog; live entries are always added, a known channel naming them.
        assertEquals(listOf(5, 1), repo.getAllFavorites(key).map { it.streamId })
        val live = svc.liveFavoritesRepository.getAll(key)
        // Live 10 keeps the backup's title and logo; live 9 takes the catalog's name and icon.
        assertEquals(listOf("10 t10 l10", "9 Canal i9"), live.map { "${it.streamId} ${it.name} ${it.iconUrl}" })
        assertTrue(live.all { it.userKey == key })

        // Now the list is not empty: it is backed up under the own key and never restored over.
        svc.backupAndRestore(listOf(active()), "AA", null)
        // 4 entries: the two favourites and the two live channels.
        assertEquals(4, panel.favoritesBackup(key).size())
        // restore() refuses and returns false once the list is not empty; the count stays 2.
        assertFalse(FavoritesRestoreCoroutine(svc, key, "old").restore())
        assertEquals(2, repo.getAllFavorites(key).size)
    }

    @Test
    fun restorePrefersTheOwnBackupOverTheFallbackKey() = runBlocking {
        panel.putFavoritesBackup(key, "[${fav(5, "SERIES")}]")
        panel.putFavoritesBackup("old", "[${fav(1, "VOD")}]")
        // With a backup under both keys, only the own key's entry, series 5, is restored.
        assertTrue(FavoritesRestoreCoroutine(svc, key, "old").restore())
        assertEquals(listOf(5), repo.getAllFavorites(key).map { it.streamId })
    }

    @Test
    fun backupGetMapsPanelAnswers() = runBlocking {
        panel.putFavoritesBackup("k", "[${fav(1, "VOD")}]")
        // Found gives BackupSuccess; an unknown key gives BackupFailure; an empty key gives
        // BackupEmpty("missing_user_key"); a stopped panel gives BackupEmpty("panel_unreachable").
        assertEquals(FavoriteType.VOD, (svc.restoreBackup("k") as BackupSuccess).favorites.single().type)
        assertSame(BackupFailure, svc.restoreBackup("none"))
        assertEquals("missing_user_key", (svc.restoreBackup("") as BackupEmpty).reason)
        panel.stop()
        assertEquals("panel_unreachable", (svc.restoreBackup("k") as BackupEmpty).reason)
    }

    @Test
    fun liveFavouriteAddPutsTheNewestFirstOncePerStreamAndUser() = runBlocking {
        val live = svc.liveFavoritesRepository
        live.add(LiveFavoriteEntry(1, "A", null, 10, "u", false, "c1"))
        live.add(LiveFavoriteEntry(2, "B", "i", 20, "u", false))
        // A second add for stream 2 and user u replaces the first, so B2 at 30 is the one kept.
        live.add(LiveFavoriteEntry(2, "B2", "i2", 30, "u", false))
        live.add(LiveFavoriteEntry(3, "C", null, 40, "v", false))
        val items = live.getAll("u").map { "${it.streamId} ${it.name} ${it.iconUrl} ${it.categoryId} ${it.addedAt}" }
        // Newest addedAt first; null fields print as empty, hence the double spaces.
        assertEquals(listOf("2 B2 i2  30", "1 A  c1 10"), items)
        // Entries are kept apart per user: v sees only its own stream 3.
        assertEquals(listOf(3), live.getAll("v").map { it.streamId })
    }

    @Test
    fun detailsShowTheFavouriteOfTheActiveOrTemporaryUserAndType() {
        val item = FavoriteItem(7, FavoriteType.MOVIE, "F", null, null, 0, key, false)
        // Stream 7 belongs to the active account's key, stream 8 to temporary_user.
        runBlocking { repo.addFavorite(item); repo.addFavorite(item.copy(streamId = 8, userId = "temporary_user")) }
        val vm = g.viewModelFactory.create(ContentDetailsViewModel::class.java)
        fun shows(id: String, type: String): Boolean {
            vm.show(ContentItem(id, type, "F"))
            // show() loads in viewModelScope, so this waits until no child job is left.
            settle { vm.viewModelScope.coroutineContext.job.children.none() }
            return vm.uiState.value.isFavorite
        }
        assertTrue(shows("7", "movie"))
        // The same id under another type is not a favourite.
        assertFalse(shows("7", "series"))
        // The temporary user's favourites are not consulted while an account is active.
        assertFalse(shows("8", "movie"))
        runBlocking { g.accountsStore.clearActiveSession() }
        // With no active session, the temporary user's favourites are the ones looked up.
        assertTrue(shows("8", "movie"))
    }

    @Test
    fun dashboardOffersAnotherDevicesBackupAndARefusalStopsItsRestore() = runBlocking {
        panel.putFavoritesBackup("old", """{"username":"ana","server_url":"${x.url()}","mac":"BB","favorites":[${fav(1, "VOD")}]}""")
        val vm = g.viewModelFactory.create(DashboardViewModel::class.java)
        // Building the dashboard view model looks up other devices' backups and raises the
        // migration dialog for "old".
        settle { vm.uiState.value.showMigrationDialog }
        assertEquals("old", vm.uiState.value.oldAccount!!.userKey)
        vm.refuseMigration()
        settle { !vm.uiState.value.showMigrationDialog }
        // The refusal is stored for this key and "old".
        assertTrue(repo.isMigrationRefused(key, "old"))
        svc.backupAndRestore(listOf(active()), "AA", null)
        // The later backupAndRestore leaves the list empty, so the refused backup is not restored.
        assertTrue(repo.getAllFavorites(key).isEmpty())
    }
}
