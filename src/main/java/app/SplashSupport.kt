package app

import com.google.gson.annotations.SerializedName
import com.torbevio.cbplayer.feature.splash.SplashViewModel

/** Outcome of the splash's automatic login by MAC. */
enum class ProvisionResult { Success, NotAuthorized, NetworkError }

/**
 * Gson model of the panel's provisioning JSON:
 * {"success", "mac", "message", "error", "mac_found", "accounts": [...]}.
 */
class ProvisionResponse(
    private val success: Boolean? = null,
    private val message: String? = null,
    private val error: String? = null,
    @SerializedName("mac_found") private val macFound: Boolean? = null,
    private val accounts: List<ProvisionedAccount>? = null,
) {
    fun success(): Boolean = success == true
    fun isSuccess(): Boolean = success()
    fun message(): String? = message
    fun error(): String? = error
    fun macFound(): Boolean = macFound == true
    fun accounts(): List<ProvisionedAccount> = accounts.orEmpty()
}

/** An Xtream account the panel provisioned for a MAC. */
class ProvisionedAccount(
    private val username: String? = null,
    private val password: String? = null,
    @SerializedName("server_url") private val serverUrl: String? = null,
    @SerializedName("server_name") private val serverName: String? = null,
) {
    fun username(): String = username.orEmpty()
    fun password(): String = password.orEmpty()
    fun serverUrl(): String = serverUrl.orEmpty()
    fun serverName(): String? = serverName
}

/** The server an account logged in on, reported to the panel as this MAC's account. */
data class LicenseReport(
    val mac: String,
    @SerializedName("server_url") val serverUrl: String,
    @SerializedName("server_name") val serverName: String?,
    val username: String,
    val password: String,
)

/** Image loading for the panel's artwork, which the splash view model hands to its screen. */
class PanelImageLoader

internal fun AppGraph.createMacAddressUtil() = MacAddressUtil(application)

internal fun AppGraph.createMacMigrationService() = MacMigrationService(application, macAddressUtil)

internal fun AppGraph.createAppUpdateService() = AppUpdateService()

internal fun AppGraph.createPanelImageLoader() = PanelImageLoader()

internal fun AppGraph.createSplashViewModel() = SplashViewModel(
    brandingRepository, authRepository, deviceProvisionService, accountsStore, macAddressUtil,
    macMigrationService, tmdbRepository, xtreamCatalogSync, appUpdateService, favoritesBackupService,
    favoritesRepository, application, panelImageLoader, loginReportCollector, notificationRepository,
    settingsPreferences
)
