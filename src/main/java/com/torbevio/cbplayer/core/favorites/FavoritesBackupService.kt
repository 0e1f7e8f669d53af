package com.torbevio.cbplayer.core.favorites

import app.AccountKeys
import app.AccountsStore
import app.BackupResult
import app.FavoritesRestoreCoroutine
import app.NetworkRepository
import app.SecureNativeApi
import app.ViewModelSuspendLambda
import app.runLambda
import com.google.gson.Gson
import com.torbevio.cbplayer.core.cache.Account
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the panel's favourites backup in step with the device: each account's favourites are
 * saved under its user key, and an active account without favourites gets them back from its own
 * backup or, failing that, from the same user's backup on another device.
 */
class FavoritesBackupService(
    val favoritesRepository: FavoritesRepository,
    val liveFavoritesRepository: LiveFavoritesRepository,
    val xtreamRepository: NetworkRepository,
    private val accountsStore: AccountsStore,
) {
    @JvmField
    val gson = Gson()

    /** The backup under userKey (ViewModelSuspendLambda stage 6). */
    suspend fun restoreBackup(userKey: String): BackupResult = withContext(Dispatchers.IO) {
        runLambda(ViewModelSuspendLambda(userKey, this@FavoritesBackupService, null, 6)) as BackupResult
    }

    /**
     * realMac is the device's MAC, sent with each backup and left out of the search; a backup
     * from restoreMac (the persisted MAC) is preferred among the other devices' backups.
     */
    suspend fun backupAndRestore(accounts: List<Account>, realMac: String?, restoreMac: String?) {
        val activeId = accountsStore.getActiveAccount()?.id
        for (account in accounts) {
            val userKey = AccountKeys.userKeyFor(account) ?: continue
            try {
                val saved = saveBackup(account, userKey, realMac.orEmpty())
                if (!saved && account.id == activeId) {
                    val other = findOtherBackup(account, userKey, realMac.orEmpty(), restoreMac)
                    FavoritesRestoreCoroutine(this, userKey, other?.userKey).restore()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /** Saves the account's favourites; false when it has none, so no backup is overwritten. */
    private suspend fun saveBackup(account: Account, userKey: String, mac: String): Boolean {
        val live = liveFavoritesRepository.getAll(userKey).map {
            FavoriteItem(it.streamId, FavoriteType.LIVE, it.name, null, it.iconUrl.ifBlank { null }, it.addedAt, userKey, false)
        }
        val favorites = favoritesRepository.getAllFavorites(userKey) + live
        if (favorites.isEmpty()) return false
        val body = gson.toJson(
            mapOf("username" to account.username, "server_url" to account.serverUrl, "mac" to mac, "favorites" to favorites)
        )
        withContext(Dispatchers.IO) { SecureNativeApi.performFavoritesBackupSave(userKey, body) }
        return true
    }

    /** The newest non-empty backup of this user from another device that was not refused. */
    internal suspend fun findOtherBackup(account: Account, userKey: String, realMac: String, restoreMac: String?): OldAccountInfo? {
        val body = withContext(Dispatchers.IO) {
            SecureNativeApi.performFavoritesBackupSearchByUser(account.username, account.serverUrl, realMac)
        }
        if (body.contains("\"error\"")) return null
        val candidates = gson.fromJson(body, BackupSearchResponse::class.java)?.backups.orEmpty()
            .filter { it.userKey != userKey && !it.favorites.isNullOrEmpty() }
            .filterNot { favoritesRepository.isMigrationRefused(userKey, it.userKey) }
        return candidates.firstOrNull { restoreMac != null && it.mac.equals(restoreMac, ignoreCase = true) }
            ?: candidates.maxByOrNull { it.updatedAt ?: 0L }
    }
}
