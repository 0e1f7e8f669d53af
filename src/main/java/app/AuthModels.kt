package app

import android.os.Build
import com.google.gson.annotations.SerializedName

/** Login and session operations, implemented by XtreamAuthService. */
interface AuthRepository {
    suspend fun authenticateWithFallback(
        credentials: LoginCredentials,
        deviceUsername: String,
        preferredServerUrl: String?,
    ): AuthResult

    suspend fun checkSession(): Boolean

    suspend fun clearSession()
}

/** Outcome of a login attempt on the Xtream servers. */
sealed class AuthResult {
    /** expiryMs is the subscription expiry in seconds (0 for none), as notifyServerAuth reads it. */
    data class SuccessResult(val expiryMs: Long, val activeConns: String) : AuthResult()
    data object InvalidCredentials : AuthResult()
    data object AccountBlocked : AuthResult()
    data object ServerError : AuthResult()
    data object DeviceLimit : AuthResult()
    data object NetworkError : AuthResult()
    data object NoServers : AuthResult()
    data class UnknownError(val message: String) : AuthResult()
}

enum class AuthState { UNAUTHENTICATED, AUTHENTICATED }

data class LoginCredentials(val username: String, val password: String, val mac: String)

/** Body of the device registration sent to the panel after a login. */
data class DeviceRegistration(
    val deviceUsername: String,
    val serverUrl: String,
    val serverName: String,
    val username: String,
    val password: String,
    val deviceName: String = Build.DEVICE ?: "",
    val deviceModel: String = Build.MODEL ?: "",
) {
    val deviceId: String get() = deviceUsername
}

/** An Xtream server of the panel's branding. */
data class ServerEntry(
    val name: String = "",
    val url: String = "",
    val priority: Int = 0,
)

/** The domain the native module allows. */
object AllowedDomainProvider {
    fun getAllowedDomain(): String = SecureNativeApi.getAllowedDomain()
}

/** Answer of player_api.php without an action. */
class Xtream(
    @SerializedName("user_info") val userInfo: UserInfo? = null,
) {
    class UserInfo(
        val auth: Int? = null,
        val status: String? = null,
        @SerializedName("exp_date") val expDate: String? = null,
        @SerializedName("active_cons") val activeCons: String? = null,
        val message: String? = null,
    ) {
        override fun toString(): String = "UserInfo(auth=$auth, status=$status, expDate=$expDate, activeCons=$activeCons)"
    }
}

/**
 * The panel's branding, which holds the Xtream servers. Without a branding there is no server to
 * log in to, so this fails and the login falls back to the offline session.
 */
suspend fun LicenseChecker.fetchBranding(): BrandingConfig =
    checkLicense() ?: throw IllegalStateException("Branding do painel indisponível")
