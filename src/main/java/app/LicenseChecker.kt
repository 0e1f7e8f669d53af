/*
 * Decides whether the app may run and which panel BrandingConfig it uses. It reads the native
 * module's state, serves a panel config from memory or a stored snapshot while that config's
 * time-to-live holds, and otherwise fetches from the panel source or falls back to a stored or
 * built-in config. Cached configs are checked for panel license status and for a matching package
 * name, label and signing certificate. Any failure publishes a BlockedState that callers observe
 * through blockStateFlow, and nothing here ever resets it to null.
 */
package app

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.cbplayer.mania.R
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import java.security.MessageDigest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * LicenseChecker valida a licença do painel e a identidade do app.
 *
 * - Respeita o cache TTL do próprio backend (cache.ttl_seconds);
 * - serve o BrandingConfig em memória enquanto o TTL é válido;
 * - publica blockState quando o módulo nativo bloqueia ou não carrega, quando
 *   a licença do painel está inválida/expirada/bloqueada ou quando a
 *   identidade do app não confere.
 */
class LicenseChecker(
    private val panelSource: PanelDataSource,
    private val panelRepository: PanelRepository,
    private val context: Context
) {
    private val blockEvents = BlockEventChannel()
    /**
     * Null means not blocked. Every block path writes a non-null state, so once blocked the app
     * stays blocked for this instance's lifetime.
     */
    private val blockState = MutableStateFlow<BlockedState?>(null)
    val blockStateFlow: ReadOnlyStateFlow<BlockedState?> = ReadOnlyStateFlow(blockState)

    /**
     * The in-memory copy is served while the current time is below cachedUntilMs. The initial 0
     * makes the first call read the stored snapshot.
     */
    private var cachedPanel: BrandingConfig? = null
    private var cachedUntilMs: Long = 0L

    /**
     * Runs at construction. Any exception thrown by the native API is treated like an unloaded or
     * blocked module and sets the default block message.
     */
    init {
        try {
            if (!SecureNativeApi.isLoaded()) {
                blockState.value = BlockedState(getDefaultBlockMessage())
            } else if (SecureNativeApi.isBlocked()) {
                val reason = SecureNativeApi.blockReason
                blockState.value = BlockedState(getDefaultBlockMessage())
            } else if (SecureNativeApi.isReady()) {
                SecureNativeApi.allowedDomain
            }
        } catch (e: Exception) {
            blockState.value = BlockedState(getDefaultBlockMessage())
        }
    }

    fun getDefaultBlockMessage(): String {
        return context.getString(R.string.security_block_default_message)
    }

    /**
     * Runs checks in order: native block, native readiness, then the cache. A blocked module still
     * returns a fallback config, so the UI has branding to show behind the block. A network result
     * is returned as-is, and a failed fetch yields null.
     */
    suspend fun checkLicense(): BrandingConfig? {
        if (SecureNativeApi.isBlocked()) {
            val reason = SecureNativeApi.blockReason
            blockState.value = BlockedState(getDefaultBlockMessage())
            return fetchPanelOrFallback()
        }

        if (!SecureNativeApi.isReady()) return fetchPanelOrFallback()

        val now = System.currentTimeMillis()
        return loadCachedPanel(now) ?: coroutineScope {
            runCatching { panelSource.fetchPanelData() }.getOrNull()
        }
    }

    /**
     * Checks two tiers: the memory copy, then the stored snapshot. Returning null sends
     * checkLicense on to a network fetch, and this also happens when a block was just published.
     */
    private suspend fun loadCachedPanel(now: Long): BrandingConfig? {
        val current = cachedPanel
        if (current != null && now < cachedUntilMs) {
            checkPanelStatus(current)
            if (blockState.value != null) return null
            // A config with all three identity fields blank is not served from cache, so a fresh
            // fetch happens instead.
            if (current.packageName.isNullOrBlank()
                && current.appLabel.isNullOrBlank()
                && current.signingKey.isNullOrBlank()
            ) {
                return null
            }
            verifyAppIdentity(current)
            applyPanelColors(current)
            return current
        }
        // Tenta pegar do repository (cache local)
        val snapshot: PanelSnapshot = panelRepository.dataStore.data.first()
        val panel = panelRepository.toBrandingConfig(snapshot)
        if (panel != null && snapshot.hasCache()) {
            // For example, ttlSeconds 300 gives 300000 ms. With fetchedAtMs at 1000000 the
            // expiration is 1300000, so a now of 1200000 is served. A TTL of zero or less never
            // qualifies.
            val ttlMs = snapshot.cache.ttlSeconds * 1000L
            if (ttlMs > 0L) {
                val expiration = snapshot.cache.fetchedAtMs + ttlMs
                if (now < expiration) {
                    // The memory copy is stored before the status check. A snapshot with a blocked
                    // license therefore stays cached until expiry, and each call re-checks it and
                    // returns null.
                    cachedPanel = panel
                    cachedUntilMs = expiration
                    checkPanelStatus(panel)
                    if (blockState.value != null) return null
                    if (panel.packageName.isNullOrBlank()
                        && panel.appLabel.isNullOrBlank()
                        && panel.signingKey.isNullOrBlank()
                    ) {
                        return null
                    }
                    verifyAppIdentity(panel)
                    applyPanelColors(panel)
                    return panel
                }
            }
        }
        return null
    }

    /**
     * Verifica se o app foi alterado comparando a identidade declarada no painel
     * com a identidade real do APK em execução.
     *
     * Verificações:
     * - packageName: nome do pacote em execução
     * - appLabel: nome real do app
     * - signingKey: SHA-256 da assinatura do APK (certificado de assinatura)
     *
     * Também bloqueia quando a assinatura real não pode ser lida.
     */
    internal fun verifyAppIdentity(config: BrandingConfig) {
        val bakedPackage = config.packageName
        val context = this@LicenseChecker.context

        // ── 1. Bind de execução: packageName ──────────────────────────────────
        if (!bakedPackage.isNullOrBlank() && context.packageName != bakedPackage) {
            blockState.value = BlockedState(getDefaultBlockMessage())
            return
        }

        // ── 2. App label: nome exibido do app ─────────────────────────────────
        val bakedLabel = config.appLabel
        if (!bakedLabel.isNullOrBlank()) {
            val actualLabel = try {
                val info = context.applicationInfo
                context.packageManager.getApplicationLabel(info).toString()
            } catch (e: Exception) { null }

            // A label that cannot be read (null) does not block, unlike the signing key below.
            if (actualLabel != null && actualLabel != bakedLabel) {
                blockState.value = BlockedState(getDefaultBlockMessage())
                return
            }
        }

        // ── 3. Assinatura do APK: SHA-256 do certificado ──────────────────────
        val bakedKey = config.signingKey?.lowercase()?.replace(":", "")?.trim()
        if (!bakedKey.isNullOrBlank()) {
            val actualKeys = try {
                val pm = context.packageManager
                val sdkInt = Build.VERSION.SDK_INT
                // API 28 and newer report certificates through SigningInfo, and older versions
                // only through the legacy signatures array.
                val flags = if (sdkInt >= Build.VERSION_CODES.P)
                    PackageManager.GET_SIGNING_CERTIFICATES
                else
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                val pkgInfo = pm.getPackageInfo(context.packageName, flags)
                val signatures: Array<Signature> = if (sdkInt >= Build.VERSION_CODES.P) {
                    val signingInfo: SigningInfo? = pkgInfo.signingInfo
                    // Prefers the current signers, then the certificate history, then the legacy
                    // array. An empty array leads to a block below.
                    @Suppress("DEPRECATION")
                    signingInfo?.apkContentsSigners
                        ?: signingInfo?.signingCertificateHistory
                        ?: pkgInfo.signatures
                        ?: emptyArray()
                } else {
                    @Suppress("DEPRECATION")
                    pkgInfo.signatures ?: emptyArray()
                }
                // Each certificate is hashed to lowercase hex. The check passes if the declared
                // key equals any one of them.
                signatures.map { sig ->
                    val md = MessageDigest.getInstance("SHA-256")
                    md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
                        .lowercase().replace(":", "").trim()
                }
            } catch (e: Exception) { emptyList() }

            // Assinatura real ilegível ou sem correspondência → alterado
            if (actualKeys.isEmpty() || bakedKey !in actualKeys) {
                actualKeys.toString()
                blockState.value = BlockedState(getDefaultBlockMessage())
                return
            }
        }

    }

    /**
     * Only an inactive license publishes a state. The status picks the prefix, and a null message
     * adds nothing after it. An active or missing license leaves blockState unchanged.
     */
    internal fun checkPanelStatus(panel: BrandingConfig) {
        val lic = panel.panelLicense
        if (lic != null && !lic.isActive) {
            val expiredMsg = if (lic.status == "expired") {
                "Licença do painel expirada. " + (lic.message ?: "")
            } else if (lic.status == "blocked") {
                "Licença do painel bloqueada. " + (lic.message ?: "")
            } else {
                "Licença do painel inválida. " + (lic.message ?: "")
            }
            blockState.value = BlockedState(expiredMsg)
        } else if (lic != null && lic.isActive) {
            lic.message
        }
    }

    /**
     * Never returns null. It converts the stored snapshot only when isCacheStale returns true for
     * a seven-day window, and any exception while reading yields null.
     */
    private suspend fun fetchPanelOrFallback(): BrandingConfig {
        val panel = try {
            val snapshot = panelRepository.dataStore.data.first()
            if (panelRepository.isCacheStale(7 * 24 * 60 * 60 * 1000L)) {
                panelRepository.toBrandingConfig(snapshot)
            } else null
        } catch (e: Exception) {
            null
        }
        if (panel != null) {
            verifyAppIdentity(panel)
            applyPanelColors(panel)
        }
        // The built-in config declares no identity fields and skips verifyAppIdentity and
        // applyPanelColors.
        return panel ?: BrandingConfig(
            appLabel = "Bem-vindo ao CB Player",
            locale = "pt-BR",
            updatedAt = System.currentTimeMillis().toString()
        )
    }

    /**
     * A blank session token is not stored. Each palette color is applied only when
     * ThemeState.parseColor returns a value. The header color also sets headerText.
     */
    private fun applyPanelColors(panel: BrandingConfig) {
        // Extrair token de sessão para o SessionStore
        val panelSession = panel.sessionToken
        if (!panelSession.isNullOrBlank()) {
            SessionStore.store(panelSession)
        }

        // Cores da paleta
        val colors = panel.panelColors
        colors?.primary?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.primary.value = c } }
        colors?.header?.let { ThemeState.parseColor(it)?.let { c ->
            ThemeState.header.value = c
            ThemeState.headerText.value = c
        } }
        colors?.surface?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.surface.value = c } }
        colors?.accent?.let { ThemeState.parseColor(it)?.let { c -> ThemeState.accent.value = c } }

        val primary = panel.panelColors?.primary
        val accent = panel.panelColors?.accent
    }
}
