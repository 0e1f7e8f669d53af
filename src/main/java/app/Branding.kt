package app

import androidx.compose.ui.graphics.Color
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The panel's branding JSON (GET /branding through SecureNativeApi.performBrandingRequest), read
 * with Gson. Every parameter has a default, so Gson builds it through the no-argument constructor
 * and a missing key keeps its default.
 */
class BrandingConfig(
    private val name: String? = null,
    private val logo: String? = null,
    private val kidsLogo: String? = null,
    @SerializedName("tmdbApiKey") private val tmdbApiKey: String? = null,
    @SerializedName("xtreamServers") private var servers: List<XtreamServer>? = null,
    // Catalog sections of the panel (live TV, movies, series); missing means enabled.
    private val liveTv: Boolean? = null,
    private val movies: Boolean? = null,
    private val series: Boolean? = null,
    val plan: String? = null,
    val fastStartEnabled: Boolean? = null,
    val backgroundRefresh: Boolean? = null,
    val panelLicense: PanelLicense? = null,
    val panelColors: PanelColors? = null,
    val sessionToken: String? = null,
    // Identity of the app the panel was made for (LicenseChecker.verifyAppIdentity).
    val packageName: String? = null,
    val appLabel: String? = null,
    val signingKey: String? = null,
    val locale: String? = null,
    val updatedAt: String? = null,
    /** The backend's cache policy: cache.ttl_seconds. */
    val cache: PanelCachePolicy? = null,
) {
    fun name(): String? = name
    fun logo(): String? = logo
    fun kidsLogo(): String? = kidsLogo
    fun apiKey(): String? = tmdbApiKey

    fun xtreamServers(): List<XtreamServer> = servers.orEmpty()

    /** The servers as the login reads them. */
    val xtreamServers: List<ServerEntry>
        get() = xtreamServers().map { ServerEntry(it.name() ?: "", it.url(), it.priority) }

    fun aliveEnabled(): Boolean = liveTv != false
    fun updateEnabled(): Boolean = movies != false
    fun stubEnabled(): Boolean = series != false

    /** Puts the panel's primary, header and surface colours into the theme. */
    fun refreshTheme() {
        panelColors?.primary?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.primary.value = c } }
        panelColors?.header?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.header.value = c } }
        panelColors?.surface?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.surface.value = c } }
    }

    /** Screens read the logo straight from the config; there is no logo state to refresh. */
    fun refreshLogo() = Unit

    fun refreshAccent() {
        panelColors?.accent?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.accent.value = c } }
    }

    /** The branding carries no fonts. */
    fun refreshFonts() = Unit

    /** The branding carries no layout. */
    fun refreshLayout() = Unit

    /** Drops servers without a URL and orders the rest by priority (BrandingRepository.normalize). */
    internal fun normalizeServers() {
        servers = xtreamServers().filter { it.url().isNotBlank() }.sortedBy { it.priority }
    }
}

/** An Xtream server of the branding, with the catalog sections it enables (missing = enabled). */
class XtreamServer(
    private val name: String? = null,
    private val url: String? = null,
    val priority: Int = 0,
    private val liveTv: Boolean? = null,
    private val movies: Boolean? = null,
    private val series: Boolean? = null,
) {
    fun name(): String? = name
    fun url(): String = url ?: ""
    fun aliveEnabled(): Boolean = liveTv != false
    fun updateEnabled(): Boolean = movies != false
    fun stubEnabled(): Boolean = series != false
}

/** The panel's own licence: status "active", "expired", "blocked" ... and a message. */
class PanelLicense(
    val status: String? = null,
    val message: String? = null,
) {
    val isActive: Boolean get() = status == "active"
}

/** Panel palette as colour strings (#RRGGBB or #AARRGGBB). */
class PanelColors(
    val primary: String? = null,
    val header: String? = null,
    val surface: String? = null,
    val accent: String? = null,
)

class PanelCachePolicy(
    @SerializedName("ttl_seconds") val ttlSeconds: Long = 0L,
)

/** The panel's colours for the app theme; null until the panel sets one. */
object ThemeState {
    val primary = MutableStateFlow<Color?>(null)
    val header = MutableStateFlow<Color?>(null)
    val headerText = MutableStateFlow<Color?>(null)
    val surface = MutableStateFlow<Color?>(null)
    val accent = MutableStateFlow<Color?>(null)

    /** A colour string as a Color, or null when it is not one. */
    fun parseColor(value: String): Color? = try {
        Color(android.graphics.Color.parseColor(value.trim()))
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * The panel's session token. The stream probes send it as their User-Agent; without one they use
 * a fixed browser string.
 */
object SessionStore {
    @JvmField
    @Volatile
    var userAgent: String? = null

    fun store(token: String) {
        userAgent = token
    }
}
