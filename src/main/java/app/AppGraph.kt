package app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The app's own dependency graph: one lazy singleton per service, built by the create*()
 * factories beside each class. It stands where Hilt's generated components would; the @Inject
 * annotations stay on the classes. Each application start builds a new graph ([current]).
 */
class AppGraph(val application: Application) {

    // Licence, branding and core stores
    val panelDataSource by lazy { createPanelDataSource() }
    val panelRepository by lazy { createPanelRepository() }
    val licenseChecker by lazy { createLicenseChecker() }
    val brandingRepository by lazy { createBrandingRepository() }
    val accountsStore by lazy { createAccountsStore() }
    val deviceProvisionService by lazy { createDeviceProvisionService() }
    val loginReportCollector by lazy { createLoginReportCollector() }
    val playerSettingsStore by lazy { createPlayerSettingsStore() }
    val settingsPreferences by lazy { createSettingsPreferences() }
    val tmdbRepository by lazy { createTmdbRepository() }
    val authRepository by lazy { createAuthRepository() }

    // App start and lifecycle
    val securityChecker by lazy { createSecurityChecker() }
    val deviceCapabilityDetector by lazy { createDeviceCapabilityDetector() }
    val wireGuardManager by lazy { createWireGuardManager() }
    val abnormalExitDetector by lazy { createAbnormalExitDetector() }
    val globalExceptionHandler by lazy { createGlobalExceptionHandler() }
    val presenceHeartbeatManager by lazy { createPresenceHeartbeatManager() }
    val imageOkHttpClient by lazy { createImageOkHttpClient() }

    // Splash
    val macAddressUtil by lazy { createMacAddressUtil() }
    val macMigrationService by lazy { createMacMigrationService() }
    val appUpdateService by lazy { createAppUpdateService() }
    val panelImageLoader by lazy { createPanelImageLoader() }

    // Favorites, notifications, accounts
    val subscriptionStore by lazy { createSubscriptionStore() }
    val notificationRepository by lazy { createNotificationRepository() }
    val favoritesRepository by lazy { createFavoritesRepository() }
    val favoritesBackupService by lazy { createFavoritesBackupService() }

    // Login, catalog sync, post-login
    val xtreamAuthService by lazy { createXtreamAuthService() }
    val networkRepository by lazy { createNetworkRepository() }
    val liveStore by lazy { createLiveStore() }
    val vodStore by lazy { createVodStore() }
    val seriesStore by lazy { createSeriesStore() }
    val metaStore by lazy { createMetaStore() }
    val xtreamCatalogSync by lazy { createXtreamCatalogSync() }
    val catalogStore by lazy { createCatalogStore() }
    val appSettings by lazy { createAppSettings() }
    val postLoginContentRepository by lazy { createPostLoginContentRepository() }
    val loadingNotifier by lazy { LoadingNotifier() }
    val sessionNotifier by lazy { SessionNotifier() }

    /** Creates every view model of the app with the singletons above. */
    val viewModelFactory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            (viewModelCreators[modelClass]?.invoke()
                ?: throw IllegalArgumentException("Unknown view model: $modelClass")) as T
    }

    private val viewModelCreators: Map<Class<*>, () -> ViewModel> by lazy { createViewModelCreators() }

    companion object {
        /** The graph of the running application. */
        lateinit var current: AppGraph
            private set

        /**
         * Builds the graph for [app], once for each application as Hilt's singleton component, and
         * sets the application's @Inject fields from it.
         */
        fun inject(app: com.torbevio.cbplayer.CBPlayerApplication) {
            if (!this::current.isInitialized || current.application !== app) current = AppGraph(app)
            current.injectInto(app)
        }
    }
}

/** Sets the application's @Inject fields (Hilt's generated injector is not used). */
private fun AppGraph.injectInto(app: com.torbevio.cbplayer.CBPlayerApplication) {
    app.securityChecker = securityChecker
    app.deviceCapabilityDetector = deviceCapabilityDetector
    app.wireGuardManager = wireGuardManager
    app.abnormalExitDetector = abnormalExitDetector
    app.globalExceptionHandler = globalExceptionHandler
    app.deviceProvisionService = deviceProvisionService
    app.macAddressUtil = macAddressUtil
    app.accountsStore = accountsStore
    app.playerSettingsStore = playerSettingsStore
    app.okHttpClient = imageOkHttpClient
    app.presenceHeartbeatManager = presenceHeartbeatManager
    app.xtreamCatalogSyncManager = xtreamCatalogSync
    app.tmdbRepository = tmdbRepository
}
