package com.torbevio.cbplayer.core.favorites

import com.google.gson.annotations.SerializedName
import com.torbevio.cbplayer.core.cache.Account
import java.security.MessageDigest

enum class FavoriteType { LIVE, VOD, MOVIE, SERIES }

/** A saved favourite; also the item format of the panel's favourites backup. */
data class FavoriteItem(
    val streamId: Int,
    val type: FavoriteType,
    val title: String,
    val posterUrl: String?,
    val logoUrl: String?,
    val addedAt: Long,
    val userId: String,
    val isKids: Boolean,
)

/** Answer of favorites_backup get: {"success", "error", "has_backup", "favorites"}. */
data class RestoreResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val has_backup: Boolean? = null,
    val favorites: List<FavoriteItem>? = null,
)

/** A backup of the same user left by another device (favorites_backup search). */
data class OldAccountInfo(
    @SerializedName("user_key") val userKey: String,
    val mac: String? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null,
    val favorites: List<FavoriteItem>? = null,
)

/** Answer of favorites_backup search: {"success", "count", "backups": [...]}. */
data class BackupSearchResponse(
    val success: Boolean? = null,
    val backups: List<OldAccountInfo>? = null,
)

/** Keys under which a user's favourites are kept, locally and in the panel's backup. */
object FavoritesHelper {
    private const val TEMPORARY_USER_KEY = "temporary_user"

    /** The key of an account: its MAC, user and server, hashed. */
    fun generateUserKey(account: Account): String = userKey(account.mac, account.username, account.serverUrl)

    fun userKey(mac: String, username: String, serverUrl: String): String {
        val source = "${mac.trim().uppercase()}|${username.trim()}|${serverUrl.trim().trimEnd('/').lowercase()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** The key used while no account is active. */
    fun getTemporaryUserKey(): String = TEMPORARY_USER_KEY
}
