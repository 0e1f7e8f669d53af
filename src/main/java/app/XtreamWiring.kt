/*
 * Each factory only passes AppGraph's existing singletons to a constructor. The four stores are
 * built from the application. XtreamCatalogSync receives the network repository together with all
 * four stores, and CatalogStore receives the live, VOD and series stores.
 */
package app

import com.torbevio.cbplayer.feature.postloginloading.PostLoginLoadingViewModel

// Factories of the login, catalog sync and post-login services. AppGraph keeps each result as a
// lazy singleton under the name used here (xtreamAuthService, liveStore, xtreamCatalogSync ...).

internal fun AppGraph.createXtreamAuthService() = XtreamAuthService(
    licenseChecker, accountsStore, deviceProvisionService, loginReportCollector, subscriptionStore
)

/**
 * The repository uses a default OkHttpClient and falls back to accountsStore when it is called
 * without credentials.
 */
internal fun AppGraph.createNetworkRepository() = NetworkRepository(accountsStore)

internal fun AppGraph.createLiveStore() = LiveStore(application)

internal fun AppGraph.createVodStore() = VodStore(application)

internal fun AppGraph.createSeriesStore() = SeriesStore(application)

internal fun AppGraph.createMetaStore() = MetaStore(application)

internal fun AppGraph.createXtreamCatalogSync() =
    XtreamCatalogSync(accountsStore, networkRepository, liveStore, vodStore, seriesStore, metaStore)

internal fun AppGraph.createCatalogStore() = CatalogStore(liveStore, vodStore, seriesStore)

internal fun AppGraph.createAppSettings() = AppSettings(settingsPreferences)

internal fun AppGraph.createPostLoginContentRepository() = PostLoginContentRepository(catalogStore, tmdbRepository)

/**
 * The post-login loading screen depends on both the catalog sync and the content repository that
 * reads catalogStore and tmdbRepository.
 */
internal fun AppGraph.createPostLoginLoadingViewModel() = PostLoginLoadingViewModel(
    application, brandingRepository, xtreamCatalogSync, catalogStore, appSettings, loadingNotifier,
    sessionNotifier, postLoginContentRepository, accountsStore, metaStore, authRepository
)
