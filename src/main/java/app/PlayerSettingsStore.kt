/*
 * Keeps the player settings in a proto DataStore and the plain settings in a lazily opened
 * SharedPreferences file. PlayerSettingsStore mirrors every emitted value, read and update into
 * latest, so current() can answer without suspending. Each suspend setter rewrites one part of the
 * proto in a single updateData transaction.
 */
package app

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import com.torbevio.cbplayer.core.cache.PlayerSettingsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Player settings (kids mode and the categories allowed in it), kept in a proto DataStore. */
class PlayerSettingsStore(context: Context) {
    val dataStore: DataStore<PlayerSettingsState> = protoDataStore(
        context, "player_settings.pb",
        ProtoSerializer(PlayerSettingsState.getDefaultInstance(), PlayerSettingsState::parseFrom)
    )

    @Volatile
    private var latest: PlayerSettingsState = PlayerSettingsState.getDefaultInstance()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // This collector runs for the store's lifetime on its own IO scope, keeping latest in step
        // with every write, including writes made through dataStore directly.
        scope.launch { dataStore.data.collect { latest = it } }
    }

    suspend fun read(): PlayerSettingsState = dataStore.data.first().also { latest = it }

    /** The latest settings read, without waiting (defaults until the store is first read). */
    fun current(): PlayerSettingsState = latest

    suspend fun setKidsModeEnabled(enabled: Boolean) = update { it.setKidsModeEnabled(enabled) }

    /**
     * Clearing before adding replaces the whole set, so an empty ids set leaves no allowed
     * categories.
     */
    suspend fun saveAllowedKidsLiveCategoryIds(ids: Set<String>) =
        update { it.clearAllowedKidsLiveCategoryIds().addAllAllowedKidsLiveCategoryIds(ids) }

    suspend fun saveAllowedKidsVodCategoryIds(ids: Set<String>) =
        update { it.clearAllowedKidsVodCategoryIds().addAllAllowedKidsVodCategoryIds(ids) }

    suspend fun saveAllowedKidsSeriesCategoryIds(ids: Set<String>) =
        update { it.clearAllowedKidsSeriesCategoryIds().addAllAllowedKidsSeriesCategoryIds(ids) }

    suspend fun saveKidsCategoriesSeeded(seeded: Boolean) = update { it.setKidsCategoriesSeeded(seeded) }

    private suspend fun update(change: (PlayerSettingsState.Builder) -> Unit) {
        // updateData returns the state it wrote, so latest is current as soon as the update
        // returns.
        latest = dataStore.updateData { state -> state.toBuilder().also(change).build() }
    }
}

/** The app's plain settings (start options, panel locale), in one SharedPreferences file read on first use. */
class SettingsPreferences(context: Context) {
    /**
     * Lazy, so the file is opened on the first access to value, not when the holder is created.
     */
    val prefs: Lazy<SharedPreferences> = lazy {
        context.applicationContext.getSharedPreferences("cbplayer_settings", Context.MODE_PRIVATE)
    }
}

/**
 * Both factories build a new instance from the application on each call.
 */
internal fun AppGraph.createPlayerSettingsStore() = PlayerSettingsStore(application)

internal fun AppGraph.createSettingsPreferences() = SettingsPreferences(application)
