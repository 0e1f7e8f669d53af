package com.torbevio.cbplayer.feature.kids

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.PlayerSettingsStore
import app.StateCellImpl
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.jq2
import app.lp0
import app.r01
import app.y11
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The kids home screen: leaving kids mode asks for the PIN. */
class KidsDashboardViewModel(private val playerSettingsStore: PlayerSettingsStore) : ViewModel() {
    private val pinError = jq2(false)
    private val pinDialog = jq2(false)
    private val unlock = jq2(false)

    @Suppress("UNCHECKED_CAST")
    val pinErrorFlow: StateFlow<Boolean> get() = pinError as StateFlow<Boolean>

    @Suppress("UNCHECKED_CAST")
    val pinDialogFlow: StateFlow<Boolean> get() = pinDialog as StateFlow<Boolean>

    /** True once the right PIN turned kids mode off. */
    @Suppress("UNCHECKED_CAST")
    val unlockFlow: StateFlow<Boolean> get() = unlock as StateFlow<Boolean>

    fun openPinDialog() {
        pinError.assign(false)
        pinDialog.assign(true)
    }

    fun submitPin(pin: String) {
        viewModelScope.launch { SuspendTask(this@KidsDashboardViewModel, pin, 18).invoke(this) }
    }

    /** Watches the PIN field and submits it once it holds four characters. */
    fun onPinInput(pin: MutableState<String>) {
        r01.z(viewModelScope, null, ViewModelSuspendLambda(PinSubmit(this), pin, null), 3)
    }

    private class PinSubmit(private val viewModel: KidsDashboardViewModel) : y11(1), lp0 {
        override fun invoke(pin: Any?): Any? {
            viewModel.submitPin(pin as String)
            return Unit
        }
    }

    companion object {
        @JvmStatic
        fun settingsStore(viewModel: KidsDashboardViewModel): PlayerSettingsStore = viewModel.playerSettingsStore

        @JvmStatic
        fun pinErrorState(viewModel: KidsDashboardViewModel): StateCellImpl = viewModel.pinError

        @JvmStatic
        fun pinDialogState(viewModel: KidsDashboardViewModel): StateCellImpl = viewModel.pinDialog

        @JvmStatic
        fun unlockState(viewModel: KidsDashboardViewModel): StateCellImpl = viewModel.unlock
    }
}
