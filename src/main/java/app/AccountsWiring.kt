package app

import com.torbevio.cbplayer.core.favorites.FavoritesBackupService
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import com.torbevio.cbplayer.core.favorites.LiveFavoritesRepository
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel
import com.torbevio.cbplayer.feature.login.LoginViewModel
import com.torbevio.cbplayer.feature.settings.SettingsViewModel

// Factories of the favourites, notifications and accounts services and view models. AppGraph
// keeps each service as a lazy singleton under the name used here.

internal fun AppGraph.createSubscriptionStore() = SubscriptionStore(application)

internal fun AppGraph.createNotificationRepository() = NotificationRepository(subscriptionStore, macAddressUtil)

internal fun AppGraph.createFavoritesRepository() = FavoritesRepository(application)

/** The live favourites store has one user, the backup service, so it is made here. */
internal fun AppGraph.createFavoritesBackupService() =
    FavoritesBackupService(favoritesRepository, LiveFavoritesRepository(application), networkRepository, accountsStore)

internal fun AppGraph.createLoginViewModel() = LoginViewModel(application, accountsStore, authRepository, macAddressUtil)

internal fun AppGraph.createSettingsViewModel() = SettingsViewModel(accountsStore, macAddressUtil)

internal fun AppGraph.createContentDetailsViewModel() =
    ContentDetailsViewModel(accountsStore, playerSettingsStore, favoritesRepository, tmdbRepository)
