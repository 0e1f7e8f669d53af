package app

import android.content.Context
import org.json.JSONObject

/**
 * Acesso à biblioteca nativa cbplayer_native via JNI.
 */
object SecureNativeApi {
    const val NATIVE_CLASS_SIGNATURE = "CBP_SECURE_API_V1_2026"
    
    /**
     * Volatile makes the flags written in init and initialize visible across threads. Checking a
     * flag and then calling native code is still not atomic.
     */
    @Volatile
    private var isLibraryLoaded = false
    @Volatile
    private var isInitialized = false
    
    /**
     * This runs on first access to the object. A load failure is caught and recorded, so every
     * member stays callable. Later calls then return false, return a fallback, or throw instead of
     * failing at link time.
     */
    init {
        try {
            System.loadLibrary("cbplayer_native")
            isLibraryLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            isLibraryLoaded = false
        }
    }
    
    /**
     * Inicializa a interface nativa
     */
    fun initialize(context: Context): Boolean {
        if (!isLibraryLoaded) {
            return false
        }
        
        return try {
            // This overwrites the flag, so a later call that returns false clears readiness. An
            // exception leaves the flag at its earlier value, and errors other than Exception are
            // not caught here. Only the application context is passed to the native side.
            isInitialized = nativeInitialize(context.applicationContext)
            isInitialized
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Retorna true se a biblioteca estiver carregada, a API inicializada
     * e o app não estiver bloqueado
     */
    fun performSecurityCheck(): Boolean {
        // Every unmet condition returns false, so a false result does not tell which one failed.
        if (!isLibraryLoaded) return false
        if (!isInitialized) return false
        return !nativeIsBlocked()
    }
    
    /**
     * Executa o desafio do servidor pelo código nativo.
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performServerChallenge(context: Context): String {
        // Only the missing library is turned into IllegalStateException. Exceptions thrown by the
        // native call propagate to the caller unchanged.
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformServerChallenge(context))
    }

    /**
     * Envia uma requisição de provisionamento do dispositivo.
     * @param requestJson payload em JSON
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performDeviceProvisionRegister(requestJson: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformDeviceProvisionRegister(requestJson))
    }

    /**
     * Consulta o provisionamento do dispositivo.
     * @param mac MAC do dispositivo
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performDeviceProvisionGet(mac: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformDeviceProvisionGet(mac))
    }

    /**
     * Remove registros de provisionamento do dispositivo.
     * @param requestJson payload em JSON
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performDeviceProvisionDelete(requestJson: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformDeviceProvisionDelete(requestJson))
    }

    /**
     * Envia uma requisição de reconciliação (action=reconcile) do provisionamento ao mudar o MAC.
     * @param legacyMac MAC antigo
     * @param canonicalMac MAC canônico atual
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performDeviceProvisionReconcile(legacyMac: String, canonicalMac: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        val payload = JSONObject()
            .put("action", "reconcile")
            .put("legacyMac", legacyMac)
            .put("canonicalMac", canonicalMac)
            .toString()
        // Reconcile has no native entry of its own. It goes through register, with the action
        // field marking the request. JSONObject escapes both MAC values.
        return decryptIfNeeded(nativePerformDeviceProvisionRegister(payload))
    }

    /**
     * Solicita branding do painel administrativo
     * @param panelUrl URL do painel
     * @throws IllegalStateException se API não estiver inicializada ou biblioteca não carregada
     */
    fun performBrandingRequest(panelUrl: String): String {
        // Branding, sports and notifications also require a successful initialize. The other
        // requests only check that the library is loaded.
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        if (!isInitialized) {
            throw IllegalStateException("API não inicializada")
        }
        return decryptIfNeeded(nativePerformBrandingRequest(panelUrl))
    }

    /**
     * Solicita dados de partidas esportivas
     * @param dateFilter Filtro de data
     * @throws IllegalStateException se API não estiver inicializada ou biblioteca não carregada
     */
    fun performSportsMatchesRequest(dateFilter: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        if (!isInitialized) {
            throw IllegalStateException("API não inicializada")
        }
        return decryptIfNeeded(nativePerformSportsMatchesRequest(dateFilter))
    }

    /**
     * Solicita notificações do servidor
     * @param mac MAC do dispositivo
     * @param expiryTs Timestamp da expiração do usuário
     * @param isTrial Indica se o usuário está em período de teste
     * @throws IllegalStateException se API não estiver inicializada ou biblioteca não carregada
     */
    fun performNotificationsRequest(mac: String, expiryTs: Long, isTrial: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        if (!isInitialized) {
            throw IllegalStateException("API não inicializada")
        }
        return decryptIfNeeded(nativePerformNotificationsRequest(mac, expiryTs, isTrial))
    }

    /**
     * Faz backup de favoritos para o servidor
     * @param userKey Chave do usuário
     * @param favoritesJson JSON com os favoritos
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performFavoritesBackupSave(userKey: String, favoritesJson: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformFavoritesBackupSave(userKey, favoritesJson))
    }

    /**
     * Recupera backup de favoritos do servidor por userKey
     * @param userKey Chave do usuário
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performFavoritesBackupGet(userKey: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformFavoritesBackupGet(userKey))
    }

    /**
     * Busca backups de favoritos por usuário e servidor
     * @param username Nome de usuário
     * @param serverUrl URL do servidor
     * @param excludeMac MAC a excluir da busca
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performFavoritesBackupSearchByUser(username: String, serverUrl: String, excludeMac: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformFavoritesBackupSearchByUser(username, serverUrl, excludeMac))
    }

    /**
     * Envia relatório de crash
     * @param crashJson JSON com o relatório de crash
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performCrashReport(crashJson: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformCrashReport(crashJson))
    }

    /**
     * Solicita checagem de atualização do app
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performAppUpdateRequest(): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformAppUpdateRequest())
    }

    // ===== Controle de VPN via Servidor =====

    /**
     * Solicita status da VPN por deviceId específico
     * @param deviceId ID do dispositivo
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performVpnRequestByDevice(deviceId: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformVpnRequestByDevice(deviceId))
    }

    /**
     * Libera status da VPN do dispositivo no servidor
     * @param deviceId ID do dispositivo
     * @throws IllegalStateException se biblioteca não carregada
     */
    fun performVpnReleaseByDevice(deviceId: String): String {
        if (!isLibraryLoaded) {
            throw IllegalStateException("Biblioteca nativa não carregada")
        }
        return decryptIfNeeded(nativePerformVpnReleaseByDevice(deviceId))
    }
    
    /**
     * Verifica se o app está bloqueado
     */
    fun isBlocked(): Boolean {
        // This fails closed: without the library the app reports itself as blocked.
        if (!isLibraryLoaded) return true
        return nativeIsBlocked()
    }
    
    /**
     * Força o bloqueio do app
     */
    fun blockApp(reason: String) {
        // Without the library this is a silent no-op. isBlocked already returns true in that case.
        if (!isLibraryLoaded) return
        nativeBlockApp(reason)
    }
    
    /**
     * Retorna o domínio permitido
     */
    fun getAllowedDomain(): String {
        // Unlike isBlocked and getBlockReason, this throws instead of returning a fallback value.
        if (!isLibraryLoaded) throw IllegalStateException("Biblioteca nativa não carregada")
        return nativeGetAllowedDomain()
    }
    
    /**
     * Verifica se a API está pronta para uso
     */
    fun isReady(): Boolean {
        return isLibraryLoaded && isInitialized
    }
    
    /**
     * Verifica se a biblioteca está carregada
     */
    fun isLoaded(): Boolean {
        return isLibraryLoaded
    }
    
    /**
     * Retorna a razão do bloqueio (se houver)
     */
    fun getBlockReason(): String {
        // Without the library, this message text is returned as the block reason.
        if (!isLibraryLoaded) return "Biblioteca nativa não carregada"
        return nativeGetBlockReason()
    }
    
    /**
     * @param response Resposta do servidor
     * @return a resposta sem alteração
     */
    private fun decryptIfNeeded(response: String): String {
        // A resposta chega como texto puro/JSON e é devolvida como está
        return response
    }
    
    // ===== JNI Native Methods =====
    // Implementadas na biblioteca nativa
    
    private external fun nativeInitialize(context: Context): Boolean
    /**
     * Each external function is bound to the loaded library when first called. A missing symbol
     * raises UnsatisfiedLinkError at that call.
     */
    private external fun nativeIsBlocked(): Boolean
    private external fun nativeBlockApp(reason: String)
    private external fun nativeGetAllowedDomain(): String
    private external fun nativeGetBlockReason(): String
    private external fun nativePerformBrandingRequest(panelUrl: String): String
    private external fun nativePerformSportsMatchesRequest(dateFilter: String): String
    private external fun nativePerformNotificationsRequest(mac: String, expiryTs: Long, isTrial: String): String
    private external fun nativePerformFavoritesBackupSave(userKey: String, favoritesJson: String): String
    private external fun nativePerformFavoritesBackupGet(userKey: String): String
    private external fun nativePerformFavoritesBackupSearchByUser(username: String, serverUrl: String, excludeMac: String): String
    private external fun nativePerformCrashReport(crashJson: String): String
    private external fun nativePerformAppUpdateRequest(): String
    // Provisionamento do dispositivo
    private external fun nativePerformDeviceProvisionRegister(requestJson: String): String
    private external fun nativePerformDeviceProvisionGet(mac: String): String
    private external fun nativePerformDeviceProvisionDelete(requestJson: String): String
    
    // Controle de VPN via Servidor
    private external fun nativePerformVpnRequestByDevice(deviceId: String): String
    private external fun nativePerformVpnReleaseByDevice(deviceId: String): String
    
    // Desafio do servidor
    private external fun nativePerformServerChallenge(context: Context): String
}
