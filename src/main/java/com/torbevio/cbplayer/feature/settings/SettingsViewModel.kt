package com.torbevio.cbplayer.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountUpdateBlock
import app.AccountsStore
import app.DeviceInfo
import app.MacAddressUtil
import app.SettingsOptions
import app.SettingsUiState
import app.ViewModelSuspendLambda
import app.runLambda
import com.torbevio.cbplayer.core.cache.Account
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The settings screen: its requests (close, option action, locale change) live in the state the
 * screen watches; removing an account also deletes this device's provisioning of it from the
 * panel (ViewModelSuspendLambda stage 25).
 */
class SettingsViewModel(
    private val accountsStore: AccountsStore,
    private val macAddressUtil: MacAddressUtil,
) : ViewModel() {
    internal val cell = MutableStateFlow(SettingsUiState())
    private val deviceInfo by lazy { DeviceInfo(macAddressUtil.getMac()) }

    val uiState: StateFlow<SettingsUiState> get() = cell

    fun requestClose() {
        cell.value = uiState.value.copy(closeRequested = true)
    }

    fun selectOption(option: SettingsOptions) {
        cell.value = uiState.value.copy(selectedOption = option, actionRequested = true)
    }

    fun onActionStarted() {
        cell.value = uiState.value.copy(actionRequested = false, actionInProgress = true)
    }

    fun onActionFinished() {
        cell.value = uiState.value.copy(actionInProgress = false)
    }

    fun onLocaleChanged() {
        cell.value = uiState.value.copy(localeChanged = true)
    }

    /** Removes a saved account here, then its provisioning record on the panel. */
    fun removeAccount(account: Account) {
        viewModelScope.launch {
            accountsStore.dataStore.updateData(AccountUpdateBlock(0, account.id, null))
            viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@SettingsViewModel, account, null, 25)) }
        }
    }

    companion object {
        @JvmStatic
        fun getDeviceInfo(viewModel: SettingsViewModel): DeviceInfo = viewModel.deviceInfo
    }
}
