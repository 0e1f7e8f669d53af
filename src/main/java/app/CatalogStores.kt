/*
 * Keeps the downloaded Xtream catalog on disk as four protobuf DataStore files (live, movies,
 * series and a meta record), and mirrors the three catalog lists in memory for quick reads. Each
 * store class builds its DataStore through protoDataStore with a ProtoSerializer, which turns an
 * unparseable file into a CorruptionException. CatalogStore collects each store's data flow on an
 * IO scope for as long as it exists, so later writes reach its fields; load fills them at once.
 * The flags set through applySectionFlags decide whether the cached readers return a list or null.
 */
package app

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.dataStoreFile
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.MessageLite
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries
import com.torbevio.cbplayer.core.cache.XtreamLiveCatalog
import com.torbevio.cbplayer.core.cache.XtreamSeriesCatalog
import com.torbevio.cbplayer.core.cache.XtreamVodCatalog
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Catalog sections a panel or server enables: live TV, movies (VOD) and series. */
data class SectionFlags(val live: Boolean, val vod: Boolean, val series: Boolean) {
    /**
     * liveTv and movies are the live and vod flags under the names the branding uses.
     */
    val liveTv: Boolean get() = live
    val movies: Boolean get() = vod
}

typealias SyncFlags = SectionFlags

typealias XtreamCatalogSyncManager = XtreamCatalogSync

/** DataStore serializer of a protobuf message. */
class ProtoSerializer<T : MessageLite>(
    override val defaultValue: T,
    private val parse: (InputStream) -> T,
) : Serializer<T> {
    override suspend fun readFrom(input: InputStream): T = try {
        parse(input)
    } catch (e: InvalidProtocolBufferException) {
        // Only a protobuf parse failure becomes DataStore's CorruptionException; any other
        // exception from parse passes through as it is.
        throw CorruptionException("Arquivo de cache ilegível", e)
    }

    override suspend fun writeTo(t: T, output: OutputStream) = t.writeTo(output)
}

/**
 * Each call creates a new DataStore, and DataStore allows only one active instance per file in a
 * process. The file is resolved when DataStore first needs it, in the app's datastore directory
 * under the given name.
 */
internal fun <T : MessageLite> protoDataStore(context: Context, file: String, serializer: ProtoSerializer<T>): DataStore<T> =
    DataStoreFactory.create(serializer = serializer, produceFile = { context.applicationContext.dataStoreFile(file) })

class LiveStore(context: Context) {
    val dataStore: DataStore<XtreamLiveCatalog> = protoDataStore(
        context, "xtream_live_catalog.pb", ProtoSerializer(XtreamLiveCatalog.getDefaultInstance(), XtreamLiveCatalog::parseFrom)
    )
}

class VodStore(context: Context) {
    val dataStore: DataStore<XtreamVodCatalog> = protoDataStore(
        context, "xtream_vod_catalog.pb", ProtoSerializer(XtreamVodCatalog.getDefaultInstance(), XtreamVodCatalog::parseFrom)
    )
}

class SeriesStore(context: Context) {
    val dataStore: DataStore<XtreamSeriesCatalog> = protoDataStore(
        context, "xtream_series_catalog.pb", ProtoSerializer(XtreamSeriesCatalog.getDefaultInstance(), XtreamSeriesCatalog::parseFrom)
    )
}

/** Which server and account the stored catalog belongs to, and when it was refreshed. */
class MetaStore(context: Context) {
    val dataStore: DataStore<XtreamCatalogMetaState> = protoDataStore(
        context, "xtream_catalog_meta.pb",
        ProtoSerializer(XtreamCatalogMetaState.getDefaultInstance(), XtreamCatalogMetaState::parseFrom)
    )
    val metaFlow: Flow<XtreamCatalogMetaState> get() = dataStore.data

    suspend fun clear() {
        // Writes the empty default message, so metaFlow then emits the default instance in place
        // of the previous server and account.
        dataStore.updateData { XtreamCatalogMetaState.getDefaultInstance() }
    }
}

/**
 * The stored catalog's items held in memory and kept up to date with the stores. A disabled
 * section reads as null.
 */
class CatalogStore(
    private val liveStore: LiveStore,
    private val vodStore: VodStore,
    private val seriesStore: SeriesStore,
) {
    /**
     * With SupervisorJob, a failed collector does not cancel the other two. Nothing in this class
     * cancels the scope, so the collectors run for the store's whole life.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * All sections are on until applySectionFlags replaces this.
     */
    @Volatile
    private var flags = SectionFlags(true, true, true)

    /**
     * Null until the store's first emission or a load call. After that it holds the stored list,
     * which may be empty.
     */
    @Volatile
    private var liveChannels: List<XtreamCatalogChannel>? = null

    @Volatile
    private var movies: List<XtreamCatalogMovie>? = null

    @Volatile
    private var series: List<XtreamCatalogSeries>? = null

    init {
        // Each collector overwrites its field on every write to its file, so the fields follow the
        // latest stored catalog.
        scope.launch { liveStore.dataStore.data.collect { liveChannels = it.channelsList } }
        scope.launch { vodStore.dataStore.data.collect { movies = it.moviesList } }
        scope.launch { seriesStore.dataStore.data.collect { series = it.seriesList } }
    }

    fun applySectionFlags(flags: SectionFlags) {
        this.flags = flags
    }

    /** Reads the stores now, without waiting for the collectors. */
    suspend fun load() {
        // Reads each store's current value directly, for callers that cannot wait for the
        // collectors' first emission.
        liveChannels = liveStore.dataStore.data.first().channelsList
        movies = vodStore.dataStore.data.first().moviesList
        series = seriesStore.dataStore.data.first().seriesList
    }

    /**
     * Null means the section is off or nothing has been read yet. An empty list means a stored
     * catalog with no items.
     */
    fun cachedLiveChannels(): List<XtreamCatalogChannel>? = if (flags.live) liveChannels else null

    fun cachedMovies(): List<XtreamCatalogMovie>? = if (flags.vod) movies else null

    fun cachedSeries(): List<XtreamCatalogSeries>? = if (flags.series) series else null
}

/**
 * Passes the flags on to updateContentFlags unchanged.
 */
fun XtreamCatalogSync.setContentFlags(flags: SectionFlags) = updateContentFlags(flags)

/** Waits up to timeoutMs for a full catalog of the active account. */
suspend fun XtreamCatalogSync.awaitReady(timeoutMs: Long): Boolean = ensureFullConfigReady(timeoutMs)
