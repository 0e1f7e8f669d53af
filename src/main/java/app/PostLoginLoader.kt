/*
 * Drives the post-login loading screen. It can first clear the cached catalog, then loads the
 * panel to decide which content sections are enabled, and clears the catalog when the stored
 * metadata no longer matches the account or the sections. It then waits for content readiness and,
 * on the full path, runs the initial sync under a timeout. PostLoginLoader reads and writes only
 * through the shared PostLoginLoadingViewModel, publishing each change by copying the current
 * uiStateFlow value, and it moves blocking view model calls onto Dispatchers.IO. An Exception that
 * escapes the inner handlers ends in handleError, which signals loadingNotifier and then either
 * signs the user out or shows an error.
 */
package app

import androidx.lifecycle.viewModelScope
import com.cbplayer.mania.R
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.XtreamCatalogMetaState
import com.torbevio.cbplayer.feature.postloginloading.PostLoginLoadingViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PostLoginLoader(private val viewModel: PostLoginLoadingViewModel) {

    /**
     * Must be called from a coroutine. A failed panel load is treated like a missing panel:
     * section flags, catalog checks and the first step list are skipped, and every plan flag reads
     * false.
     */
    suspend fun run() {
        try {
            if (viewModel.shouldClearCache()) {
                // Cleanup failures must not stop the login flow
                try {
                    withContext(Dispatchers.IO) { viewModel.clearCachedCatalog() }
                } catch (e: Exception) {
                }
                try {
                    withContext(Dispatchers.IO) { viewModel.resetSyncState() }
                } catch (e: Exception) {
                }
            }
            val panel = try {
                viewModel.panelRepository.loadPanel()
            } catch (e: Exception) {
                null
            }
            if (panel != null) {
                viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                    panelName = panel.name,
                    panelLogoUrl = panel.logoUrl
                )
                val account: Account? = withContext(Dispatchers.IO) { viewModel.loadActiveAccount() }
                // With no active account, serverUrl is null, so no server matches and the
                // panel-level flags are used. Matching ignores trailing slashes, so a stored URL
                // ending in one slash matches the same URL without it.
                val serverUrl = account?.serverUrl
                val server = panel.servers.firstOrNull {
                    serverUrl != null && it.url.trimEnd('/') == serverUrl.trimEnd('/')
                }
                // The matching server's sections only win when it restricts at least one of them
                val sections = if (server != null && (!server.hasLiveTv || !server.hasMovies || !server.hasSeries)) {
                    SectionFlags(server.hasLiveTv, server.hasMovies, server.hasSeries)
                } else {
                    SectionFlags(panel.hasLiveTv, panel.hasMovies, panel.hasSeries)
                }
                // Both contentSync and catalogStore get the same flags before the catalog is
                // checked and prepared.
                viewModel.contentSync.setContentFlags(sections)
                viewModel.catalogStore.applySectionFlags(sections)
                if (account != null) {
                    val metaState: XtreamCatalogMetaState =
                        withContext(Dispatchers.IO) { viewModel.loadCatalogMetaState() }
                    val metaServerUrl = metaState.serverUrl
                    // A null or blank stored server URL counts as no previous account and never
                    // forces a clear by itself. Otherwise a different URL (trailing slashes
                    // ignored) or a different account id does.
                    val accountChanged = !metaServerUrl.isNullOrBlank() &&
                        (metaServerUrl.trimEnd('/') != account.serverUrl.trimEnd('/') ||
                            metaState.accountId != account.id)
                    // Example: with live and movies on and series off, metadata lacking movies
                    // sets moviesMissing and clears the catalog. A section that is switched off
                    // never forces a clear.
                    val seriesMissing = sections.series && !metaState.hasSeries
                    val moviesMissing = sections.movies && !metaState.hasMovies
                    val liveTvMissing = sections.liveTv && !metaState.hasLiveChannels
                    if (accountChanged || seriesMissing || moviesMissing || liveTvMissing) {
                        withContext(Dispatchers.IO) { viewModel.clearCatalog() }
                    }
                }
                // prepareCatalog runs whether or not the catalog was just cleared.
                withContext(Dispatchers.IO) { viewModel.prepareCatalog() }
                // The first enabled section wins, in the order live, movies, series. Flags (off,
                // on, on) give MOVIES, and all off give PREPARING_USE.
                val phase = when {
                    sections.liveTv -> LoadingPhase.LIVE_TV
                    sections.movies -> LoadingPhase.MOVIES
                    sections.series -> LoadingPhase.SERIES
                    else -> LoadingPhase.PREPARING_USE
                }
                val message = when (phase) {
                    LoadingPhase.LIVE_TV -> viewModel.appContext.getString(R.string.postlogin_msg_loading_live_tv)
                    LoadingPhase.MOVIES -> viewModel.appContext.getString(R.string.postlogin_msg_loading_movies)
                    LoadingPhase.SERIES -> viewModel.appContext.getString(R.string.postlogin_msg_loading_series)
                    LoadingPhase.PREPARING_USE -> viewModel.appContext.getString(R.string.postlogin_msg_preparing_use)
                }
                val counts = viewModel.catalogCounts
                // The first step list passes 0 loaded items, false and the chosen section flags.
                viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                    message = message,
                    steps = viewModel.buildSteps(
                        phase, counts.liveChannels, counts.movies, counts.series, 0, false, sections
                    )
                )
            }

            // A failing preference read falls back to the full sync path instead of aborting the
            // login.
            val quickStart = try {
                viewModel.startupPreferences.isQuickStartEnabled()
            } catch (e: Exception) {
                false
            }
            // Plan names compare case-insensitively. With no panel, every plan flag and fastStart
            // are false.
            val isLite = panel?.plan?.equals("lite", ignoreCase = true) == true
            val isEssence = panel?.plan?.equals("essence", ignoreCase = true) == true
            val isUni = panel?.plan?.equals("uni", ignoreCase = true) == true
            // Fast start needs both the panel flag and the app setting that allows it.
            val fastStart = (panel?.fastStartEnabled ?: false) && viewModel.appSettings.isFastStartAllowed()

            // Every case in this branch returns here and never runs the initial sync. Without
            // readiness, home opens only if cached content exists; else the timeout error shows.
            if (quickStart || isLite || fastStart || isEssence || isUni) {
                // These cases skip the initial sync and only wait for the content sync
                val ready = viewModel.contentSync.awaitReady(120000L)
                // On readiness the steps show PREPARING_USE finished with 0 loaded items, and
                // isFinished is set without any initial sync.
                if (ready) {
                    val counts = viewModel.catalogCounts
                    viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                        isFinished = true,
                        steps = viewModel.buildSteps(
                            LoadingPhase.PREPARING_USE, counts.liveChannels, counts.movies, counts.series, 0, true
                        )
                    )
                    viewModel.loadingNotifier.notifyDone()
                    return
                }
                if (viewModel.hasCachedContent()) {
                    viewModel.openHome()
                } else {
                    viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                        isWaiting = false,
                        error = viewModel.appContext.getString(R.string.postlogin_error_timeout)
                    )
                    viewModel.loadingNotifier.notifyDone()
                }
                return
            }

            // Waits up to 120000 ms, the same limit as the quick paths, before the initial sync
            // may start.
            val ready = viewModel.contentSync.awaitReady(120000L)
            if (!ready) {
                if (viewModel.hasCachedContent()) {
                    viewModel.openHome()
                } else {
                    viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                        isWaiting = false,
                        error = viewModel.appContext.getString(R.string.postlogin_error_timeout)
                    )
                    viewModel.loadingNotifier.notifyDone()
                }
                return
            }
            viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                message = viewModel.appContext.getString(R.string.postlogin_msg_please_wait),
                isWaiting = true
            )
            viewModel.loadingNotifier.events.emit(LoadingEvent(2, 2, null))

            // The panel's setting overrides the app setting only when it disables the refresh
            val panelRefresh = panel?.backgroundRefresh
            val settingsRefresh = viewModel.appSettings.current().backgroundRefresh
            // Example: panel true with the app setting off gives off, and panel false always gives
            // off. No panel, or no panel value, falls back to the app setting.
            val backgroundRefresh = when (panelRefresh) {
                true -> settingsRefresh
                false -> false
                null -> settingsRefresh
            }

            // completed becomes true only if runInitialSync returns within the timeout. A timeout
            // leaves it false, so run returns after the timeout error is shown.
            var completed = false
            try {
                // TimeoutCancellationException is caught here so the timeout string is shown,
                // instead of the exception reaching the outer catch and showing its own message.
                withTimeout(120000L) {
                    viewModel.runInitialSync(backgroundRefresh)
                    completed = true
                }
            } catch (e: TimeoutCancellationException) {
                viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                    isWaiting = false,
                    error = viewModel.appContext.getString(R.string.postlogin_error_timeout)
                )
                viewModel.loadingNotifier.notifyDone()
            }
            if (!completed) {
                return
            }
            viewModel.setInitialSyncDone(true)
            // Counts only the first cached list that is non-null, in the order live, movies,
            // series. A null live list with 40 movies gives 40, while an empty live list gives 0
            // even if movies are cached.
            val loadedItems = viewModel.catalogStore.cachedLiveChannels()?.size
                ?: viewModel.catalogStore.cachedMovies()?.size
                ?: viewModel.catalogStore.cachedSeries()?.size
                ?: 0
            val counts = viewModel.catalogCounts
            viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                steps = viewModel.buildSteps(
                    LoadingPhase.PREPARING_USE, counts.liveChannels, counts.movies, counts.series, loadedItems, true
                )
            )
            // Loading is signalled done before the background refresh starts and before the final
            // state is published.
            viewModel.loadingNotifier.notifyDone()
            if (backgroundRefresh) {
                // Launched in viewModelScope on Dispatchers.Default, so the refresh keeps running
                // after run returns and is tied to the view model's lifetime.
                viewModel.viewModelScope.launch(Dispatchers.Default) { viewModel.refreshInBackground() }
            }
            viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                isWaiting = false,
                isFinished = true
            )
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /**
     * Calls notifyDone first, so loading is signalled done on every error path.
     */
    private suspend fun handleError(e: Exception) {
        viewModel.loadingNotifier.notifyDone()
        // Sign-out happens only for an AuthException when shouldSignOut agrees. A failed
        // SessionEvent emit is swallowed so the signed-out state is still published, with the
        // error cleared.
        if (e is AuthException && viewModel.shouldSignOut()) {
            try {
                viewModel.sessionNotifier.events.emit(SessionEvent(2, 0, null))
            } catch (emitError: Exception) {
            }
            viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
                isWaiting = false,
                error = null,
                signedOut = true
            )
            return
        }
        // Any other failure shows the exception message, or the generic unexpected-error string
        // when the message is null.
        viewModel.uiStateFlow.value = viewModel.uiStateFlow.value.copy(
            isWaiting = false,
            error = e.message ?: viewModel.appContext.getString(R.string.postlogin_error_unexpected)
        )
    }
}
