/*
 * The live TV view model keeps a single LiveTvUiState flow. The init block launches the loading
 * lambda once, at construction. selectCategory launches a SuspendTask for a single category and
 * keeps its Job in channelsJob, so only the latest category load is tracked. The companion hands
 * the mutable flow and the repositories to the code those tasks run.
 */
package com.torbevio.cbplayer.feature.livetv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.BrandingRepository
import app.ChannelRepository
import app.LiveTvUiState
import app.PlayerSettingsStore
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The live TV screen: on start it loads branding and channels (ViewModelSuspendLambda stage 9). */
class LiveTVViewModel(
    internal val brandingRepository: BrandingRepository,
    internal val settingsStore: PlayerSettingsStore,
    internal val channelRepository: ChannelRepository,
) : ViewModel() {
    internal val cell = MutableStateFlow(LiveTvUiState())
    private var channelsJob: Job? = null

    val uiState: StateFlow<LiveTvUiState> get() = cell

    init {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@LiveTVViewModel, null, 9)) }
    }

    /** Shows the channels of a category (SuspendTask kind 22), dropping the previous collection. */
    fun selectCategory(categoryId: String) {
        // The previous category's load, if still running, is cancelled before the new one starts.
        // Cancellation is cooperative, and on the first call the job is null, so nothing happens.
        channelsJob?.cancel()
        // The chosen category and the loading flag are written synchronously, so the screen shows
        // them before the task runs.
        cell.value = uiState.value.copy(selectedCategoryId = categoryId, isLoadingChannels = true)
        channelsJob = viewModelScope.launch { SuspendTask(categoryId, this@LiveTVViewModel, 22).invoke(this) }
    }

    /**
     * getUiStateFlow and uiState both return the same mutable flow.
     */
    companion object {
        @JvmStatic
        fun getUiStateFlow(viewModel: LiveTVViewModel): MutableStateFlow<LiveTvUiState> = viewModel.cell

        @JvmStatic
        fun uiState(viewModel: LiveTVViewModel): MutableStateFlow<LiveTvUiState> = viewModel.cell

        @JvmStatic
        fun brandingRepository(viewModel: LiveTVViewModel): BrandingRepository = viewModel.brandingRepository

        @JvmStatic
        fun settingsStore(viewModel: LiveTVViewModel): PlayerSettingsStore = viewModel.settingsStore

        @JvmStatic
        fun channelRepository(viewModel: LiveTVViewModel): ChannelRepository = viewModel.channelRepository
    }
}
