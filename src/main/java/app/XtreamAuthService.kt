/*
 * Logs a user in against one of several panel servers by calling their player_api.php endpoint and
 * turning the JSON reply into an AuthResult. authenticateWithFallback first runs a native security
 * gate. It then calls authenticateAcrossServers, which tries either a single preferred server, or
 * the account's registered server followed by the branding list with a second pass using other
 * user agents. Any result other than success falls back to offlineFallback, which uses the stored
 * account. Each online success goes through notifyServerAuth, which saves the account and
 * subscription, registers the device and sets authState. checkSession and clearSession keep
 * authState in line with the stored session, and ONE_WEEK_MS bounds both session renewal and the
 * offline grace period.
 */
package app

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class XtreamAuthService(
    private val licenseChecker: LicenseChecker,
    private val repository: AccountsStore,
    private val deviceProvisionService: DeviceProvisionService,
    private val diagnostics: LoginReportCollector,
    private val subscriptionStore: SubscriptionStore,
) : AuthRepository {

    /**
     * Starts unauthenticated and is set to AUTHENTICATED by notifyServerAuth, offlineFallback and
     * checkSession, and back to UNAUTHENTICATED by checkSession and clearSession.
     */
    private val authState = MutableStateFlow(AuthState.UNAUTHENTICATED)

    // User agents tried in the second pass against the servers that failed the first one.
    private val userAgents = listOf(
        "Lavf/60.16.100",
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    )

    /**
     * Returns early with UnknownError when the security gate fails, so no server or offline login
     * is tried in that case; otherwise only an online SuccessResult is returned as is, and
     * everything else goes through the offline path.
     */
    override suspend fun authenticateWithFallback(
        credentials: LoginCredentials,
        deviceUsername: String,
        preferredServerUrl: String?,
    ): AuthResult {
        // The gate passes only when getAllowedDomain returns a non-empty string; the native ready
        // and blocked flags are recorded for diagnostics but do not decide the outcome here.
        var domainValid: Boolean
        try {
            domainValid = AllowedDomainProvider.getAllowedDomain().length > 0
            val isReady = SecureNativeApi.isReady()
            val isBlocked = SecureNativeApi.isBlocked()
            val blockReason = if (SecureNativeApi.isBlocked()) SecureNativeApi.getBlockReason() else null

            // Diagnostics fields are written under the collector's lock and only while it is
            // collecting, so values are not recorded outside a collection window.
            synchronized(diagnostics.lock) {
                if (diagnostics.isCollecting) {
                    diagnostics.securityReady = isReady
                    diagnostics.securityBlocked = isBlocked
                    diagnostics.securityBlockReason = blockReason
                }
            }

            if (!domainValid) {
                diagnostics.log("security_check: FAILED (getAllowedDomain vazio)")
            } else {
                diagnostics.log("security_check: OK")
            }
        } catch (e: Exception) {
            // Any exception from the native checks is recorded along with whether the native
            // library is loaded, and the gate is then treated as failed.
            val loaded = SecureNativeApi.isLoaded()
            diagnostics.recordSecurityException(e.message, loaded, true)
            diagnostics.log("security_check: EXCEPTION " + e.message)
            domainValid = false
        }

        if (!domainValid) {
            diagnostics.reportError("security_check", "SecurityValidationFailed", "getAllowedDomain falhou ou SecureNativeApi bloqueada", false)
            return AuthResult.UnknownError("Erro de validação do sistema")
        }

        return try {
            val result = authenticateAcrossServers(credentials, deviceUsername, preferredServerUrl)

            // A failed online attempt of any kind, including InvalidCredentials from a server,
            // ends in offlineFallback, so the caller sees that method's result instead of the
            // server's.
            when (result) {
                is AuthResult.SuccessResult -> result
                else -> offlineFallback(credentials)
            }
        } catch (e: Exception) {
            offlineFallback(credentials)
        }
    }

    /**
     * Has three paths. With preferredServerUrl set, it tries only that server. Otherwise it tries
     * the stored account's server, then every remaining branding server in order, then the failed
     * ones again once per alternate user agent. Each success calls notifyServerAuth before
     * returning, and all failures collapse into NetworkError.
     */
    private suspend fun authenticateAcrossServers(
        credentials: LoginCredentials,
        deviceUsername: String,
        preferredServerUrl: String?,
    ): AuthResult {
        try {
            val serverList = licenseChecker.fetchBranding().xtreamServers
            serverList.size
            // An empty branding list returns NoServers without contacting any server.
            if (serverList.isEmpty()) {
                diagnostics.log("branding_fetch: 0 servidores")
                diagnostics.reportError("branding_fetch", "NoServersConfigured", "Lista xtreamServers vazia no branding", false)
                return AuthResult.NoServers
            }
            diagnostics.log("branding_fetch: ${serverList.size} servidores")

            // The preferred-server path never consults the branding list beyond the empty check,
            // and its failure returns NetworkError at once without trying other servers.
            if (preferredServerUrl != null) {
                diagnostics.log("account_switch: tentando servidor específico $preferredServerUrl")
                val startMs = System.currentTimeMillis()
                val result = try {
                    authenticateOnServer(preferredServerUrl, credentials)
                } catch (e: Exception) {
                    e.message
                    null
                }
                val elapsedMs = System.currentTimeMillis() - startMs
                if (result !is AuthResult.SuccessResult) {
                    diagnostics.recordServerAttempt(preferredServerUrl, elapsedMs, "failed_account_switch")
                    diagnostics.reportError("account_switch", "PreferredServerFailed", "Falha ao autenticar no servidor da conta selecionada", false)
                    return AuthResult.NetworkError
                }
                diagnostics.recordServerAttempt(preferredServerUrl, elapsedMs, "ok_account_switch")
                diagnostics.setActiveServer(preferredServerUrl)
                val account = repository.findAccount(credentials.username.trim(), credentials.password, preferredServerUrl)
                // Falls back to the URL's host when the stored account has no server name.
                val serverName = account?.serverName?.takeUnless { it.isBlank() }
                    ?: try {
                        preferredServerUrl.toHttpUrl().host
                    } catch (e: Exception) {
                        preferredServerUrl
                    }
                notifyServerAuth(preferredServerUrl, serverName, credentials, deviceUsername, result.expiryMs, result.activeConns)
                return result
            }

            // Servers sort by priority first, with name and then URL breaking ties. For example,
            // priorities 2, 1, 1 with names B and A on the two 1s give the order A(1), B(1), then
            // the priority-2 server.
            val orderedServers = serverList.sortedWith(
                compareBy<ServerEntry>({ it.priority }, { it.name }, { it.url })
            )
            // Passing null as the server URL looks the account up by username and password alone;
            // its serverUrl, if not blank, becomes the first server tried.
            val account = repository.findAccount(credentials.username.trim(), credentials.password, null)
            val registeredUrl = account?.serverUrl?.takeUnless { it.isBlank() }
            var remaining = orderedServers

            // The server the account was last registered on is tried first.
            if (registeredUrl != null) {
                diagnostics.log("server_auth: tentando servidor registrado $registeredUrl")
                val startMs = System.currentTimeMillis()
                val result = try {
                    authenticateOnServer(registeredUrl, credentials)
                } catch (e: Exception) {
                    e.message
                    null
                }
                val elapsedMs = System.currentTimeMillis() - startMs
                if (result is AuthResult.SuccessResult) {
                    diagnostics.recordServerAttempt(registeredUrl, elapsedMs, "ok_registered")
                    diagnostics.setActiveServer(registeredUrl)
                    val serverName = account?.serverName?.takeUnless { it.isBlank() }
                        ?: try {
                            registeredUrl.toHttpUrl().host
                        } catch (e: Exception) {
                            registeredUrl
                        }
                    notifyServerAuth(registeredUrl, serverName, credentials, deviceUsername, result.expiryMs, result.activeConns)
                    return result
                }
                diagnostics.recordServerAttempt(registeredUrl, elapsedMs, "failed_registered")
                // The registered URL is removed from the second-phase list only when it matches a
                // branding URL exactly, so a trailing-slash difference would cause that server to
                // be tried twice.
                remaining = orderedServers.filter { it.url != registeredUrl }
            }

            remaining.size
            // Collects the servers that failed with the default client headers; only these are
            // retried in the user-agent pass.
            val failedServers = ArrayList<ServerEntry>()
            // The loop runs sequentially inside coroutineScope so a success can leave it with
            // return@coroutineScope; the scope returns null when every server fails.
            val phaseOneResult = coroutineScope<AuthResult.SuccessResult?> {
                for (server in remaining) {
                    val startMs = System.currentTimeMillis()
                    val result = try {
                        authenticateOnServer(server.url, credentials)
                    } catch (e: Exception) {
                        AuthResult.NetworkError
                    }
                    if (result is AuthResult.SuccessResult) {
                        diagnostics.setActiveServer(server.url)
                        val serverName = try {
                            server.url.toHttpUrl().host
                        } catch (e: Exception) {
                            server.url
                        }
                        notifyServerAuth(server.url, serverName, credentials, deviceUsername, result.expiryMs, result.activeConns)
                        return@coroutineScope result
                    }
                    // Each failure is timed from just before its request, and its result is mapped
                    // to a short code through toErrorCode.
                    diagnostics.recordServerAttempt(server.url, System.currentTimeMillis() - startMs, toErrorCode(result))
                    failedServers.add(server)
                }
                null
            }
            if (phaseOneResult != null) {
                return phaseOneResult
            }

            if (failedServers.isNotEmpty()) {
                failedServers.size
                diagnostics.log("server_auth: fase2 retry ${failedServers.size} servidores com UA alternativo")
                // The outer loop runs over user agents and the inner loop over servers. With 3
                // failed servers and the 2 agents listed, up to 6 more requests are made, and all
                // 3 servers are retried with the first agent before the second agent is used.
                for (userAgent in userAgents) {
                    val retryResult = coroutineScope<AuthResult.SuccessResult?> {
                        for (server in failedServers) {
                            val startMs = System.currentTimeMillis()
                            val result = try {
                                authenticateOnServer(server.url, credentials, userAgent)
                            } catch (e: Exception) {
                                AuthResult.NetworkError
                            }
                            if (result is AuthResult.SuccessResult) {
                                diagnostics.setActiveServer(server.url)
                                val serverName = try {
                                    server.url.toHttpUrl().host
                                } catch (e: Exception) {
                                    server.url
                                }
                                notifyServerAuth(server.url, serverName, credentials, deviceUsername, result.expiryMs, result.activeConns)
                                return@coroutineScope result
                            }
                            diagnostics.recordServerAttempt(server.url, System.currentTimeMillis() - startMs, toErrorCode(result))
                        }
                        null
                    }
                    if (retryResult != null) {
                        return retryResult
                    }
                }
            }

            diagnostics.log("server_auth: todos os servidores falharam")
            return AuthResult.NetworkError
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled login stops the coroutine rather than
            // being reported as NetworkError.
            throw e
        } catch (e: Exception) {
            e.message
            diagnostics.log("server_auth: exception " + e.message)
            return AuthResult.NetworkError
        }
    }

    // Queries the server's player API on the IO dispatcher and maps the answer to an AuthResult.
    private suspend fun authenticateOnServer(
        serverUrl: String,
        credentials: LoginCredentials,
        userAgent: String? = null,
    ): AuthResult = withContext(Dispatchers.IO) {
        // The URL is trimmed of whitespace and trailing slashes before the path segment is added.
        // An unparseable URL throws from toHttpUrl, and each caller turns that into a failed
        // attempt.
        val url = serverUrl.trim().trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", credentials.username.trim())
            .addQueryParameter("password", credentials.password)
            .build()
        val builder = Request.Builder().url(url)
        if (userAgent != null) {
            builder.header("User-Agent", userAgent)
        }
        // A new OkHttpClient is built for each request, so no connection pool or settings are
        // shared between attempts.
        authenticate(OkHttpClient(), builder.build(), serverUrl)
    }

    /**
     * Accepts a login without the network only when a stored account matches the credentials and
     * its last online login falls within ONE_WEEK_MS. On success the local session is pushed a
     * week ahead.
     */
    private suspend fun offlineFallback(credentials: LoginCredentials): AuthResult {
        try {
            val account = repository.findAccount(credentials.username.trim(), credentials.password, null)
            if (account == null) {
                diagnostics.log("offline_fallback: sem conta correspondente")
                return AuthResult.InvalidCredentials
            }

            val nowMs = System.currentTimeMillis()
            val lastOnline = account.lastOnlineAuthAtMs
            // A zero or negative lastOnlineAuthAtMs means there was never an online login. For
            // example, a last login 8 days ago gives an age above ONE_WEEK_MS and returns
            // NetworkError.
            if (lastOnline <= 0L || (nowMs - lastOnline) > ONE_WEEK_MS) {
                diagnostics.log("offline_fallback: sessao offline expirada (lastOnline=$lastOnline)")
                return AuthResult.NetworkError
            }

            val newExpiry = nowMs + ONE_WEEK_MS
            repository.updateSession(account.id, newExpiry, null, null)
            diagnostics.log("offline_fallback: SUCESSO")
            authState.value = AuthState.AUTHENTICATED
            // The zero expiry and "0" connections tell notifyServerAuth callers nothing new; this
            // path saves no subscription data and registers no device.
            return AuthResult.SuccessResult(expiryMs = 0L, activeConns = "0")
        } catch (e: Exception) {
            e.message
            return AuthResult.UnknownError("Erro no modo offline: " + e.message)
        }
    }

    /**
     * Returns true when the stored session is still valid. It also returns true when the session
     * has lapsed but the last online login is under a week old, and in that case it renews the
     * session to one week from now. For example, a session that expired yesterday with an online
     * login 3 days ago is renewed. Any exception counts as logged out.
     */
    override suspend fun checkSession(): Boolean {
        try {
            val account = repository.getActiveAccount()
            if (account == null) {
                authState.value = AuthState.UNAUTHENTICATED
                return false
            }
            val nowMs = System.currentTimeMillis()
            if (account.sessionValidUntilMs > nowMs) {
                authState.value = AuthState.AUTHENTICATED
                return true
            }
            val checkedAtMs = System.currentTimeMillis()
            val lastOnlineAuth = account.lastOnlineAuthAtMs
            // The renewal is bounded by lastOnlineAuthAtMs rather than by the session expiry, so
            // repeated checks keep renewing only while that timestamp stays within a week.
            val hasOfflineSession = lastOnlineAuth > 0L && (checkedAtMs - lastOnlineAuth) <= ONE_WEEK_MS
            if (!hasOfflineSession) {
                authState.value = AuthState.UNAUTHENTICATED
                return false
            }
            val newExpiry = checkedAtMs + ONE_WEEK_MS
            val accountId = account.id
            repository.updateSession(accountId, newExpiry, null, null)
            authState.value = AuthState.AUTHENTICATED
            return true
        } catch (e: Exception) {
            e.message
            authState.value = AuthState.UNAUTHENTICATED
            return false
        }
    }

    /**
     * Exceptions from the store are swallowed. If clearActiveSession throws, authState keeps its
     * previous value.
     */
    override suspend fun clearSession() {
        try {
            repository.clearActiveSession()
            authState.value = AuthState.UNAUTHENTICATED
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Blocks on the HTTP call, so it is only called from authenticateOnServer inside
     * Dispatchers.IO. The body is read once, trimmed and treated as empty when it is absent.
     */
    private fun authenticate(client: OkHttpClient, request: Request, serverUrl: String): AuthResult {
        client.newCall(request).execute().use { response ->
            val responseBody = response.body
            var rawBody = responseBody?.string()
            rawBody = rawBody?.trim()
            if (rawBody == null) {
                rawBody = ""
            }
            val statusCode = response.code
            val rawSnippet = rawBody.take(200)

            synchronized(diagnostics.lock) {
                if (diagnostics.isCollecting) {
                    diagnostics.httpStatusCode = statusCode
                    diagnostics.responseSnippet = rawSnippet.take(200)
                }
            }

            if (!response.isSuccessful && !rawBody.isBlank()) {
                rawBody.take(180)
            }

            // Non-2xx statuses are mapped before any parsing: 401 is treated as bad credentials,
            // 429 as a busy server, 500, 502 and 503 as ServerError, and any other code as
            // NetworkError.
            if (!response.isSuccessful) {
                return when (statusCode) {
                    401 -> AuthResult.InvalidCredentials
                    403 -> {
                        // A 403 whose body starts with "<" is an HTML page rather than an API
                        // reply, so it counts as a network problem instead of rejected
                        // credentials.
                        val trimmed = rawBody.trimStart().toString()
                        if (trimmed.startsWith("<", ignoreCase = true)) AuthResult.NetworkError else AuthResult.InvalidCredentials
                    }
                    429 -> AuthResult.UnknownError("Servidor ocupado. Aguarde alguns segundos e tente novamente.")
                    500, 502, 503 -> AuthResult.ServerError
                    else -> AuthResult.NetworkError
                }
            }

            // Lenient parsing tolerates slightly malformed JSON from servers.
            val gson: Gson = GsonBuilder().setLenient().serializeNulls().create()

            if (!rawBody.isBlank()) {
                // A 2xx reply carrying HTML usually means the URL points at a web page rather than
                // the API, so it is reported with a message about the URL.
                if (rawBody.startsWith("<", ignoreCase = true)) {
                    rawBody.take(180)
                    return AuthResult.UnknownError("Servidor retornou uma página HTML. Verifique a URL do servidor Xtream.")
                }

                // A parse failure is rethrown; callers catch it and record the attempt as a
                // failure.
                val parsed = try {
                    gson.fromJson(rawBody, Xtream::class.java)
                } catch (e: Exception) {
                    rawBody.take(180)
                    throw e
                }

                val userInfo = parsed.userInfo
                userInfo.toString()

                // Success requires auth equal to 1 and status exactly "Active". The checks that
                // follow run in order, so auth 1 with status "Banned" returns AccountBlocked.
                if (userInfo != null && userInfo.auth == 1 && userInfo.status == "Active") {
                    val expDateStr = userInfo.expDate
                    var expiryMs = 0L

                    if (expDateStr != null && !expDateStr.isBlank()) {
                        val expDateSeconds = expDateStr.trim().toLongOrNull()
                        // Values below 10^12 are seconds and are converted to milliseconds.
                        if (expDateSeconds != null && expDateSeconds > 0L) {
                            expiryMs = if (expDateSeconds < 1000000000000L) {
                                expDateSeconds * 1000L
                            } else {
                                expDateSeconds
                            }
                        }
                    }

                    // The value returned is in seconds. For example, exp_date "5000" becomes
                    // 5,000,000 ms and then 5000 again, while 2000000000000 stays in milliseconds
                    // and becomes 2000000000. A missing, blank, non-numeric or non-positive
                    // exp_date gives 0.
                    val expiryDate: Long
                    if (expiryMs > 0L) {
                        expiryDate = expiryMs / 1000L
                    } else {
                        expiryDate = 0L
                    }

                    // A missing active_cons field is reported as "0".
                    val activeConnections = userInfo.activeCons ?: "0"
                    diagnostics.log("server_auth: SUCESSO em $serverUrl")

                    return AuthResult.SuccessResult(expiryDate, activeConnections)
                }
                if (userInfo != null && userInfo.auth == 0) {
                    return AuthResult.InvalidCredentials
                }
                if ((if (userInfo != null) userInfo.status else null) == "Banned") {
                    return AuthResult.AccountBlocked
                }
                if (userInfo != null) {
                    val message = userInfo.message
                    // A message containing "max" in any case is read as a device or connection
                    // limit.
                    if (message != null && message.contains("max", ignoreCase = true)) {
                        return AuthResult.DeviceLimit
                    }
                }
                userInfo.toString()
                return AuthResult.UnknownError(userInfo?.message ?: "Erro desconhecido")
            }

            // A 2xx reply with an empty body is treated as a network failure.
            return AuthResult.NetworkError
        }
    }

    /**
     * Runs after each online success. It stores the account with a one-week session and the
     * current time as the last online login. It saves the subscription only when an expiry is
     * known, registers the device with a 5-second limit, and sets authState last. The expiryMs
     * argument is in seconds, as produced by authenticate.
     */
    private suspend fun notifyServerAuth(
        serverUrl: String,
        serverName: String,
        credentials: LoginCredentials,
        deviceUsername: String,
        expiryMs: Long,
        activeConnections: String,
    ) {
        if (expiryMs > 0) {
            Date(expiryMs * 1000L).toString()
        }
        val nowMs = System.currentTimeMillis()
        val newExpiry = nowMs + ONE_WEEK_MS
        val username = credentials.username
        val password = credentials.password
        // This save sets lastOnlineAuthAtMs for the account, which offlineFallback and
        // checkSession later measure against ONE_WEEK_MS.
        repository.saveAccount(
            username,
            password,
            deviceUsername,
            serverUrl,
            serverName,
            newExpiry,
            nowMs
        )

        // An expiry of 0 means the server gave none, so stored subscription values are left
        // untouched; failures while saving are ignored.
        if (expiryMs > 0) {
            try {
                subscriptionStore.saveExpiry(expiryMs)
                subscriptionStore.saveActiveConnections(activeConnections)
                Date(expiryMs * 1000L).toString()
            } catch (e: Exception) {
                e.message
            }
        }

        try {
            val registration = DeviceRegistration(deviceUsername, serverUrl, serverName, username, credentials.password)
            // withTimeoutOrNull returns null after 5000 ms, so a slow registration does not hold
            // up the login. A timeout, an error response or an exception all leave the login
            // successful.
            val response = withTimeoutOrNull(5000L) {
                deviceProvisionService.registerDevice(registration)
            }
            if (response != null) {
                if (response.isSuccessful) {
                    val serverBody = response.body()
                    serverBody?.message
                } else {
                    response.errorBody()?.string()
                    response.code()
                }
            }
        } catch (e: Exception) {
            e.message
        }

        // Set even when device registration failed or timed out.
        authState.value = AuthState.AUTHENTICATED
    }

    /**
     * Produces the short outcome codes passed to recordServerAttempt. SuccessResult is never
     * passed here because callers return before reaching it.
     */
    private fun toErrorCode(result: AuthResult): String = when (result) {
        is AuthResult.InvalidCredentials -> "invalid_credentials"
        is AuthResult.AccountBlocked -> "account_blocked"
        is AuthResult.ServerError -> "server_error"
        is AuthResult.DeviceLimit -> "device_limit"
        is AuthResult.NetworkError -> "network_error"
        is AuthResult.NoServers -> "no_servers"
        is AuthResult.UnknownError -> "unknown"
        else -> "other_error"
    }

    companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
         */
        private const val ONE_WEEK_MS = 604800000L
    }
}
