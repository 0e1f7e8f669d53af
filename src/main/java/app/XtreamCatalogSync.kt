/*
 * Keeps a locally stored Xtream catalog (live, VOD and series categories plus their channels,
 * movies and series) in step with the active account. Categories are written by
 * runFullCatalogRefresh and items by runFullContentSync, and each then replaces the meta state
 * that records server URL, account id, timestamps and per-section has-flags. isFullSyncValid reads
 * that meta against a one-hour TTL, and the ensure, refresh and schedule methods use it to choose
 * between returning at once, syncing inline or launching a background sync in the class scope.
 * syncMutex guards the check-and-set of isSyncRunning so that callers skip launching a second sync
 * while one is marked as running. contentFlags decide which sections are fetched and which
 * has-flags must be true.
 */
package app

import android.util.Log
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A single instance holds the shared sync state (the running flag, the refresh loop job and the
 * section flags). It must be built with the six stores and the repository, because every sync path
 * reads or writes them.
 */
@Singleton
class XtreamCatalogSync(
    private val accountsStore: AccountsStore,
    private val networkRepository: NetworkRepository,
    private val liveStore: LiveStore,
    private val vodStore: VodStore,
    private val seriesStore: SeriesStore,
    private val metaStore: MetaStore
) {

    companion object {
        private const val TAG = "XtreamCatalogSync"
        /**
         * 3,600,000 ms. It bounds both lastRefreshAtMs on the fast path of ensureBasicConfigReady
         * and lastFullSyncAtMs in isFullSyncValid. The comparison is <=, so an age of exactly
         * 3,600,000 ms still counts as fresh.
         */
        private const val TTL_MS = 60L * 60L * 1000L // 1 hora
        private const val REFRESH_INTERVAL_MS = 30L * 60L * 1000L // 30 minutos
        /**
         * This is the sleep between checks in startRefreshLoop, which is 60,000 ms. The loop
         * therefore notices a due refresh at most about one minute late.
         */
        private const val FOREGROUND_POLL_MS = 60L * 1000L // 60 segundos
    }

    /**
     * SupervisorJob keeps one failed launched sync from cancelling the scope or the refresh loop.
     * Dispatchers.IO suits the store and network work that runs here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    @Volatile
    private var refreshLoopJob: Job? = null

    @Volatile
    private var isSyncRunning = false

    @Volatile
    var contentFlags: SectionFlags = SectionFlags(true, true, true) // Default: todas as seções habilitadas
        private set

    /**
     * Obtém credenciais da conta ativa do AccountsStore.
     */
    suspend fun getCredentials(): XtreamCredentials? {
        val account: Account? = accountsStore.getActiveAccount()
        // A blank serverUrl is treated as no usable account. The refresh and sync methods then
        // return early without touching the stores.
        return if (account != null && account.serverUrl.isNotBlank()) {
            XtreamCredentials(account.serverUrl, account.username, account.password)
        } else {
            null
        }
    }

    /**
     * Limpa os caches de live, VOD, séries e os metadados.
     */
    suspend fun clearAllCaches() {
        // Each store is rebuilt empty, which drops its categories, items and their timestamps
        // together.
        liveStore.dataStore.updateData { it.toBuilder().clear().build() }
        vodStore.dataStore.updateData { it.toBuilder().clear().build() }
        seriesStore.dataStore.updateData { it.toBuilder().clear().build() }
        metaStore.clear()
    }

    /**
     * Verifica se as categorias das seções habilitadas já foram carregadas.
     */
    private suspend fun hasAllCategories(): Boolean {
        // A disabled section counts as satisfied. For example, with live off, vod on and series
        // on, the method returns true when hasVodCategories and hasSeriesCategories are both set,
        // whatever hasLiveCategories holds.
        val meta = metaStore.metaFlow.first()
        val flags = contentFlags
        return (!flags.live || meta.hasLiveCategories) && (!flags.vod || meta.hasVodCategories) &&
            (!flags.series || meta.hasSeriesCategories)
    }

    /**
     * Executa refresh de catálogo em Dispatchers.IO.
     */
    suspend fun refreshIfNeeded(): Boolean {
        val now = System.currentTimeMillis()
        val account: Account = accountsStore.getActiveAccount() ?: return false
        val serverUrl = account.serverUrl
        val accountId = account.id
        return withContext(Dispatchers.IO) {
            val meta = metaStore.metaFlow.first()
            // A valid full sync needs no network call, so the method answers true straight from
            // meta.
            if (isFullSyncValid(meta, serverUrl, accountId, now)) {
                true
            } else {
                // syncCatalogSafely swallows failures. The answer is therefore read from whatever
                // meta holds afterwards, which may be the state from before the failed attempt.
                syncCatalogSafely(serverUrl, accountId)
                // Disabled sections are ignored, as they are saved as false.
                hasAllCategories()
            }
        }
    }

    /**
     * Garante que as categorias estejam prontas para abrir a home.
     * Se só os itens estiverem desatualizados, o sync completo roda em background.
     */
    suspend fun ensureBasicConfigReady(): Boolean {
        val now = System.currentTimeMillis()
        val account: Account = accountsStore.getActiveAccount() ?: return false
        val serverUrl = account.serverUrl
        val accountId = account.id
        val meta = metaStore.metaFlow.first()

        // This is the fast path: the same server and account, categories refreshed within the TTL,
        // and categories present for every enabled section.
        if (meta.serverUrl == serverUrl && meta.accountId == accountId) {
            val lastRefreshAtMs = meta.lastRefreshAtMs
            // A value of 0 means the catalog has never been refreshed or was cleared by
            // invalidate. For example, now - last = 3,600,000 passes, while 3,600,001 falls
            // through to the checks below.
            if (lastRefreshAtMs != 0L && now - lastRefreshAtMs <= TTL_MS) {
                val flags = contentFlags
                if ((!flags.live || meta.hasLiveCategories) &&
                    (!flags.vod || meta.hasVodCategories) &&
                    (!flags.series || meta.hasSeriesCategories)
                ) {
                    // When items are fresh too, the method only checks whether the 30-minute
                    // periodic refresh is due.
                    if (isFullSyncValid(meta, serverUrl, accountId, now)) {
                        scheduleRefreshIfDue(now)
                        return true
                    }
                    // Categorias prontas, itens desatualizados: sync completo em background
                    syncMutex.withLock {
                        if (isSyncRunning) {
                            Log.d(
                                TAG,
                                "\u26a0\ufe0f ensureBasicCatalogReady: Sync j\u00e1 em andamento, N\u00c3O disparando background sync"
                            )
                        } else {
                            isSyncRunning = true
                            // The launched sync is not awaited. The caller gets true at once and
                            // opens the home screen with the cached categories.
                            scope.launch {
                                try {
                                    syncCatalogSafely(serverUrl, accountId)
                                } finally {
                                    isSyncRunning = false
                                }
                            }
                        }
                    }
                    return true
                }
            }
        }

        // Execution reaches here after an account mismatch, an expired refresh, or missing
        // categories for an enabled section.
        if (isFullSyncValid(meta, serverUrl, accountId, now)) {
            scheduleRefreshIfDue(now)
            return true
        }

        // Categories are fetched inline. Any exception from awaitResult propagates to the caller
        // here, unlike in refreshIfNeeded.
        return withContext(Dispatchers.IO) {
            runFullCatalogRefresh(now, serverUrl, accountId)
            hasAllCategories()
        }
    }

    /**
     * Config completa pronta (com cache válido conforme gating).
     * Tenta o sync completo até esgotar as tentativas ou o tempo limite.
     */
    suspend fun ensureFullConfigReady(timeoutMs: Long): Boolean {
        val account: Account = accountsStore.getActiveAccount() ?: return false
        val serverUrl = account.serverUrl
        val accountId = account.id
        val startTime = System.currentTimeMillis()
        var attempts = 0
        val maxAttempts = 1

        // The loop stops when timeoutMs elapses or once maxAttempts syncs have been started by
        // this call. While another sync holds the flag, no attempt is counted and the loop keeps
        // polling.
        while (System.currentTimeMillis() - startTime < timeoutMs && attempts < maxAttempts) {
            val checkedAt = System.currentTimeMillis()
            val meta = metaStore.metaFlow.first()
            if (isFullSyncValid(meta, serverUrl, accountId, checkedAt)) {
                return true
            }

            var shouldSync = false
            var alreadyRunning = false
            // The state is checked again under the lock, because a sync may have finished between
            // the unlocked check and acquiring the lock.
            syncMutex.withLock {
                val lockedAt = System.currentTimeMillis()
                val lockedMeta = metaStore.metaFlow.first()
                if (isFullSyncValid(lockedMeta, serverUrl, accountId, lockedAt)) {
                    // Returning from inside withLock still releases the mutex, since withLock
                    // unlocks in a finally block.
                    return true
                }
                if (!isSyncRunning) {
                    isSyncRunning = true
                    shouldSync = true
                    attempts++
                    Log.d(
                        TAG,
                        "\ud83d\ude80 ensureFullCatalogReady: Iniciando sync completo (tentativa $attempts/$maxAttempts)..."
                    )
                } else {
                    alreadyRunning = true
                }
            }

            if (shouldSync) {
                try {
                    // Categories go first because runFullCatalogRefresh clears caches on an
                    // account change. runFullContentSync then writes the items and sets
                    // lastFullSyncAtMs, which makes isFullSyncValid true.
                    runFullCatalogRefresh(System.currentTimeMillis(), serverUrl, accountId)
                    runFullContentSync(System.currentTimeMillis(), serverUrl, accountId)
                    return true
                } catch (e: Exception) {
                    // FatalNetworkException is passed on to the caller unchanged. The finally
                    // block below still resets isSyncRunning.
                    if (e is FatalNetworkException) {
                        throw e
                    }
                    if (attempts >= maxAttempts) {
                        syncMutex.withLock {
                            isSyncRunning = false
                        }
                        return false
                    }
                } finally {
                    syncMutex.withLock {
                        isSyncRunning = false
                    }
                }
            }
            // This pause of 750 ms sits between polls while another sync is running.
            delay(750)
        }
        return false
    }

    /**
     * Lê o primeiro resultado final do Flow e devolve os dados ou lança erro.
     */
    suspend fun <T> awaitResult(flow: Flow<RepositoryResult<T>>): T {
        // Loading emissions are skipped, and the first Success or Error decides the outcome. If
        // the flow completes without one, first throws NoSuchElementException.
        val result = flow.first { it !is RepositoryResult.Loading }
        return when (result) {
            is RepositoryResult.Success -> result.value
            is RepositoryResult.Error -> {
                val cause = result.throwable
                // FatalNetworkException keeps its own type so that callers can rethrow it. Every
                // other error becomes an IllegalStateException carrying the repository message.
                if (cause is FatalNetworkException) {
                    throw cause
                }
                throw IllegalStateException(result.message)
            }
            is RepositoryResult.Loading -> throw IllegalStateException("Falha ao carregar dados")
        }
    }

    private suspend fun fetchLiveStreams(credentials: XtreamCredentials) =
        awaitResult(networkRepository.getLiveStreams(credentials))

    private suspend fun fetchVodStreams(credentials: XtreamCredentials) =
        awaitResult(networkRepository.getVodStreams(credentials))

    private suspend fun fetchSeries(credentials: XtreamCredentials) =
        awaitResult(networkRepository.getSeries(credentials))

    /**
     * Dispara em background um sync completo do zero (limpa caches antes).
     */
    fun forceFullResync() {
        scope.launch {
            runFullResync()
        }
    }

    private suspend fun runFullResync() {
        val account: Account = accountsStore.getActiveAccount() ?: return
        val serverUrl = account.serverUrl
        val accountId = account.id
        // The mutex stays held for the whole resync, so other callers block at their own withLock
        // until it ends. Caches are cleared first so that no old items survive it.
        syncMutex.withLock {
            clearAllCaches()
            isSyncRunning = true
            try {
                val now = System.currentTimeMillis()
                runFullCatalogRefresh(now, serverUrl, accountId)
                runFullContentSync(now, serverUrl, accountId)
            } finally {
                isSyncRunning = false
            }
        }
    }

    /**
     * Sync de categorias e itens; falhas são ignoradas.
     */
    private suspend fun syncCatalogSafely(serverUrl: String, accountId: String) {
        // Any Exception, including FatalNetworkException, is swallowed here. If the category step
        // throws, the item step does not run.
        try {
            val now = System.currentTimeMillis()
            runFullCatalogRefresh(now, serverUrl, accountId)
            runFullContentSync(now, serverUrl, accountId)
        } catch (e: Exception) {
            // Falha no sync: mantém o cache atual
        }
    }

    /**
     * Verifica se o último sync completo é da mesma conta, está dentro do TTL
     * e tem dados para todas as seções habilitadas.
     */
    fun isFullSyncValid(meta: XtreamCatalogMetaState, serverUrl: String, accountId: String, now: Long): Boolean {
        // Unlike hasAllCategories, this also requires items for every enabled section. For
        // example, with lastFullSyncAtMs = now - 3,600,001 it returns false even when every
        // has-flag is set.
        if (meta.serverUrl == serverUrl && meta.accountId == accountId) {
            val lastFullSyncAtMs = meta.lastFullSyncAtMs
            if (lastFullSyncAtMs != 0L && now - lastFullSyncAtMs <= TTL_MS) {
                val flags = contentFlags
                // && binds tighter than ||. A disabled section therefore passes, while an enabled
                // one needs both its categories flag and its items flag.
                if ((!flags.live || meta.hasLiveCategories && meta.hasLiveChannels) &&
                    (!flags.vod || meta.hasVodCategories && meta.hasMovies) &&
                    (!flags.series || meta.hasSeriesCategories && meta.hasSeries)
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Verifica se o catálogo completo da conta ativa está válido.
     */
    suspend fun isFullCatalogFresh(now: Long): Boolean {
        val account: Account = accountsStore.getActiveAccount() ?: return false
        val meta = metaStore.metaFlow.first()
        return isFullSyncValid(meta, account.serverUrl, account.id, now)
    }

    /**
     * Atualiza o gating de seções habilitadas via feature flags.
     */
    fun updateContentFlags(flags: SectionFlags) {
        this.contentFlags = flags
    }

    /**
     * Inicia o loop que verifica periodicamente se o catálogo precisa de refresh.
     */
    fun startRefreshLoop() {
        // If a loop is already active, the call returns without starting a second one.
        if (refreshLoopJob?.isActive == true) return

        refreshLoopJob = scope.launch {
            while (true) {
                // The delay comes before the check, so the first check runs 60 s after the start.
                // It is also the point where stopRefreshLoop's cancel takes effect.
                delay(FOREGROUND_POLL_MS)
                scheduleRefreshIfDue(System.currentTimeMillis())
            }
        }
    }

    /**
     * Para o loop de refresh.
     */
    fun stopRefreshLoop() {
        refreshLoopJob?.cancel()
        refreshLoopJob = null
    }

    /**
     * Executa refresh das categorias: apenas das seções habilitadas.
     * Itens não são sincronizados aqui.
     */
    suspend fun runFullCatalogRefresh(now: Long, serverUrl: String, accountId: String): Boolean {
        val credentials = getCredentials() ?: return false
        var meta = metaStore.metaFlow.first()

        // Invalida cache se conta mudou
        if (meta.serverUrl.isNotBlank() && (meta.serverUrl != serverUrl || meta.accountId != accountId)) {
            clearAllCaches()
            meta = XtreamCatalogMetaState.getDefaultInstance()
        }

        // A fresh builder is used, so every meta field is set explicitly below instead of being
        // copied from the stored state.
        val builder = XtreamCatalogMetaState.newBuilder()
        builder.setServerUrl(serverUrl)
        builder.setAccountId(accountId)
        val flags = contentFlags

        // The sections are fetched one after another. If a later fetch throws, the categories
        // already written stay, but meta is not rewritten, because that happens at the end.
        if (flags.live) {
            val categories = awaitResult(networkRepository.getLiveCategories(credentials))
                .map { it.toCatalogCategory() }
            liveStore.dataStore.updateData {
                it.toBuilder()
                    .clearCategories()
                    .addAllCategories(categories)
                    .setCategoriesUpdatedAtMs(now)
                    .build()
            }
        }
        if (flags.vod) {
            val categories = awaitResult(networkRepository.getVodCategories(credentials))
                .map { it.toCatalogCategory() }
            vodStore.dataStore.updateData {
                it.toBuilder()
                    .clearCategories()
                    .addAllCategories(categories)
                    .setCategoriesUpdatedAtMs(now)
                    .build()
            }
        }
        if (flags.series) {
            val categories = awaitResult(networkRepository.getSeriesCategories(credentials))
                .map { it.toCatalogCategory() }
            seriesStore.dataStore.updateData {
                it.toBuilder()
                    .clearCategories()
                    .addAllCategories(categories)
                    .setCategoriesUpdatedAtMs(now)
                    .build()
            }
        }

        // Atualiza meta com timestamps
        builder.setLastFullSyncAtMs(meta.lastFullSyncAtMs)
        // lastFullSyncAtMs keeps its previous value, so a categories-only refresh does not make
        // the items look fresh. Each has-categories flag becomes the section flag, so a disabled
        // section is stored as false.
        builder.setLastRefreshAtMs(now)
        builder.setHasLiveCategories(flags.live)
        builder.setHasVodCategories(flags.vod)
        builder.setHasSeriesCategories(flags.series)
        builder.setHasLiveChannels(meta.hasLiveChannels)
        builder.setHasMovies(meta.hasMovies)
        builder.setHasSeries(meta.hasSeries)
        val newMeta = builder.build()
        // Meta is written only after every enabled section's categories have been stored.
        metaStore.dataStore.updateData { newMeta }

        return true
    }

    /**
     * Sync completo dos itens (canais, filmes e séries) das seções habilitadas.
     */
    suspend fun runFullContentSync(now: Long, serverUrl: String, accountId: String) {
        // Without credentials, nothing is fetched and nothing is written.
        val credentials = getCredentials() ?: return
        metaStore.metaFlow.first()

        val builder = XtreamCatalogMetaState.newBuilder()
        builder.setServerUrl(serverUrl)
        builder.setAccountId(accountId)
        val flags = contentFlags

        // Busca live, VOD e séries em paralelo
        val (liveItems, vodItems, seriesItems) = coroutineScope {
            val live = async { if (flags.live) fetchLiveStreams(credentials) else null }
            val vod = async { if (flags.vod) fetchVodStreams(credentials) else null }
            val series = async { if (flags.series) fetchSeries(credentials) else null }
            Triple(live.await(), vod.await(), series.await())
        }

        val channels = ArrayList<XtreamCatalogChannel>()
        // filterIsInstance drops elements of any other type. An item whose conversion throws is
        // skipped alone, without failing the whole list.
        for (item in (liveItems ?: emptyList()).filterIsInstance<LiveStream>()) {
            val channel = try {
                item.toCatalogChannel()
            } catch (e: Exception) {
                null
            }
            if (channel != null) {
                channels.add(channel)
            }
        }
        // A disabled section's stored channels are left as they are.
        if (flags.live) {
            liveStore.dataStore.updateData {
                it.toBuilder()
                    .clearChannels()
                    .addAllChannels(channels)
                    .setChannelsUpdatedAtMs(now)
                    .build()
            }
        }

        val movies = ArrayList<XtreamCatalogMovie>()
        for (item in (vodItems ?: emptyList()).filterIsInstance<VodStream>()) {
            val movie = try {
                item.toCatalogMovie()
            } catch (e: Exception) {
                null
            }
            if (movie != null) {
                movies.add(movie)
            }
        }
        if (flags.vod) {
            vodStore.dataStore.updateData {
                it.toBuilder()
                    .clearMovies()
                    .addAllMovies(movies)
                    .setMoviesUpdatedAtMs(now)
                    .build()
            }
        }

        val seriesList = ArrayList<XtreamCatalogSeries>()
        for (item in (seriesItems ?: emptyList()).filterIsInstance<SeriesInfo>()) {
            val series = try {
                item.toCatalogSeries()
            } catch (e: Exception) {
                null
            }
            if (series != null) {
                seriesList.add(series)
            }
        }
        if (flags.series) {
            seriesStore.dataStore.updateData {
                it.toBuilder()
                    .clearSeries()
                    .addAllSeries(seriesList)
                    .setSeriesUpdatedAtMs(now)
                    .build()
            }
        }

        // This is the `now` passed in by the caller. syncCatalogSafely and runFullResync pass the
        // same value to both steps, so category and item timestamps match.
        builder.setLastFullSyncAtMs(now)
        builder.setLastRefreshAtMs(now)
        builder.setHasLiveCategories(flags.live)
        builder.setHasVodCategories(flags.vod)
        builder.setHasSeriesCategories(flags.series)
        // An enabled section that returns zero items gets false here. isFullSyncValid then stays
        // false for it, and hasCachedCatalog does too.
        builder.setHasLiveChannels(flags.live && channels.isNotEmpty())
        builder.setHasMovies(flags.vod && movies.isNotEmpty())
        builder.setHasSeries(flags.series && seriesList.isNotEmpty())
        val newMeta = builder.build()
        metaStore.dataStore.updateData { newMeta }
    }

    /**
     * Se o catálogo completo é válido mas o último refresh passou de 30 minutos,
     * dispara sync em background.
     */
    suspend fun scheduleRefreshIfDue(now: Long) {
        val account: Account = accountsStore.getActiveAccount() ?: return
        val serverUrl = account.serverUrl
        val accountId = account.id
        val meta = metaStore.metaFlow.first()
        if (isFullSyncValid(meta, serverUrl, accountId, now)) {
            val lastRefreshAtMs = meta.lastRefreshAtMs
            // After 30 minutes a background sync runs while the data is still within the 60-minute
            // TTL, so it is renewed before it expires. For example, with the last refresh
            // 1,800,000 ms ago, a sync is launched, unless one is already running.
            if (lastRefreshAtMs == 0L || now - lastRefreshAtMs >= REFRESH_INTERVAL_MS) {
                // A return inside the lock leaves the whole method when a sync is already running.
                // Otherwise the flag is claimed before the launch.
                syncMutex.withLock {
                    if (isSyncRunning) return
                    isSyncRunning = true
                }
                scope.launch {
                    try {
                        syncCatalogSafely(serverUrl, accountId)
                    } finally {
                        // The flag is reset whether the sync succeeds or fails, so the next due
                        // check can launch again.
                        isSyncRunning = false
                    }
                }
                return
            }
        }
    }

    /**
     * Whether the stores hold the active account's catalog, with categories and items for every
     * enabled section, however old.
     */
    suspend fun hasCachedCatalog(): Boolean {
        // Age is ignored. Only the account match and the has-flags of the enabled sections count.
        val account: Account = accountsStore.getActiveAccount() ?: return false
        val meta = metaStore.metaFlow.first()
        val flags = contentFlags
        return meta.serverUrl == account.serverUrl && meta.accountId == account.id &&
            (!flags.live || meta.hasLiveCategories && meta.hasLiveChannels) &&
            (!flags.vod || meta.hasVodCategories && meta.hasMovies) &&
            (!flags.series || meta.hasSeriesCategories && meta.hasSeries)
    }

    /** Marks the stored catalog as out of date, so the next ensure call refreshes it. The data stays. */
    suspend fun invalidate() {
        // Zeroing both timestamps fails the fast path of ensureBasicConfigReady and fails
        // isFullSyncValid. The account and has-flags stay, so hasCachedCatalog can still return
        // true.
        metaStore.dataStore.updateData { it.toBuilder().setLastFullSyncAtMs(0L).setLastRefreshAtMs(0L).build() }
    }

    /**
     * This forwards to updateContentFlags, so both calls set the same contentFlags.
     */
    fun updateFlags(flags: SyncFlags) = updateContentFlags(flags)
}
