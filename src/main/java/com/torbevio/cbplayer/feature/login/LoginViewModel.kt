/*
 * The login view model keeps one LoginUiState flow, and the init block fills it with saved
 * accounts as the store emits them. continueLogin is reached only through the companion. It reads
 * server, user and password from the state, authenticates with the device MAC, and writes back
 * either success or an error text. switchAccount first updates the accounts DataStore and only
 * then launches the login stage. removeAccount passes only the account id to its task. The
 * companion exposes the mutable flow, the context and the store to that task code.
 */
package com.torbevio.cbplayer.feature.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountCredentials
import app.AccountsStore
import app.AuthRepository
import app.AuthResult
import app.DeviceRegistration
import app.LoginCredentials
import app.LoginUiState
import app.MacAddressUtil
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.runLambda
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The login screen: logs in with the credentials in its state, switches to a saved account
 * (ViewModelSuspendLambda stages 0 and 10), removes one (SuspendTask kind 24) and registers the
 * device with the panel after a login (kind 23).
 */
class LoginViewModel(
    private val context: Context,
    private val accountsStore: AccountsStore,
    private val authRepository: AuthRepository,
    private val macAddressUtil: MacAddressUtil,
) : ViewModel() {
    internal val cell = MutableStateFlow(LoginUiState())

    val uiState: StateFlow<LoginUiState> get() = cell

    init {
        viewModelScope.launch {
            // collect runs for the view model's lifetime. Each emission replaces only
            // savedAccounts, copying the current state so that fields set in the meantime are
            // kept.
            accountsStore.accounts.collect { accounts -> cell.value = uiState.value.copy(savedAccounts = accounts) }
        }
    }

    /** Switches to a saved account (an Account): made active if none is, then logged in. */
    @Suppress("UNCHECKED_CAST")
    fun switchAccount(savedAccount: Any) {
        // Any argument that is not an Account throws ClassCastException here, before a coroutine
        // starts.
        val account = savedAccount as Account
        viewModelScope.launch {
            // updateData completes before the login stage is launched, so that stage sees the
            // store after the switch.
            accountsStore.dataStore.updateData(
                ViewModelSuspendLambda(account, null, 0) as suspend (AccountsState) -> AccountsState
            )
            val credentials = AccountCredentials(account.serverUrl, account.username, account.password, account.serverName)
            // The login stage is launched in viewModelScope itself rather than as a child of this
            // coroutine.
            viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@LoginViewModel, credentials, null, 10)) }
        }
    }

    /** Removes a saved account (an Account) from the store. */
    fun removeAccount(savedAccount: Any) {
        val accountId = (savedAccount as Account).id
        viewModelScope.launch { SuspendTask(this@LoginViewModel, accountId, 24).invoke(this) }
    }

    /** Logs in with the state's server, user and password; source names the path that asked. */
    private fun continueLogin(@Suppress("UNUSED_PARAMETER") source: String) {
        viewModelScope.launch {
            // The state is read once, so edits made during the login do not change the credentials
            // used. A null user or password becomes an empty string.
            val state = uiState.value
            val username = state.username.orEmpty()
            val password = state.password.orEmpty()
            // The earlier error message is cleared, so it is not shown while the new attempt
            // loads.
            cell.value = state.copy(isLoading = true, errorMessage = null)
            val mac = macAddressUtil.getMac()
            val result = try {
                authRepository.authenticateWithFallback(LoginCredentials(username, password, mac), mac, state.serverUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception becomes UnknownError. A null message gives an empty string,
                // which errorText replaces with its default text.
                AuthResult.UnknownError(e.message ?: "")
            }
            if (result is AuthResult.SuccessResult) {
                // The update copies the current state, not the snapshot, so fields changed during
                // authentication are kept.
                cell.value = uiState.value.copy(isLoading = false, isConnecting = false, loginSuccess = true)
                val registration = DeviceRegistration(
                    mac, state.serverUrl.orEmpty(), state.accountName.orEmpty(), username, password
                )
                // Registration runs as a child of this coroutine and uses the MAC and credentials
                // read at the start.
                launch { SuspendTask(registration, this@LoginViewModel, 23).invoke(this) }
            } else {
                cell.value = uiState.value.copy(isLoading = false, isConnecting = false, errorMessage = errorText(result))
            }
        }
    }

    /**
     * Maps each failure to the message shown on screen. An UnknownError with a blank message falls
     * back to the generic text.
     */
    private fun errorText(result: AuthResult): String = when (result) {
        AuthResult.InvalidCredentials -> "Usuário ou senha inválidos"
        AuthResult.AccountBlocked -> "Conta bloqueada"
        AuthResult.DeviceLimit -> "Limite de conexões atingido"
        AuthResult.NetworkError -> "Falha de conexão. Verifique sua internet"
        AuthResult.NoServers -> "Nenhum servidor disponível"
        AuthResult.ServerError -> "Erro no servidor"
        is AuthResult.UnknownError -> result.message.ifBlank { "Erro desconhecido" }
        is AuthResult.SuccessResult -> ""
    }

    companion object {
        @JvmStatic
        fun accountsStore(viewModel: LoginViewModel): AccountsStore = viewModel.accountsStore

        @JvmStatic
        fun uiState(viewModel: LoginViewModel): MutableStateFlow<LoginUiState> = viewModel.cell

        @JvmStatic
        fun getUiStateFlow(viewModel: LoginViewModel): MutableStateFlow<LoginUiState> = viewModel.cell

        @JvmStatic
        fun context(viewModel: LoginViewModel): Context = viewModel.context

        @JvmStatic
        fun getContext(viewModel: LoginViewModel): Context = viewModel.context

        @JvmStatic
        fun continueLogin(viewModel: LoginViewModel, source: String) = viewModel.continueLogin(source)
    }
}
