package com.torbevio.cbplayer.feature.postloginloading

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountsStore
import app.AppSettings
import app.AuthRepository
import app.BrandingRepository
import app.CatalogCounts
import app.CatalogStore
import app.LoadingNotifier
import app.LoadingPhase
import app.LoadingStep
import app.MetaStore
import app.PostLoginContentRepository
import app.PostLoginLoader
import app.PostLoginUiState
import app.SectionFlags
import app.SessionNotifier
import app.StepState
import app.TaskCoroutine
import app.XtreamCatalogSync
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Loads the catalog after a login (PostLoginLoader) and reports its progress. */
class PostLoginLoadingViewModel(
    val appContext: Context,
    val panelRepository: BrandingRepository,
    val contentSync: XtreamCatalogSync,
    val catalogStore: CatalogStore,
    val appSettings: AppSettings,
    val loadingNotifier: LoadingNotifier,
    val sessionNotifier: SessionNotifier,
    val contentRepository: PostLoginContentRepository,
    private val accountsStore: AccountsStore,
    private val metaStore: MetaStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    val uiStateFlow = MutableStateFlow(PostLoginUiState())

    val startupPreferences: AppSettings get() = appSettings

    /** Sections of the last buildSteps call that named them. */
    private var stepFlags = SectionFlags(true, true, true)

    val catalogCounts: CatalogCounts
        get() = CatalogCounts(
            catalogStore.cachedLiveChannels()?.size ?: 0,
            catalogStore.cachedMovies()?.size ?: 0,
            catalogStore.cachedSeries()?.size ?: 0,
        )

    init {
        viewModelScope.launch { PostLoginLoader(this@PostLoginLoadingViewModel).run() }
    }

    /** The stored catalog is cleared unless the active account's initial sync completed. */
    suspend fun shouldClearCache(): Boolean {
        val account = accountsStore.getActiveAccount() ?: return false
        return appSettings.initialSyncAccountId != account.id
    }

    suspend fun clearCachedCatalog() = contentSync.clearAllCaches()

    suspend fun resetSyncState() = contentSync.invalidate()

    suspend fun clearCatalog() = contentSync.clearAllCaches()

    suspend fun loadActiveAccount(): Account? = accountsStore.getActiveAccount()

    suspend fun loadCatalogMetaState(): XtreamCatalogMetaState = metaStore.metaFlow.first()

    /** Categories of the enabled sections, fetched when the stored ones are missing or expired. */
    suspend fun prepareCatalog() {
        contentSync.ensureBasicConfigReady()
        catalogStore.load()
    }

    /**
     * Steps for the enabled sections, then preparing use. Phases before the current one are done;
     * every step is done once finished.
     */
    fun buildSteps(
        phase: LoadingPhase,
        liveChannels: Int,
        movies: Int,
        series: Int,
        loadedItems: Int,
        finished: Boolean,
        flags: SectionFlags? = null,
    ): List<LoadingStep> {
        if (flags != null) stepFlags = flags
        val sections = stepFlags
        val steps = ArrayList<LoadingStep>()
        fun add(stepPhase: LoadingPhase, count: Int) {
            val state = when {
                finished || stepPhase < phase -> StepState.DONE
                stepPhase == phase -> StepState.ACTIVE
                else -> StepState.PENDING
            }
            steps.add(LoadingStep(stepPhase, count, state))
        }
        if (sections.liveTv) add(LoadingPhase.LIVE_TV, liveChannels)
        if (sections.movies) add(LoadingPhase.MOVIES, movies)
        if (sections.series) add(LoadingPhase.SERIES, series)
        add(LoadingPhase.PREPARING_USE, loadedItems)
        return steps
    }

    /**
     * Brings the catalog up to date now, unless a background refresh will, then loads it and
     * preloads the details of the first items.
     */
    suspend fun runInitialSync(backgroundRefresh: Boolean) {
        if (!backgroundRefresh) {
            contentSync.refreshIfNeeded()
        }
        catalogStore.load()
        TaskCoroutine(7, this).invoke(null)
    }

    suspend fun setInitialSyncDone(done: Boolean) {
        appSettings.initialSyncAccountId = if (done) accountsStore.getActiveAccount()?.id else null
    }

    suspend fun refreshInBackground() {
        contentSync.refreshIfNeeded()
        contentSync.startRefreshLoop()
    }

    suspend fun hasCachedContent(): Boolean = contentSync.hasCachedCatalog()

    /** Finishes the loading so the home screen opens with the cached catalog. */
    fun openHome() {
        uiStateFlow.value = uiStateFlow.value.copy(isWaiting = false, isFinished = true)
        loadingNotifier.notifyDone()
    }

    /** A signed-in session ends: it is cleared and the screen signs out. */
    suspend fun shouldSignOut(): Boolean {
        if (accountsStore.getActiveAccount() == null) return false
        authRepository.clearSession()
        return true
    }
}
