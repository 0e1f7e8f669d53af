/*
 * Builds each screen's view model from the AppGraph's shared stores and repositories. Every call
 * constructs a new instance, so a caller that needs one view model per screen must keep the
 * result. Some factories pass several graph singletons, some pass one store, and three take
 * nothing from the graph.
 */
package app

import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel
import com.torbevio.cbplayer.feature.kids.KidsDashboardViewModel
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import com.torbevio.cbplayer.feature.series.SeriesViewModel

// The screens' view models, built with the graph's singletons.

internal fun AppGraph.createDashboardViewModel() = DashboardViewModel(
    playerSettingsStore, tmdbRepository, accountsStore, favoritesRepository, liveStore, vodStore, seriesStore,
    favoritesBackupService, macAddressUtil,
)

internal fun AppGraph.createKidsDashboardViewModel() = KidsDashboardViewModel(playerSettingsStore)

/**
 * The ChannelRepository is built over liveStore anew on each call, unlike the other arguments,
 * which are read from the graph.
 */
internal fun AppGraph.createLiveTVViewModel() =
    LiveTVViewModel(brandingRepository, playerSettingsStore, ChannelRepository(liveStore))

internal fun AppGraph.createMoviesViewModel() = MoviesViewModel(brandingRepository, playerSettingsStore, vodStore)

internal fun AppGraph.createSeriesViewModel() = SeriesViewModel(brandingRepository, playerSettingsStore, seriesStore)

/**
 * The receiver is never read; the suppression only silences the unused-receiver warning for this
 * and the two other argument-free factories.
 */
@Suppress("UnusedReceiverParameter")
internal fun AppGraph.createEpisodeSelectionViewModel() = EpisodeSelectionViewModel()

@Suppress("UnusedReceiverParameter")
internal fun AppGraph.createPlayerViewModel() = PlayerViewModel()

/**
 * The OSD view model reads only the live store.
 */
internal fun AppGraph.createOsdViewModel() = OsdViewModel(liveStore)

@Suppress("UnusedReceiverParameter")
internal fun AppGraph.createLivePlayerViewModel() = LivePlayerViewModel()
