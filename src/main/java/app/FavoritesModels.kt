package app

import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.favorites.FavoriteItem
import com.torbevio.cbplayer.core.favorites.FavoritesHelper

/** Outcome of reading a favourites backup (ViewModelSuspendLambda stage 6). */
sealed class BackupResult

class BackupSuccess(val favorites: List<FavoriteItem>) : BackupResult()

/** No backup could be read; reason is the server's error or the failure's message. */
class BackupEmpty(val reason: String) : BackupResult()

object BackupFailure : BackupResult()

/** A live channel favourite to add; Java reads the fields (stage 8). */
class LiveFavoriteEntry(
    @JvmField val streamId: Int,
    @JvmField val name: String,
    logoUrl: String?,
    @JvmField val addedAt: Long,
    userId: String,
    @JvmField val isKids: Boolean,
    @JvmField val categoryId: String = "",
) {
    @JvmField
    val iconUrl: String? = logoUrl

    @JvmField
    val userKey: String = userId
}

object AccountKeys {
    /** The favourites key of an account, or null when it has no user name to build one from. */
    fun userKeyFor(account: Account): String? =
        if (account.username.isBlank()) null else FavoritesHelper.generateUserKey(account)
}
