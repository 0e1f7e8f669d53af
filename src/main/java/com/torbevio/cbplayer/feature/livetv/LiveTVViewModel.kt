package com.torbevio.cbplayer.feature.livetv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.BrandingRepository
import app.ChannelRepository
import app.LiveTvUiState
import app.MutableStateHolder
import app.PlayerSettingsStore
import app.StateCellImpl
import app.SuspendTask
import app.ViewModelSuspendLambda
import app.fm1
import app.jq2
import app.r01
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The live TV screen: on start it loads branding and channels (ViewModelSuspendLambda stage 9). */
class LiveTVViewModel(
    internal val brandingRepository: BrandingRepository,
    internal val settingsStore: PlayerSettingsStore,
    internal val channelRepository: ChannelRepository,
) : ViewModel() {
    internal val cell: MutableStateHolder = jq2(LiveTvUiState())
    private var channelsJob: Job? = null

    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<LiveTvUiState> get() = cell as StateFlow<LiveTvUiState>

    init {
        r01.z(viewModelScope, null, ViewModelSuspendLambda(this, null, 9), 3)
    }

    /** Shows the channels of a category (SuspendTask kind 22), dropping the previous collection. */
    fun selectCategory(categoryId: String) {
        channelsJob?.cancel()
        cell.value = uiState.value.copy(selectedCategoryId = categoryId, isLoadingChannels = true)
        channelsJob = viewModelScope.launch { SuspendTask(categoryId, this@LiveTVViewModel, 22).invoke(this) }
    }

    companion object {
        @JvmStatic
        fun getUiStateFlow(viewModel: LiveTVViewModel): fm1 = viewModel.cell

        @JvmStatic
        fun uiState(viewModel: LiveTVViewModel): StateCellImpl = viewModel.cell as StateCellImpl

        @JvmStatic
        fun brandingRepository(viewModel: LiveTVViewModel): BrandingRepository = viewModel.brandingRepository

        @JvmStatic
        fun settingsStore(viewModel: LiveTVViewModel): PlayerSettingsStore = viewModel.settingsStore

        @JvmStatic
        fun channelRepository(viewModel: LiveTVViewModel): ChannelRepository = viewModel.channelRepository
    }
}
