/*
 * Models the live TV screen's state and loads its catalog from the stored live data.
 * ChannelRepository reads categories, and each category's channels, from LiveStore's DataStore. In
 * kind 3, LiveTvLoadLambda writes the categories into the view model's state cell and passes the
 * first category to selectCategory. ChannelCollector writes each emitted channel list into the
 * same cell and clears the loading flags. Every update copies the current uiState and assigns it
 * to cell, so any field not named in a copy keeps its value.
 */
package app

import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The live TV screen's state; fields in the order copy$default takes them. */
data class LiveTvUiState(
    val panelName: String? = null,
    val logoUrl: String? = null,
    val categories: List<CategoryItem>? = null,
    val selectedCategoryId: String? = null,
    val selectedChannel: XtreamCatalogChannel? = null,
    val streamUrl: String? = null,
    val searchQuery: String? = null,
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val isLoadingCategories: Boolean = false,
    val isFullscreen: Boolean = false,
    val epgNow: String? = null,
    val epgNext: String? = null,
    val favorites: List<Any?>? = null,
    val showFavorites: Boolean = false,
    val kidsMode: Boolean = false,
    val focusedChannelId: Int? = null,
    val channels: List<XtreamCatalogChannel>? = null,
    val isLoadingChannels: Boolean = false,
    val showSearch: Boolean = false,
    val showCategoryPanel: Boolean = false,
    val isPlaying: Boolean = false,
    val playerError: String? = null,
    val lastChannelId: Int? = null,
    val showInfo: Boolean = false,
    val channelNumberInput: String? = null,
    val previousChannel: XtreamCatalogChannel? = null,
    val showExitDialog: Boolean = false,
    val exitMessage: String? = null,
) {
    companion object {
        /** copy$default: bit i of mask set keeps field i. */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyWith(
            state: LiveTvUiState, panelName: String?, logoUrl: String?, categories: List<CategoryItem>?,
            selectedCategoryId: String?, selectedChannel: XtreamCatalogChannel?, streamUrl: String?,
            searchQuery: String?, errorMessage: String?, isLoading: Boolean, isLoadingCategories: Boolean,
            isFullscreen: Boolean, epgNow: String?, epgNext: String?, favorites: List<Any?>?,
            showFavorites: Boolean, kidsMode: Boolean, focusedChannelId: Int?,
            channels: List<XtreamCatalogChannel>?, isLoadingChannels: Boolean, showSearch: Boolean,
            showCategoryPanel: Boolean, isPlaying: Boolean, playerError: String?,
            lastChannelId: Int?, showInfo: Boolean, channelNumberInput: String?,
            previousChannel: XtreamCatalogChannel?, showExitDialog: Boolean, exitMessage: String?, mask: Int,
        ): LiveTvUiState = StateCopy.copy(
            state, intArrayOf(mask), panelName, logoUrl, categories, selectedCategoryId, selectedChannel,
            streamUrl, searchQuery, errorMessage, isLoading, isLoadingCategories, isFullscreen, epgNow, epgNext,
            favorites, showFavorites, kidsMode, focusedChannelId, channels, isLoadingChannels, showSearch,
            showCategoryPanel, isPlaying, playerError, lastChannelId, showInfo, channelNumberInput,
            previousChannel, showExitDialog, exitMessage,
        )
    }
}

typealias LiveTvState = LiveTvUiState

/** The stored live catalog: categories and each category's channels. */
class ChannelRepository(private val liveStore: LiveStore) {
    /**
     * Reads one snapshot of the store and maps each stored category to a CategoryItem, keeping the
     * store's order.
     */
    suspend fun categories(): List<CategoryItem> =
        liveStore.dataStore.data.first().categoriesList.map { CategoryItem(it.categoryId, it.categoryName) }

    /**
     * Unlike categories, this stays live: every new store snapshot emits the filtered list again,
     * so a collector receives each change.
     */
    fun channelsFor(categoryId: String): Flow<List<XtreamCatalogChannel>> =
        liveStore.dataStore.data.map { catalog -> catalog.channelsList.filter { it.categoryId == categoryId } }
}

/** Puts each list of channels into the state and ends the loading. */
class ChannelCollector(private val viewModel: LiveTVViewModel) : FlowCollector<List<XtreamCatalogChannel>> {
    override suspend fun emit(value: List<XtreamCatalogChannel>) {
        // Both loading flags are cleared on every emission, including an empty list.
        viewModel.cell.value = viewModel.uiState.value.copy(
            channels = value, isLoadingChannels = false, isLoading = false,
        )
    }
}

/**
 * The two loaders the live TV screen starts together: kind 2 the branding (SuspendTask kind 21),
 * kind 3 the categories, then the first category's channels.
 */
class LiveTvLoadLambda(
    private val viewModel: LiveTVViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Kind 2 only runs SuspendTask 21 and returns; any other kind loads the categories.
        if (kind == 2) {
            SuspendTask(viewModel, 21).invoke(scope)
            return
        }
        // A failed read counts as no categories, so the screen still leaves its loading state
        // instead of the coroutine failing.
        val categories = try {
            viewModel.channelRepository.categories()
        } catch (e: Exception) {
            emptyList()
        }
        // Categories are published before any channels arrive, so the category list can render
        // first.
        viewModel.cell.value = viewModel.uiState.value.copy(categories = categories, isLoadingCategories = false)
        val first = categories.firstOrNull()
        if (first == null) {
            // With no categories, the channel list is set to empty and loading ends, since no
            // category is selected to load channels for.
            viewModel.cell.value = viewModel.uiState.value.copy(isLoading = false, channels = emptyList())
        } else {
            // For categories [A, B], only A's id is passed on here.
            viewModel.selectCategory(first.categoryId())
        }
    }
}
