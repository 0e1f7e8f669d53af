/*
 * The OSD view model keeps one OsdState flow. post launches event handling in viewModelScope
 * through the stage lambda, while onEvent applies OpenPanel and ClosePanel directly. Opening
 * records the channel and its id as text, then launches the list load. Closing only clears
 * panelOpen and leaves the channel and channelId as they were.
 */
package com.torbevio.cbplayer.feature.player.osd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.LiveStore
import app.OsdEvent
import app.OsdState
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The player's on-screen display: opening it loads its lists (SuspendTask kind 29). */
class OsdViewModel(internal val liveStore: LiveStore) : ViewModel() {
    private val cell = MutableStateFlow(OsdState())

    val uiState: StateFlow<OsdState> get() = cell

    fun onEvent(event: OsdEvent) {
        when (event) {
            is OsdEvent.OpenPanel -> {
                val channel = event.channel
                // channelId is the stream id as text, so a streamId of 1207 gives "1207".
                cell.value = uiState.value.copy(panelOpen = true, channel = channel, channelId = channel.streamId.toString())
                // The state is written first, so it already holds the new channel when the task
                // starts.
                viewModelScope.launch { SuspendTask(this@OsdViewModel, 29).invoke(this) }
            }
            OsdEvent.ClosePanel -> cell.value = uiState.value.copy(panelOpen = false)
        }
    }

    /** Hands an event over from the screen; it is handled in the view model's scope (stage 15). */
    fun post(event: OsdEvent) {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@OsdViewModel, event, null, 15)) }
    }

    /**
     * Returns the mutable flow, so the task's writes reach uiState.
     */
    companion object {
        @JvmStatic
        fun uiState(viewModel: OsdViewModel): MutableStateFlow<OsdState> = viewModel.cell
    }
}
