package app

import androidx.lifecycle.ViewModel
import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel
import com.torbevio.cbplayer.feature.kids.KidsDashboardViewModel
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.login.LoginViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import com.torbevio.cbplayer.feature.postloginloading.PostLoginLoadingViewModel
import com.torbevio.cbplayer.feature.series.SeriesViewModel
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import com.torbevio.cbplayer.feature.splash.SplashViewModel

/** Every view model of the app, by class, for [AppGraph.viewModelFactory]. */
internal fun AppGraph.createViewModelCreators(): Map<Class<*>, () -> ViewModel> = mapOf(
    SplashViewModel::class.java to { createSplashViewModel() },
    PostLoginLoadingViewModel::class.java to { createPostLoginLoadingViewModel() },
    LoginViewModel::class.java to { createLoginViewModel() },
    SettingsViewModel::class.java to { createSettingsViewModel() },
    ContentDetailsViewModel::class.java to { createContentDetailsViewModel() },
    DashboardViewModel::class.java to { createDashboardViewModel() },
    KidsDashboardViewModel::class.java to { createKidsDashboardViewModel() },
    LiveTVViewModel::class.java to { createLiveTVViewModel() },
    MoviesViewModel::class.java to { createMoviesViewModel() },
    SeriesViewModel::class.java to { createSeriesViewModel() },
    EpisodeSelectionViewModel::class.java to { createEpisodeSelectionViewModel() },
    PlayerViewModel::class.java to { createPlayerViewModel() },
    OsdViewModel::class.java to { createOsdViewModel() },
    LivePlayerViewModel::class.java to { createLivePlayerViewModel() },
)
