/*
 * Runs the splash screen's startup and decides which screen the app opens next. One coroutine
 * started in init goes through these steps in order: it loads branding (which may change the panel
 * locale), runs the server challenge, and checks for an app update. When there is no update,
 * proceedAfterSplash tries the login routes one after another: provisioning by MAC, the saved
 * session, the active account on every branding server, then the other saved accounts. The chosen
 * navigation target is published through uiState. A successful login refreshes the catalog sync
 * flags, and the account is followed by background migration, favorites backup and restore, and a
 * notification refresh.
 */
package com.torbevio.cbplayer.feature.splash

import app.AccountsStore
import app.AppUpdateInfo
import app.AppUpdateService
import app.AuthRepository
import app.AuthRepositoryImpl
import app.BrandingRepository
import app.ChallengeResult
import app.ChallengeStatus
import app.DeviceProvisionService
import app.LicenseReport
import app.LocaleManager
import app.LocaleTags
import app.LoginCredentials
import app.LoginReportCollector
import app.LoginSuccess
import app.MacAddressUtil
import app.MacMigrationService
import app.NotificationRepository
import app.PanelImageLoader
import app.ProvisionResponse
import app.ProvisionResult
import app.ServerChallengeManager
import app.SettingsPreferences
import app.SyncFlags
import app.TmdbRepository
import app.XtreamCatalogSyncManager
import app.XtreamServer

