package com.torbevio.cbplayer.feature.player.osd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.LiveStore
import app.MutableStateHolder
import app.OsdEvent
import app.OsdState
import app.StateCellImpl
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.jq2
import app.r01
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The player's on-screen display: opening it loads its lists (SuspendTask kind 29). */
class OsdViewModel(internal val liveStore: LiveStore) : ViewModel() {
    private val cell: MutableStateHolder = jq2(OsdState())

    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<OsdState> get() = cell as StateFlow<OsdState>

    fun onEvent(event: OsdEvent) {
        when (event) {
            is OsdEvent.OpenPanel -> {
                val channel = event.channel
                cell.value = uiState.value.copy(panelOpen = true, channel = channel, channelId = channel.streamId.toString())
                viewModelScope.launch { SuspendTask(this@OsdViewModel, 29).invoke(this) }
            }
            OsdEvent.ClosePanel -> cell.value = uiState.value.copy(panelOpen = false)
        }
    }

    /** Hands an event over from the screen; it is handled in the view model's scope (stage 15). */
    fun post(event: OsdEvent) {
        r01.z(viewModelScope, null, ViewModelSuspendLambda(this, event, null, 15), 3)
    }

    companion object {
        @JvmStatic
        fun uiState(viewModel: OsdViewModel): StateCellImpl = viewModel.cell as StateCellImpl
    }
}
