package app

/** A successful login. */
typealias LoginSuccess = AuthResult.SuccessResult

/** The app's AuthRepository: XtreamAuthService, with a login by the device's MAC. */
class AuthRepositoryImpl(private val authService: XtreamAuthService) : AuthRepository by authService {
    /**
     * Logs in with the MAC as the device username; a server URL tries that server only. Falls
     * back to the saved offline session as authenticateWithFallback does.
     */
    suspend fun login(credentials: LoginCredentials, mac: String, serverUrl: String?): AuthResult =
        authService.authenticateWithFallback(credentials, mac, serverUrl)
}

internal fun AppGraph.createAuthRepository() = AuthRepositoryImpl(xtreamAuthService)
