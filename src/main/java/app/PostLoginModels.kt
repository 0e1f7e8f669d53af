package app

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Loading phases of the post-login screen, in the order they run. */
enum class LoadingPhase { LIVE_TV, MOVIES, SERIES, PREPARING_USE }

enum class StepState { PENDING, ACTIVE, DONE }

/** One row of the post-login progress: a phase, its item count and its state. */
data class LoadingStep(val phase: LoadingPhase, val count: Int, val state: StepState)

data class CatalogCounts(val liveChannels: Int, val movies: Int, val series: Int)

/** State of the post-login loading screen. */
data class PostLoginUiState(
    val panelName: String? = null,
    val panelLogoUrl: String? = null,
    val message: String? = null,
    val steps: List<LoadingStep> = emptyList(),
    val isFinished: Boolean = false,
    val isWaiting: Boolean = false,
    val error: String? = null,
    val signedOut: Boolean = false,
)

/** Loading progress: step of totalSteps, with an optional message. */
data class LoadingEvent(val step: Int, val totalSteps: Int, val message: String?)

/** Session change: type 2 is a sign-out. */
data class SessionEvent(val type: Int, val code: Int, val message: String?)

/** The session's credentials are no longer accepted. */
open class AuthException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** Post-login loading progress, shared with the screens waiting for it. */
class LoadingNotifier {
    val events = MutableSharedFlow<LoadingEvent>(extraBufferCapacity = 16)
    private val doneState = MutableStateFlow(false)
    val done: StateFlow<Boolean> = doneState.asStateFlow()

    fun notifyDone() {
        doneState.value = true
    }
}

/** Session changes (sign-out) for the screens. */
class SessionNotifier {
    val events = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 16)
}

/** A server of the panel with the sections it enables. */
data class PanelServerInfo(val url: String, val hasLiveTv: Boolean, val hasMovies: Boolean, val hasSeries: Boolean)

/** The panel as the post-login loading reads it. */
data class PostLoginPanel(
    val name: String?,
    val logoUrl: String?,
    val servers: List<PanelServerInfo>,
    val hasLiveTv: Boolean,
    val hasMovies: Boolean,
    val hasSeries: Boolean,
    val plan: String?,
    val fastStartEnabled: Boolean?,
    val backgroundRefresh: Boolean?,
)

/** The panel's branding as a PostLoginPanel. */
suspend fun BrandingRepository.loadPanel(): PostLoginPanel {
    val config = checkLicense()
    return PostLoginPanel(
        name = config.name(),
        logoUrl = config.logo(),
        servers = config.xtreamServers().map {
            PanelServerInfo(it.url(), it.aliveEnabled(), it.updateEnabled(), it.stubEnabled())
        },
        hasLiveTv = config.aliveEnabled(),
        hasMovies = config.updateEnabled(),
        hasSeries = config.stubEnabled(),
        plan = config.plan,
        fastStartEnabled = config.fastStartEnabled,
        backgroundRefresh = config.backgroundRefresh,
    )
}

data class AppSettingsState(val backgroundRefresh: Boolean)

/** The app's start settings, kept in the settings preferences. */
class AppSettings(private val settingsPreferences: SettingsPreferences) {
    private val prefs: SharedPreferences get() = settingsPreferences.prefs.value

    fun isQuickStartEnabled(): Boolean = prefs.getBoolean("quick_start_enabled", false)

    fun isFastStartAllowed(): Boolean = prefs.getBoolean("fast_start_allowed", true)

    fun current(): AppSettingsState = AppSettingsState(prefs.getBoolean("background_refresh", true))

    /** Id of the account whose initial sync last completed. */
    var initialSyncAccountId: String?
        get() = prefs.getString("initial_sync_account_id", null)
        set(value) {
            prefs.edit().putString("initial_sync_account_id", value).apply()
        }
}
