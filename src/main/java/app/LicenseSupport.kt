@file:OptIn(ExperimentalForInheritanceCoroutinesApi::class)

package app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torbevio.cbplayer.core.cache.PanelCache
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Why the app is blocked, as the splash shows it. */
data class BlockedState(@JvmField val reason: String)

/** Block events (kotlinx Channel, conflated). */
class BlockEventChannel : Channel<BlockedState> by Channel(Channel.CONFLATED)

/** A read-only view of a MutableStateFlow. */
class ReadOnlyStateFlow<T>(flow: MutableStateFlow<T>) : StateFlow<T> by flow

/** Native module under the name the screens use. */
typealias NativeBridge = SecureNativeApi

/** Property forms of SecureNativeApi's getters, as LicenseChecker reads them. */
val SecureNativeApi.blockReason: String get() = getBlockReason()
val SecureNativeApi.allowedDomain: String get() = getAllowedDomain()

/** Fetches the panel's branding through the native module. */
class PanelDataSource {
    /** The panel's branding, or null when the panel answers with an error. */
    suspend fun fetchPanelData(): BrandingConfig? = withContext(Dispatchers.IO) {
        val response = SecureNativeApi.performBrandingRequest("")
        val json = JsonParser.parseString(response)
        if (!json.isJsonObject || json.asJsonObject.has("error")) null
        else Gson().fromJson(json, BrandingConfig::class.java)
    }
}

/** The last accepted panel branding, kept with the time it was saved and the backend's TTL. */
class PanelRepository(context: Context) {
    val dataStore: DataStore<PanelSnapshot> = DataStoreFactory.create(
        serializer = ProtoSerializer(PanelSnapshot.getDefaultInstance(), PanelSnapshot::parseFrom),
        produceFile = { context.applicationContext.dataStoreFile("panel_snapshot.pb") },
    )

    /** The stored branding, or null when there is none or it can't be read. */
    fun toBrandingConfig(snapshot: PanelSnapshot): BrandingConfig? {
        if (snapshot.brandingJson.isBlank()) return null
        return try {
            Gson().fromJson(snapshot.brandingJson, BrandingConfig::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** True when no copy is stored or the stored copy is older than maxAgeMs. */
    suspend fun isCacheStale(maxAgeMs: Long): Boolean {
        val snapshot = dataStore.data.first()
        if (!snapshot.hasCache() || snapshot.brandingJson.isBlank()) return true
        return System.currentTimeMillis() - snapshot.cache.fetchedAtMs > maxAgeMs
    }

    companion object {
        /** True when the store holds a copy younger than maxAgeMs. */
        suspend fun hasFreshCopy(store: PanelRepository, maxAgeMs: Long): Boolean = !store.isCacheStale(maxAgeMs)
    }
}

typealias BrandingCache = PanelRepository

/** Stores an accepted branding with its save time and the backend's TTL. */
class SaveBrandingBlock(
    private val config: BrandingConfig,
    private val savedAt: Long,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (PanelSnapshot) -> PanelSnapshot {
    override suspend fun invoke(snapshot: PanelSnapshot): PanelSnapshot = snapshot.toBuilder()
        .setBrandingJson(Gson().toJson(config))
        .setCache(PanelCache.newBuilder().setTtlSeconds(config.cache?.ttlSeconds ?: 0L).setFetchedAtMs(savedAt))
        .build()
}

/** Why the branding could not be used. */
data class BrandingError(val message: String)

/**
 * The branding the screens show, checked against the licence. load() serves the copy in memory
 * for its 5 minutes, else fetches it (SuspendTask kind 5), which checks integrity and licence and
 * reports a failure through errorState with the fallback branding.
 */
class BrandingRepository(
    private val licenseChecker: LicenseChecker,
    val blockStore: PanelRepository,
) {
    /** The current BrandingError, or null. */
    val errorState = MutableStateFlow<BrandingError?>(null)

    @Volatile
    var cached: BrandingConfig? = null

    @Volatile
    var cacheExpiry: Long = 0L

    suspend fun load(): BrandingConfig {
        val current = cached
        if (current != null && System.currentTimeMillis() < cacheExpiry) return current
        return withContext(Dispatchers.IO) { SuspendTask(this@BrandingRepository, 5).invoke(this) } as BrandingConfig
    }

    /** The licensed branding (LicenseChecker); fails when there is none. */
    suspend fun checkLicense(): BrandingConfig =
        licenseChecker.checkLicense() ?: throw IllegalStateException("Branding do painel indisponível")

    /** Raises the error state when the panel's licence is inactive or the app is blocked. */
    fun checkLicense(config: BrandingConfig) {
        licenseChecker.checkPanelStatus(config)
        if (SecureNativeApi.isBlocked() || licenseChecker.blockStateFlow.value != null) {
            errorState.value = BrandingError(errorMessage())
        }
    }

    /** Raises the error state when the app is not the one the panel was made for. */
    fun checkIntegrity(config: BrandingConfig) {
        licenseChecker.verifyAppIdentity(config)
        if (licenseChecker.blockStateFlow.value != null) {
            errorState.value = BrandingError(errorMessage())
        }
    }

    /** The block reason, else the default block message. */
    fun errorMessage(): String =
        licenseChecker.blockStateFlow.value?.reason ?: licenseChecker.getDefaultBlockMessage()

    /** The branding in memory, else the stored one, else a default one. */
    suspend fun fallback(): BrandingConfig =
        cached ?: blockStore.toBrandingConfig(blockStore.dataStore.data.first()) ?: BrandingConfig(locale = "pt-BR")

    /** The block states of the licence check; the splash collects them. */
    fun observePanelSecurityIssue(): StateFlow<BlockedState?> = licenseChecker.blockStateFlow

    companion object {
        fun normalize(config: BrandingConfig) = config.normalizeServers()
    }
}

internal fun AppGraph.createPanelDataSource() = PanelDataSource()

internal fun AppGraph.createPanelRepository() = PanelRepository(application)

internal fun AppGraph.createLicenseChecker() = LicenseChecker(panelDataSource, panelRepository, application)

internal fun AppGraph.createBrandingRepository() = BrandingRepository(licenseChecker, panelRepository)
