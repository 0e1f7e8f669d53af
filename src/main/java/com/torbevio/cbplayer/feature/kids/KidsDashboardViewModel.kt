/*
 * The kids dashboard keeps three boolean flows for the PIN error, the PIN dialog and the unlock.
 * Each is exposed read-only, while the companion hands out the mutable flows and the settings
 * store to the task code that checks the PIN. openPinDialog clears the error and shows the dialog.
 * onPinInput starts watching the field through PinSubmit, which calls submitPin, and submitPin
 * launches the check as SuspendTask kind 18 in viewModelScope. Each submit runs in its own
 * coroutine.
 */
package com.torbevio.cbplayer.feature.kids

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.PlayerSettingsStore
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The kids home screen: leaving kids mode asks for the PIN. */
class KidsDashboardViewModel(private val playerSettingsStore: PlayerSettingsStore) : ViewModel() {
    private val pinError = MutableStateFlow(false)
    private val pinDialog = MutableStateFlow(false)
    private val unlock = MutableStateFlow(false)

    val pinErrorFlow: StateFlow<Boolean> get() = pinError

    val pinDialogFlow: StateFlow<Boolean> get() = pinDialog

    /** True once the right PIN turned kids mode off. */
    val unlockFlow: StateFlow<Boolean> get() = unlock

    fun openPinDialog() {
        // The error is cleared before the dialog opens, so a wrong PIN from an earlier attempt is
        // not shown again.
        pinError.value = false
        pinDialog.value = true
    }

    fun submitPin(pin: String) {
        viewModelScope.launch { SuspendTask(this@KidsDashboardViewModel, pin, 18).invoke(this) }
    }

    /** Watches the PIN field and submits it once it holds four characters. */
    fun onPinInput(pin: MutableState<String>) {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(PinSubmit(this@KidsDashboardViewModel), pin, null)) }
    }

    /**
     * Callback the watching lambda calls with the field's value. A non-String value throws
     * ClassCastException, and Unit is returned as the function's result.
     */
    private class PinSubmit(private val viewModel: KidsDashboardViewModel) : (Any?) -> Any? {
        override fun invoke(pin: Any?): Any? {
            viewModel.submitPin(pin as String)
            return Unit
        }
    }

    /**
     * These return the mutable flows, so writes made through them change what pinErrorFlow,
     * pinDialogFlow and unlockFlow report.
     */
    companion object {
        @JvmStatic
        fun settingsStore(viewModel: KidsDashboardViewModel): PlayerSettingsStore = viewModel.playerSettingsStore

        @JvmStatic
        fun pinErrorState(viewModel: KidsDashboardViewModel): MutableStateFlow<Boolean> = viewModel.pinError

        @JvmStatic
        fun pinDialogState(viewModel: KidsDashboardViewModel): MutableStateFlow<Boolean> = viewModel.pinDialog

        @JvmStatic
        fun unlockState(viewModel: KidsDashboardViewModel): MutableStateFlow<Boolean> = viewModel.unlock
    }
}
