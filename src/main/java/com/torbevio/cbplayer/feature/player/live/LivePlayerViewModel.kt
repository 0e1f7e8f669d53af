/*
 * The live player view model keeps a LivePlayerState flow, the Media3 Player the screen attaches,
 * the current reconnect job and the time of the last retry. play starts the controller and resets
 * the state for a new stream. fail stops the controller and records the failure. reconnect
 * prepares and plays the attached player again. The companion hands all of these to the countdown
 * and refresh tasks.
 */
package com.torbevio.cbplayer.feature.player.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import app.LivePlayerState
import app.LiveSessionController
import app.SuspendTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The live player. While it lives a countdown (SuspendTask kind 20) uses up a retry for each
 * recent reconnect; refreshSession restarts the session (kind 19).
 */
class LivePlayerViewModel(private val controller: LiveSessionController = LiveSessionController()) : ViewModel() {
    private val cell = MutableStateFlow(LivePlayerState())
    /**
     * This is null until attachPlayer is called. With no player, reconnect only toggles
     * isReconnecting.
     */
    private var attachedPlayer: Player? = null
    private var reconnect: Job? = null
    /**
     * Epoch milliseconds of the most recent accepted reconnect call. It is null until the first
     * one.
     */
    private var lastRetry: Long? = null

    val uiState: StateFlow<LivePlayerState> get() = cell

    init {
        // The task is started at construction in viewModelScope, so it ends when the view model is
        // cleared.
        viewModelScope.launch { SuspendTask(this@LivePlayerViewModel, 20).invoke(this) }
    }

    fun attachPlayer(player: Player?) {
        attachedPlayer = player
    }

    /** Starts playing a channel and its session. */
    fun play(streamUrl: String, channelName: String?, streamId: Int?) {
        controller.start()
        // The earlier stream's failure and error are cleared. sessionStart is read after
        // controller.start(), so it holds the new start time.
        cell.value = uiState.value.copy(
            streamUrl = streamUrl, channelName = channelName, streamId = streamId, failure = null,
            errorMessage = null, isLoading = true, sessionStart = controller.startedAt,
        )
    }

    fun refreshSession() {
        viewModelScope.launch { SuspendTask(this@LivePlayerViewModel, 19).invoke(this) }
    }

    /** Prepares the player again after a playback error. */
    fun reconnect() {
        // While a reconnect is still active, further calls return at once, without updating
        // lastRetry.
        if (reconnect?.isActive == true) return
        lastRetry = System.currentTimeMillis()
        cell.value = uiState.value.copy(isReconnecting = true)
        // isReconnecting becomes false once prepare and play return. Media3's prepare does not
        // wait for playback to begin.
        reconnect = viewModelScope.launch {
            attachedPlayer?.prepare()
            attachedPlayer?.play()
            cell.value = uiState.value.copy(isReconnecting = false)
        }
    }

    /** A failure that retrying cannot mend stops the session. */
    fun fail(message: String) {
        // The controller is stopped before the state records the failure and clears loading and
        // playing.
        controller.stop()
        cell.value = uiState.value.copy(failure = message, isLoading = false, isPlaying = false)
    }

    companion object {
        @JvmStatic
        fun sessionController(viewModel: LivePlayerViewModel): LiveSessionController = viewModel.controller

        @JvmStatic
        fun uiState(viewModel: LivePlayerViewModel): MutableStateFlow<LivePlayerState> = viewModel.cell

        @JvmStatic
        fun lastRetryAt(viewModel: LivePlayerViewModel): Long? = viewModel.lastRetry

        @JvmStatic
        fun reconnectJob(viewModel: LivePlayerViewModel): Job? = viewModel.reconnect

        @JvmStatic
        fun player(viewModel: LivePlayerViewModel): Player? = viewModel.attachedPlayer
    }
}
