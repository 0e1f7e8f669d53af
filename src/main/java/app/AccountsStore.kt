package app

import android.content.Context
import androidx.datastore.core.DataStore
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The saved Xtream accounts and which one is active, kept in a proto DataStore. An account is
 * one username on one server (see buildAccountId); saving it again updates it in place.
 */
class AccountsStore(context: Context) {
    val dataStore: DataStore<AccountsState> = protoDataStore(
        context, "accounts.pb", ProtoSerializer(AccountsState.getDefaultInstance(), AccountsState::parseFrom)
    )

    val accounts: Flow<List<Account>> = dataStore.data.map { it.accountsList }

    suspend fun getActiveAccount(): Account? {
        val state = dataStore.data.first()
        if (state.activeAccountId.isEmpty()) return null
        return state.accountsList.firstOrNull { it.id == state.activeAccountId }
    }

    suspend fun activeAccount(): Account? = getActiveAccount()

    /** The saved account with these credentials; a null server URL matches any server. */
    suspend fun findAccount(username: String, password: String, serverUrl: String?): Account? =
        accounts.first().firstOrNull {
            it.username.trim() == username.trim() && it.password == password &&
                (serverUrl == null || normalizeUrl(it.serverUrl) == normalizeUrl(serverUrl))
        }

    /**
     * Renews the session of an account and makes it the active one. Non-null overrides also
     * replace its last online login time and its device username.
     */
    suspend fun updateSession(id: String, sessionValidUntilMs: Long, lastOnlineAuthAtMs: Long?, deviceUsername: String?) {
        dataStore.updateData { state ->
            val index = state.accountsList.indexOfFirst { it.id == id }
            if (index < 0) return@updateData state
            val account = state.getAccounts(index).toBuilder().setSessionValidUntilMs(sessionValidUntilMs)
            if (lastOnlineAuthAtMs != null) account.setLastOnlineAuthAtMs(lastOnlineAuthAtMs)
            if (deviceUsername != null) account.setDeviceUsername(deviceUsername)
            state.toBuilder().setAccounts(index, account.build()).setActiveAccountId(id).build()
        }
    }

    /** Ends the active account's session (sign-out): it stays saved, with no active account left. */
    suspend fun clearActiveSession() {
        dataStore.updateData { state ->
            val index = state.accountsList.indexOfFirst { it.id == state.activeAccountId }
            val builder = state.toBuilder().setActiveAccountId("")
            if (index >= 0) {
                builder.setAccounts(index, state.getAccounts(index).toBuilder().setSessionValidUntilMs(0L).build())
            }
            builder.build()
        }
    }

    /** Saves an account after an online login and makes it the active one. */
    suspend fun saveAccount(
        username: String,
        password: String,
        deviceUsername: String,
        serverUrl: String,
        serverName: String,
        sessionValidUntilMs: Long,
        lastOnlineAuthAtMs: Long,
    ) {
        val id = buildAccountId(username, serverUrl)
        dataStore.updateData { state ->
            val index = state.accountsList.indexOfFirst { it.id == id }
            val base = if (index >= 0) state.getAccounts(index).toBuilder() else Account.newBuilder().setId(id)
            val account = base
                .setUsername(username.trim())
                .setPassword(password)
                .setDeviceUsername(deviceUsername)
                .setServerUrl(serverUrl)
                .setServerName(serverName)
                .setSessionValidUntilMs(sessionValidUntilMs)
                .setLastOnlineAuthAtMs(lastOnlineAuthAtMs)
                .build()
            val builder = state.toBuilder().setActiveAccountId(id)
            if (index >= 0) builder.setAccounts(index, account) else builder.addAccounts(account)
            builder.build()
        }
    }

    /**
     * Saves the accounts the panel provisioned for a MAC (keeping the session of those already
     * saved) and makes activeId the active account.
     */
    suspend fun saveProvisionedAccounts(mac: String, accounts: List<ProvisionedAccount>, activeId: String) {
        dataStore.updateData { state ->
            val builder = state.toBuilder()
            for (provisioned in accounts) {
                val id = buildAccountId(provisioned.username(), provisioned.serverUrl())
                val index = builder.accountsList.indexOfFirst { it.id == id }
                val base = if (index >= 0) builder.getAccounts(index).toBuilder() else Account.newBuilder().setId(id)
                val serverName = provisioned.serverName()?.takeUnless { it.isBlank() }
                    ?: provisioned.serverUrl().toHttpUrlOrNull()?.host ?: provisioned.serverUrl()
                val account = base
                    .setUsername(provisioned.username().trim())
                    .setPassword(provisioned.password())
                    .setServerUrl(provisioned.serverUrl())
                    .setServerName(serverName)
                    .setDeviceUsername(mac)
                    .setMac(mac)
                    .build()
                if (index >= 0) builder.setAccounts(index, account) else builder.addAccounts(account)
            }
            builder.setActiveAccountId(activeId).build()
        }
    }

    companion object {
        /** Id of an account: the trimmed username at the server URL without trailing slashes. */
        fun buildAccountId(username: String, serverUrl: String): String = "${username.trim()}@${normalizeUrl(serverUrl)}"

        private fun normalizeUrl(url: String): String = url.trim().trimEnd('/').lowercase()
    }
}

internal fun AppGraph.createAccountsStore() = AccountsStore(application)
