package com.torbevio.cbplayer.feature.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountsStore
import app.CategoryItem
import app.ContentItem
import app.DetailsState
import app.MovieDetails
import app.PlayerSettingsStore
import app.SeriesDetails
import app.SuspendTask
import app.TmdbRepository
import app.ViewModelSuspendLambda
import app.runLambda
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A movie's or series' details: shows the item, its details and whether the active user (or the
 * temporary user) has it as a favourite (SuspendTask kind 10).
 */
class ContentDetailsViewModel(
    private val accountsStore: AccountsStore,
    private val settingsStore: PlayerSettingsStore,
    private val favoritesRepository: FavoritesRepository,
    private val tmdbRepository: TmdbRepository,
) : ViewModel() {
    internal val cell = MutableStateFlow(DetailsState())

    val uiState: StateFlow<DetailsState> get() = cell

    /** Shows an item: its details, then its favourite flag. */
    fun show(content: ContentItem) {
        cell.value = DetailsState(content = content)
        viewModelScope.launch {
            val details = try {
                tmdbRepository.loadDetails(content)
            } catch (e: Exception) {
                null
            }
            cell.value = uiState.value.copy(movieInfo = details as? MovieDetails, seriesInfo = details as? SeriesDetails)
            SuspendTask(this@ContentDetailsViewModel, 10).invoke(this)
        }
    }

    fun selectItem(item: CategoryItem) {
        cell.value = uiState.value.copy(selectedCategory = item)
    }

    /** A category (season) the screen focused; selected in the view model's scope (stage 3). */
    fun onItemFocused(item: CategoryItem) {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@ContentDetailsViewModel, item, null, 3)) }
    }

    companion object {
        @JvmStatic
        fun accountsStore(viewModel: ContentDetailsViewModel): AccountsStore = viewModel.accountsStore

        @JvmStatic
        fun settingsStore(viewModel: ContentDetailsViewModel): PlayerSettingsStore = viewModel.settingsStore

        @JvmStatic
        fun uiState(viewModel: ContentDetailsViewModel): MutableStateFlow<DetailsState> = viewModel.cell

        @JvmStatic
        fun favoritesRepository(viewModel: ContentDetailsViewModel): FavoritesRepository = viewModel.favoritesRepository
    }
}
