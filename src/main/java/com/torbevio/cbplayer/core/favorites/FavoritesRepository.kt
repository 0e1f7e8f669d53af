package com.torbevio.cbplayer.core.favorites

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import app.LiveFavoriteEntry
import app.ProtoSerializer
import app.SeriesStream
import app.ViewModelSuspendLambda
import app.VodStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbevio.cbplayer.core.cache.LiveFavoriteItem
import com.torbevio.cbplayer.core.cache.LiveFavoritesState
import kotlinx.coroutines.flow.first

/** Movie and series favourites, a JSON list per user key in a preferences DataStore. */
class FavoritesRepository(context: Context) {
    private val gson = Gson()
    private val listType = object : TypeToken<List<FavoriteItem>>() {}.type
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.applicationContext.preferencesDataStoreFile("favorites") }
    )

    suspend fun getAllFavorites(userId: String): List<FavoriteItem> = decode(dataStore.data.first()[keyFor(userId)])

    /**
     * Adds the item first in its user's list, replacing an earlier entry of the same stream. The
     * catalog stream, when given, supplies the poster that the item lacks.
     */
    suspend fun addFavorite(item: FavoriteItem, vod: VodStream? = null, series: SeriesStream? = null) {
        val stored = item.copy(posterUrl = item.posterUrl ?: vod?.streamIcon ?: series?.cover)
        dataStore.edit { preferences ->
            val key = keyFor(item.userId)
            val others = decode(preferences[key]).filterNot { it.sameEntry(stored) }
            preferences[key] = gson.toJson(listOf(stored) + others)
        }
    }

    suspend fun isFavorite(id: String, type: FavoriteType, userKey: String?, kidsMode: Boolean): Boolean =
        getAllFavorites(userKey ?: FavoritesHelper.getTemporaryUserKey())
            .any { it.streamId.toString() == id && it.type == type && it.isKids == kidsMode }

    /** The user declined to bring the old key's favourites to this key; it is not offered again. */
    suspend fun saveMigrationRefusal(userKey: String, oldUserKey: String) {
        dataStore.edit { preferences ->
            preferences[refusalsKey] = preferences[refusalsKey].orEmpty() + "$userKey|$oldUserKey"
        }
    }

    suspend fun isMigrationRefused(userKey: String, oldUserKey: String): Boolean =
        "$userKey|$oldUserKey" in dataStore.data.first()[refusalsKey].orEmpty()

    private fun decode(json: String?): List<FavoriteItem> =
        if (json.isNullOrBlank()) emptyList() else gson.fromJson(json, listType) ?: emptyList()

    private fun FavoriteItem.sameEntry(other: FavoriteItem) =
        streamId == other.streamId && type == other.type && isKids == other.isKids

    private fun keyFor(userId: String) = stringPreferencesKey("favorites_$userId")

    private companion object {
        val refusalsKey = stringSetPreferencesKey("migration_refusals")
    }
}

/** Live channel favourites, per user key in the LiveFavoritesState proto. */
class LiveFavoritesRepository(context: Context) {
    val dataStore: DataStore<LiveFavoritesState> = DataStoreFactory.create(
        serializer = ProtoSerializer(LiveFavoritesState.getDefaultInstance(), LiveFavoritesState::parseFrom),
        produceFile = { context.applicationContext.dataStoreFile("live_favorites.pb") },
    )

    /** Puts the entry first in its user's list (ViewModelSuspendLambda stage 8). */
    @Suppress("UNCHECKED_CAST")
    suspend fun add(entry: LiveFavoriteEntry) {
        dataStore.updateData(ViewModelSuspendLambda(entry, null, 8) as suspend (LiveFavoritesState) -> LiveFavoritesState)
    }

    suspend fun getAll(userKey: String): List<LiveFavoriteItem> =
        dataStore.data.first().favoritesByUserMap[userKey]?.itemsList.orEmpty()
}
