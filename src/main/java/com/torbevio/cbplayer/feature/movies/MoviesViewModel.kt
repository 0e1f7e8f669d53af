/*
 * The movies view model holds a MoviesUiState flow and allMovies, the full list that the catalog
 * stage assigns. selectCategory runs the filter lambda on Dispatchers.Default. It then writes the
 * resulting list, its count and the category back from viewModelScope. search hands its query and
 * flag to a task as a ValuePair. The companion exposes the flow, the list and the repositories to
 * that task code.
 */
package com.torbevio.cbplayer.feature.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.BrandingRepository
import app.MovieItem
import app.MoviesUiState
import app.PlayerSettingsStore
import app.SuspendTask
import app.ValuePair
import app.ViewModelSuspendLambda
import app.VodStore
import app.runLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The movies screen: on start it loads branding and catalog together (ViewModelSuspendLambda
 * stage 13); a category filter runs stage 12 and a search SuspendTask kind 28.
 */
class MoviesViewModel(
    internal val brandingRepository: BrandingRepository,
    internal val settingsStore: PlayerSettingsStore,
    internal val vodStore: VodStore,
) : ViewModel() {
    internal val cell = MutableStateFlow(MoviesUiState())

    @Volatile
    internal var allMovies: List<MovieItem> = emptyList()

    val uiState: StateFlow<MoviesUiState> get() = cell

    init {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@MoviesViewModel, null, 13)) }
    }

    fun selectCategory(categoryId: String) {
        viewModelScope.launch {
            @Suppress("UNCHECKED_CAST")
            val movies = withContext(Dispatchers.Default) {
                // The lambda's result is cast to List<MovieItem>. A result that is not a List
                // throws ClassCastException once withContext returns.
                runLambda(ViewModelSuspendLambda(this@MoviesViewModel, categoryId, null, 12))
            } as List<MovieItem>
            // The category is recorded only after filtering ends. totalCount is the filtered size,
            // so 42 matching movies give a totalCount of 42.
            cell.value = uiState.value.copy(selectedCategoryId = categoryId, movies = movies, totalCount = movies.size)
        }
    }

    fun search(query: String, allCategories: Boolean) {
        // Here invoke receives a ValuePair of query and allCategories rather than a coroutine
        // scope. Each search runs in its own coroutine.
        viewModelScope.launch { SuspendTask(this@MoviesViewModel, 28).invoke(ValuePair(query, allCategories)) }
    }

    companion object {
        @JvmStatic
        fun getAllMovies(viewModel: MoviesViewModel): List<MovieItem> = viewModel.allMovies

        @JvmStatic
        fun getUiStateFlow(viewModel: MoviesViewModel): MutableStateFlow<MoviesUiState> = viewModel.cell

        @JvmStatic
        fun uiState(viewModel: MoviesViewModel): MutableStateFlow<MoviesUiState> = viewModel.cell

        @JvmStatic
        fun brandingRepository(viewModel: MoviesViewModel): BrandingRepository = viewModel.brandingRepository

        @JvmStatic
        fun settingsStore(viewModel: MoviesViewModel): PlayerSettingsStore = viewModel.settingsStore
    }
}