import android.content.Context
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import com.google.gson.Gson

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class SplashViewModel @Inject constructor(
    private val brandingRepository: BrandingRepository,
    private val authRepository: AuthRepository,
    private val deviceProvisionService: DeviceProvisionService,
    private val accountsStore: AccountsStore,
    private val macAddressUtil: MacAddressUtil,
    private val macMigrationService: MacMigrationService,
    private val tmdbRepository: TmdbRepository,
    private val xtreamCatalogSyncManager: XtreamCatalogSyncManager,
    private val appUpdateService: AppUpdateService,
    private val favoritesBackupService: FavoritesBackupService,
    private val favoritesRepository: FavoritesRepository,
    @ApplicationContext private val context: Context,
    val panelImageLoader: PanelImageLoader,
    private val loginReportCollector: LoginReportCollector,
    private val notificationRepository: NotificationRepository,
    private val settingsPreferences: SettingsPreferences
) : ViewModel() {

    /**
     * Starts as Loading. It is moved to a navigation state by checkForAppUpdate or
     * proceedAfterSplash, and retry sets it back to Loading.
     */
    @JvmField val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Loading)
    val uiState: StateFlow<SplashUiState> = _uiState.asStateFlow()

    /**
     * Becomes true when applyPanelLocale finds that the system locale and the applied app locale
     * differ. The UI should call onLocaleRecreateHandled after reacting, or the flag stays raised.
     */
    private val _localeNeedsRecreate = MutableStateFlow(false)
    val localeNeedsRecreate: StateFlow<Boolean> = _localeNeedsRecreate.asStateFlow()
    fun onLocaleRecreateHandled() { _localeNeedsRecreate.value = false }

    /**
     * The install timestamp is registered before any challenge runs, and the security observer is
     * started before the startup sequence so it is already collecting while that sequence runs.
     */
    init {
        ServerChallengeManager.registerInstallTimestamp(context)
        observePanelSecurityIssue()
        initializeApp()
    }

    /**
     * All three steps run one after another in the same coroutine, so the update check, and
     * through it navigation, only starts after branding and the challenge have finished. A failure
     * in the first two steps is caught inside those methods and does not stop the chain.
     */
    private fun initializeApp() {
        viewModelScope.launch {
            fetchBrandingConfiguration()
            executeServerChallenge()
            checkForAppUpdate()
        }
    }

    private fun observePanelSecurityIssue() {
        viewModelScope.launch {
            brandingRepository.observePanelSecurityIssue().collect(SecurityBlockedCollector(this@SplashViewModel))
        }
    }

    /**
     * Decides the destination. The result is true after one of these succeeds, tried in this
     * order: MAC provisioning; the existing session (only when provisioning did not succeed); the
     * active account on all servers; the alternate accounts. Each later route runs only if the
     * earlier ones failed.
     */
    suspend fun proceedAfterSplash() {
        // Tentar login automático por MAC
        val loginSuccess = tryProvisionedLoginByMac()
        val hasActiveAccount = when (loginSuccess) {
            ProvisionResult.Success -> true
            // NotAuthorized and NetworkError both fall back to the stored session. This cast, and
            // the ones below, require the injected repository to be an AuthRepositoryImpl.
            ProvisionResult.NotAuthorized -> (authRepository as AuthRepositoryImpl).checkSession()
            ProvisionResult.NetworkError -> (authRepository as AuthRepositoryImpl).checkSession()
        }

    // Sem sessão válida, tentar a conta ativa direto em todos os servidores
        val resolvedAccount = if (hasActiveAccount) true else {
    val activeAccountResult = tryActiveAccountOnAllServers()
        if (activeAccountResult) true else {
    // Se a conta ativa falhou, tentar contas alternativas do banco
    val altResult = tryAlternateAccounts()
        altResult
    }
    }

    // Migrar continua em background sem bloquear o usuário
    if (resolvedAccount) {
    // Launched on the migration service's own scope rather than viewModelScope, and not awaited,
    // so navigation does not wait for it.
    macMigrationService.scope.launch {
    macMigrationService.migrate()
    }
    }

    // Backup/restore de favoritos com a nova conta
    if (resolvedAccount) {
    handleFavoritesBackupRestore()
    }

    // Notificações (em background, não bloqueia navegação)
    if (resolvedAccount) {
    viewModelScope.launch(Dispatchers.IO) {
            notificationRepository.refresh()
    }
    }

    // Navegar
    _uiState.value = if (resolvedAccount) {
    // If the cache check throws, it counts as no cache. The result is the post-login loading
    // screen, which rebuilds the catalog instead of opening an empty dashboard.
    val hasCache = try {
            withContext(Dispatchers.IO) { xtreamCatalogSyncManager.hasCachedCatalog() }
    } catch (e: Exception) {
            false
    }
    if (!hasCache) {
    SplashUiState.NavigateToPostLoginLoading
    } else {
    // The dashboard is chosen only when there is a cached catalog and the metadata is complete.
    // Cache present with incomplete metadata, or a metadata check that throws, leads to the
    // post-login loading screen.
    val metadataComplete = try {
            withContext(Dispatchers.IO) { tmdbRepository.isMetadataComplete() }
    } catch (e: Exception) {
            false
    }
    if (metadataComplete) SplashUiState.NavigateToDashboard
                else SplashUiState.NavigateToPostLoginLoading
            }
        } else {
            SplashUiState.NavigateToLogin
        }
    }

    /**
     * Reruns only the update check, and through it proceedAfterSplash. Branding and the server
     * challenge are not repeated.
     */
    fun retry() {
        viewModelScope.launch {
            _uiState.value = SplashUiState.Loading
            checkForAppUpdate()
        }
    }

    /**
     * Quando a conta ativa não autorizou no servidor do branding,
     * testar a conta ativa em TODOS os servidores disponíveis.
     */
    suspend fun tryActiveAccountOnAllServers(): Boolean {
        return try {
            // With no active account this returns false before anything is reported. The same MAC
            // is used for the report and for every server attempt.
            val active = accountsStore.getActiveAccount() ?: return false
            val mac = macAddressUtil.getMac()
            loginReportCollector.startAttempt("splash_servers", active.username, mac, active.password, false)

            val branding = try {
                brandingRepository.checkLicense()
            } catch (e: Exception) {
                loginReportCollector.reportFailure("branding_fetch", "BrandingException", e.message, false)
                return false
            }
            // The server list comes from a new license check. Both a failed fetch and an empty
            // list are reported under the branding_fetch stage.
            val servers = branding.xtreamServers()
            if (servers.isEmpty()) {
                loginReportCollector.reportFailure("branding_fetch", "NoServersConfigured", "Lista xtreamServers vazia", false)
                return false
            }
            // Booleans sort false before true, so negating each flag puts enabled servers first.
            // Alive is compared first, then update, then stub. Example: A (alive off), B (alive
            // on, update off), C (alive and update on) are tried in the order C, B, A.
            val allServers = servers.sortedWith(
                compareBy<XtreamServer>({ !it.aliveEnabled() }, { !it.updateEnabled() }, { !it.stubEnabled() })
            )

            for (server in allServers) {
                val creds = LoginCredentials(active.username, active.password, mac)
                val result = (authRepository as AuthRepositoryImpl).login(creds, mac, server.url())

                if (result is LoginSuccess) {
                    loginReportCollector.onSuccess()
                    // The license report is limited to 5 seconds and its outcome is read but not
                    // acted on. A timeout or exception here does not change the successful login
                    // result.
                    try {
                        val report = LicenseReport(mac, server.url(), server.name(), active.username, active.password)
                        val response = withTimeoutOrNull(5000L) { deviceProvisionService.sendLicenseReport(report) }
                        if (response != null) {
                            if (response.isSuccessful) {
                                response.body()?.message()
                            } else {
                                response.errorBody()?.string()
                            }
                        }
                    } catch (e: Exception) {
                    }
                    // The first server that accepts the login wins. Its flags are applied before
                    // returning, and the remaining servers are not tried.
                    updateFlagsAndInvalidateSync()
                    return true
                }
            }
            // This is reached only after every sorted server rejected the login. The message
            // includes how many servers were tried.
            loginReportCollector.reportFailure("server_auth", "AllServersFailed", "Todos os ${allServers.size} servidores falharam", false)
            false
        } catch (e: Exception) {
            loginReportCollector.reportFailure("server_auth", e.javaClass.simpleName, e.message, false)
            false
        }
    }

    /**
     * Quando a conta ativa não autorizou, tentar todas as outras contas
     * salvas no AccountsStore, cada uma no seu próprio servidor.
     */
    suspend fun tryAlternateAccounts(): Boolean {
        return try {
            // With fewer than two stored accounts there is no alternate account, so this returns
            // at once.
            val allAccounts = accountsStore.accounts.first()
            if (allAccounts.size < 2) {
                return false
            }

            val active = accountsStore.getActiveAccount()

            val mac = macAddressUtil.getMac()

            for (account in allAccounts) {
                // The active account is skipped by id because it was already tried. If there is no
                // active account, active?.id is null and every stored account is tried.
                if (account.id == active?.id) {
                    continue
                }

                // Each alternate account starts its own report attempt. Its login goes to the
                // server saved with that account, not to the branding servers.
                loginReportCollector.startAttempt("splash_alternate", account.username, mac, account.password, false)
    val creds = LoginCredentials(account.username, account.password, mac)
    val result = (authRepository as AuthRepositoryImpl).login(creds, mac, account.serverUrl)

    if (result is LoginSuccess) {
                    loginReportCollector.onSuccess()
                    updateFlagsAndInvalidateSync()
    return true
    } else {
                    loginReportCollector.reportFailure("server_auth", "AlternateAccountFailed", "Conta alternativa ${account.username} falhou", false)
    }
    }
    // Reached when every alternate account failed. An exception anywhere also ends with false, and
    // nothing is reported for it.
    false
    } catch (e: Exception) {
    false
    }
    }

    /**
     * Tenta login automático via device_provision para um MAC específico.
     *
     * Hot path dos testes MAC:
     *  - timeout de 2.5s na chamada
     *  - 1 retry máximo com 5s se timeout cru
     *  - resposta com "error" → NetworkError, não NotAuthorized
     *  - body null → NetworkError, não NotAuthorized
     *  - success=false → NetworkError, não NotAuthorized
     */
    suspend fun tryProvisionByMac(mac: String): ProvisionResult {
    return try {
    // A blank MAC is treated as a network problem, not as a rejection, so the caller stops without
    // trying the next MAC.
    if (mac.isBlank()) return ProvisionResult.NetworkError

    loginReportCollector.startAttempt("splash_mac", "(provision)", mac, "", false)

    // Hot path: 1 chamada com timeout de 2.5s + 1 retry de 5s
            val HOT_PATH_TIMEOUT_MS = 2500L
            val honeymoonTimeout = 5000L
            loginReportCollector.log("provision_mac: consultando painel")
            // The worst-case wait is 2.5 s for the first call plus 5 s for the single retry, 7.5 s
            // in total. The retry runs only when the first call times out with a null result.
            val first = withTimeoutOrNull(HOT_PATH_TIMEOUT_MS) { deviceProvisionService.provision(mac) }
            val raw: String? = if (first != null) {
                first
            } else {
                loginReportCollector.log("provision_mac: timeout 2.5s — retry único com 5s")
                withTimeoutOrNull(honeymoonTimeout) { deviceProvisionService.provision(mac) }
            }
    if (raw == null) {
                loginReportCollector.log("provision_mac: timeout no retry")
                loginReportCollector.reportFailure("provision_mac", "Timeout", "Timeout no provision (2.5s + retry 5s)", false)
                return ProvisionResult.NetworkError
    }

    // This is a plain substring check. Any body that contains the quoted token error anywhere is
    // treated as a failure, and only the first 200 characters are reported.
    if (raw.contains("\"error\"")) {
                loginReportCollector.log("provision_mac: resposta com erro")
                loginReportCollector.reportFailure("provision_mac", "ProvisionError", raw.take(200), false)
    return ProvisionResult.NetworkError
    }

    val provisionResponse = try {
    Gson().fromJson(raw, ProvisionResponse::class.java)
    } catch (e: Exception) { null }

    // A parse failure and a null parse result are both reported as NetworkError. This keeps the
    // caller from moving on to another MAC or treating the device as unknown.
    if (provisionResponse == null) {
                loginReportCollector.log("provision_mac: body null (parse falhou)")
                loginReportCollector.reportFailure("provision_mac", "ParseError", "Falha ao parsear resposta do device_provision", false)
    return ProvisionResult.NetworkError
    }
    if (!provisionResponse.success()) {
                loginReportCollector.log("provision_mac: success=false")
                loginReportCollector.reportFailure("provision_mac", "ProvisionFailed", "Painel retornou success=false", false)
    return ProvisionResult.NetworkError
    }

    // Only a successful response whose MAC is unknown, or which lists no accounts, gives
    // NotAuthorized. That lets the caller try the next MAC.
    if (!provisionResponse.macFound() || provisionResponse.accounts().isEmpty()) {
                loginReportCollector.log("provision_mac: MAC nao encontrado — sem provision, tentando auth local")
    return ProvisionResult.NotAuthorized
    }
            provisionResponse.accounts().size

    val currentActiveAccount = accountsStore.getActiveAccount()
    // Keeps the current active account if the panel also returned it, matched by the id built from
    // username and server URL. Otherwise the first returned account is used. Example: active id
    // built from (ana, s1), returned list [(bob, s2), (ana, s1)] → (ana, s1) is chosen.
    val account = if (currentActiveAccount != null) {
    provisionResponse.accounts().firstOrNull { provisioned ->
                    AccountsStore.buildAccountId(provisioned.username(), provisioned.serverUrl()) == currentActiveAccount.id
    } ?: provisionResponse.accounts()[0]
    } else {
    provisionResponse.accounts()[0]
    }

    val newActiveId = AccountsStore.buildAccountId(account.username(), account.serverUrl())
            // The provisioned accounts are saved with the chosen account as active before the
            // login, so they stay stored even if the login below fails.
            accountsStore.saveProvisionedAccounts(mac, provisionResponse.accounts(), newActiveId)

    val creds = LoginCredentials(account.username(), account.password(), mac)
    // Atualiza as credenciais do relatório em andamento
    synchronized(loginReportCollector.lock) {
        if (loginReportCollector.isCollecting) {
            loginReportCollector.username = account.username()
            loginReportCollector.password = account.password()
        }
    }
            loginReportCollector.log("provision_mac: ${provisionResponse.accounts().size} contas encontradas, tentando login no servidor ${account.serverUrl()}")
    val loginResult = (authRepository as AuthRepositoryImpl).login(creds, mac, account.serverUrl())

    // After provisioning, a login failure gives NotAuthorized, and the caller then moves on to the
    // next candidate MAC.
    return when (loginResult) {
    is LoginSuccess -> {
                    loginReportCollector.log("provision_mac: login SUCESSO")
                    loginReportCollector.onSuccess()
                    updateFlagsAndInvalidateSync()
                    ProvisionResult.Success
    }
    else -> {
                    loginReportCollector.log("provision_mac: login falhou apos provision")
                    loginReportCollector.reportFailure("provision_mac", "LoginAfterProvisionFailed", "Provision OK mas login falhou", false)
                    ProvisionResult.NotAuthorized
    }
    }
    } catch (e: Exception) {
            loginReportCollector.log("provision_mac: exception ${e.message}")
            loginReportCollector.reportFailure("provision_mac", e.javaClass.simpleName, e.message, false)
    ProvisionResult.NetworkError
    }
    }

    /**
     * Gerencia a tentativa de login automático por MAC.
     *
     * Hot path: 1 call por MAC (persistido/gerado + real).
     * Timeout duro 2.5s/call com 1 retry de 5s.
     *
     * Respostas inválidas (error, body null, success=false, timeout) = NetworkError,
     * NÃO NotAuthorized.
     */
    suspend fun tryProvisionedLoginByMac(): ProvisionResult {
            // Com MAC real ativo: usa o MAC real.
            // Caso contrário: usa o MAC persistido/gerado, com o real como fallback.
            val persistedMac = if (macAddressUtil.isRealMacEnabled()) {
                    macAddressUtil.getMac()
            } else {
                      val gen = macAddressUtil.getStoredMac("persisted_mac")
                          ?: macAddressUtil.generateMac()
                    if (gen.isNullOrBlank()) macAddressUtil.getMac() else gen
            }
            // The persisted MAC is tried first. Blank entries are removed, and distinct leaves a
            // single candidate when both values are equal.
            val candidateMacs = listOf(persistedMac, macAddressUtil.getMac())
            .filter { !it.isBlank() }
            .distinct()

        for (mac in candidateMacs) {
            // Success and NetworkError end the loop at once. Only NotAuthorized moves on to the
            // next MAC, and NotAuthorized is returned when every candidate was rejected.
            when (tryProvisionByMac(mac)) {
                ProvisionResult.Success -> return ProvisionResult.Success
                ProvisionResult.NetworkError -> return ProvisionResult.NetworkError
                else -> continue
            }
    }

            return ProvisionResult.NotAuthorized
    }

    /**
     * Atualiza as flags de sync conforme o servidor da conta ativa e invalida
     * o sync do catálogo.
     */
    suspend fun updateFlagsAndInvalidateSync() {
    // Every path, including an exception, ends in invalidate, so the catalog sync is always
    // invalidated. The flags are only updated when the license loads.
    try {
    val active = accountsStore.getActiveAccount()
            if (active == null) {
                xtreamCatalogSyncManager.invalidate()
        return
    }
    val license = try {
            brandingRepository.checkLicense()
    } catch (e: Exception) {
            xtreamCatalogSyncManager.invalidate()
            return
    }
            // URLs are compared with trailing slashes removed, so a saved URL ending in a slash
            // still matches the same server URL without one.
            val matchedServer = license.xtreamServers().firstOrNull { server ->
                server.url().trimEnd('/') == active.serverUrl.trimEnd('/')
    }

    // The server's own flags are used only when at least one of them is off. Example: a server
    // with all flags on and a license with alive off gives SyncFlags(false, ...) taken from the
    // license. A server with stub off gives that server's flags.
    val newSection = if (matchedServer != null &&
    (!matchedServer.aliveEnabled() || !matchedServer.updateEnabled() || !matchedServer.stubEnabled())) {
            SyncFlags(
                    matchedServer.aliveEnabled(),
                    matchedServer.updateEnabled(),
                    matchedServer.stubEnabled()
    )
    } else {
    SyncFlags(
                    license.aliveEnabled(),
                    license.updateEnabled(),
                    license.stubEnabled()
    )
    }
            xtreamCatalogSyncManager.updateFlags(newSection)
            xtreamCatalogSyncManager.invalidate()
    } catch (e: Exception) {
            xtreamCatalogSyncManager.invalidate()
    }
    }

    /**
     * Backup automático dos favoritos e restore silencioso para a conta ativa.
     */
    suspend fun handleFavoritesBackupRestore() {
    try {
    // With no stored accounts nothing is backed up. The real MAC and the restore MAC are passed
    // separately, and the restore MAC is the persisted one or a newly generated one.
    val activeAccounts: List<Account> = accountsStore.accounts.first()
            if (activeAccounts.isEmpty()) return

    val realMac = macAddressUtil.getMac()
            val persistedMac = macAddressUtil.getStoredMac("persisted_mac")
            val restoreMac = persistedMac ?: macAddressUtil.generateMac()

            // The backup runs on the IO dispatcher and is not awaited, so the caller returns
            // before it finishes. An error inside that coroutine is not caught by the surrounding
            // try.
            viewModelScope.launch(Dispatchers.IO) {
                favoritesBackupService.backupAndRestore(activeAccounts, realMac, restoreMac)
    }
    } catch (e: Exception) {
    }
    }

    private fun applyPanelLocale(panelLocaleTag: String) {
    try {
            // A tag that cannot be normalized is stored as an empty string. The preference is
            // written with a synchronous commit, and only when the value changed.
            val normalized = LocaleManager.normalizeTag(panelLocaleTag) ?: ""
            val prefs = settingsPreferences.prefs.value
    val currentStored = prefs.getString("panel_locale", "") ?: ""
            if (currentStored != normalized) {
                prefs.edit().putString("panel_locale", normalized).commit()
    }
    // A recreate is requested when the system default locale does not match the tag applied to the
    // app. The comparison is done through LocaleTags.tagsMatch.
    val systemTag = Locale.getDefault().toLanguageTag()
            val storedTag = LocaleManager.getAppliedTag(context)
            if (!LocaleTags.tagsMatch(systemTag, storedTag)) {
                _localeNeedsRecreate.value = true
    }
    } catch (e: Exception) { }
    }

    suspend fun fetchBrandingConfiguration() {
    try {
    // The theme, logo, accent, fonts and layout refreshes run in that order before the locale is
    // applied. An exception skips the rest of them without stopping startup.
    val branding = brandingRepository.checkLicense()
            branding.refreshTheme()
            branding.refreshLogo()
            branding.refreshAccent()
            branding.refreshFonts()
            branding.refreshLayout()
            branding.locale?.let { applyPanelLocale(it) }
    } catch (e: Exception) { }
    }

    /**
     * Failures are turned into an ERROR result carrying the exception message, or a default text,
     * so the challenge never throws to its caller.
     */
    suspend fun executeServerChallenge(): ChallengeResult {
    return try {
    ServerChallengeManager.getTtlDays()
            val result = ServerChallengeManager.executeChallenge(context)
    result
    } catch (e: Exception) {
            ChallengeResult(ChallengeStatus.ERROR, e.message ?: "Erro desconhecido", false)
    }
    }

    suspend fun checkForAppUpdate() {
        // Set before each proceed, so a failure inside it does not proceed a second time.
        var proceeded = false
        try {
    val TIMEOUT_MS = 5000L
            // A missing response within 5 seconds, or a body containing the quoted error token,
            // skips the update check and goes on with the splash flow.
            val rawJson = withTimeoutOrNull(TIMEOUT_MS) { appUpdateService.fetchLatestVersionJson() }
        if (rawJson == null || rawJson.contains("\"error\"")) {
            proceeded = true
            proceedAfterSplash()
            return
        }
        val response = try {
            Gson().fromJson(rawJson, AppUpdateInfo::class.java)
        } catch (e: Exception) { proceeded = true; proceedAfterSplash(); return }

        val currentVersionCode = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
        } catch (e: Exception) { proceeded = true; proceedAfterSplash(); return }

            val latest = response.downloadUrl()
            // An update is offered only when the remote version code is higher than the installed
            // one and the download URL is not blank. Example: remote 42, installed 41, with a URL
            // → update screen. Remote 41 or lower → proceed.
            val hasUpdate = response.versionCode() > currentVersionCode && latest != null && !latest.isBlank()
            if (hasUpdate) {
                _uiState.value = SplashUiState.NavigateToUpdate
            } else {
                proceeded = true
                proceedAfterSplash()
            }
        } catch (e: TimeoutCancellationException) { if (!proceeded) proceedAfterSplash()
        } catch (e: UnknownHostException) { if (!proceeded) proceedAfterSplash()
        } catch (e: SocketTimeoutException) { if (!proceeded) proceedAfterSplash()
        } catch (e: Exception) { if (!proceeded) proceedAfterSplash() }
        }

}
