/*
 * Defines the movie list and screen state, and the two suspend blocks the movies view model runs.
 * MoviesLoadLambda either hands branding to SuspendTask kind 27 or reads the stored VOD catalog
 * once. It keeps the mapped list in viewModel.allMovies and publishes categories, movies and
 * count. MoviesQueryBlock later filters that same allMovies by name and category on
 * Dispatchers.Default. Both write a copy of viewModel.uiState into viewModel.cell, so a search
 * finds movies only after the catalog load has filled allMovies.
 */
package app

import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** A movie of the stored catalog. */
data class MovieItem(
    val streamId: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val containerExtension: String,
    val rating: String,
)

/** The movies screen's state; fields in the order copy$default takes them. */
data class MoviesUiState(
    val panelName: String? = null,
    val logoUrl: String? = null,
    val isLoading: Boolean = false,
    val categories: List<CategoryItem>? = null,
    val selectedCategoryId: String? = null,
    val movies: List<MovieItem>? = null,
    val selectedMovie: MovieItem? = null,
    val showSearch: Boolean = false,
    val kidsMode: Boolean = false,
    val focusedIndex: Int = 0,
    val totalCount: Int = 0,
    val searchQuery: String? = null,
    val errorMessage: String? = null,
    val isSearching: Boolean = false,
    val searchAllCategories: Boolean = false,
    val showDetails: Boolean = false,
    val details: Any? = null,
    val favorites: List<Any?>? = null,
    val showFavorites: Boolean = false,
    val sortOrder: String? = null,
    val lastWatchedId: Int? = null,
    val isLoadingMore: Boolean = false,
    val trailerUrl: String? = null,
    val backdropUrl: String? = null,
    val showPlayer: Boolean = false,
    val streamUrl: String? = null,
    val resumePositionMs: Long? = null,
    val playerError: String? = null,
    val isPlaying: Boolean = false,
    val showExitDialog: Boolean = false,
    val focusedMovieId: Int? = null,
) {
    /**
     * The 31 fields take bits 0 to 30, so one Int mask covers them. For example, isLoading is
     * field 2, so bit 2 (value 4) set keeps the state's own isLoading. The arguments to
     * StateCopy.copy must follow the field order.
     */
    companion object {
        /** copy$default: bit i of mask set keeps field i. */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyWith(
            state: MoviesUiState, panelName: String?, logoUrl: String?, isLoading: Boolean,
            categories: List<CategoryItem>?, selectedCategoryId: String?, movies: List<MovieItem>?,
            selectedMovie: MovieItem?, showSearch: Boolean, kidsMode: Boolean, focusedIndex: Int, totalCount: Int,
            searchQuery: String?, errorMessage: String?, isSearching: Boolean, searchAllCategories: Boolean,
            showDetails: Boolean, details: Any?, favorites: List<Any?>?, showFavorites: Boolean, sortOrder: String?,
            lastWatchedId: Int?, isLoadingMore: Boolean, trailerUrl: String?, backdropUrl: String?,
            showPlayer: Boolean, streamUrl: String?, resumePositionMs: Long?, playerError: String?,
            isPlaying: Boolean, showExitDialog: Boolean, focusedMovieId: Int?, mask: Int,
        ): MoviesUiState = StateCopy.copy(
            state, intArrayOf(mask), panelName, logoUrl, isLoading, categories, selectedCategoryId, movies,
            selectedMovie, showSearch, kidsMode, focusedIndex, totalCount, searchQuery, errorMessage, isSearching,
            searchAllCategories, showDetails, details, favorites, showFavorites, sortOrder, lastWatchedId,
            isLoadingMore, trailerUrl, backdropUrl, showPlayer, streamUrl, resumePositionMs, playerError, isPlaying,
            showExitDialog, focusedMovieId,
        )
    }
}

typealias MoviesState = MoviesUiState

/** The two loaders of the movies screen: kind 2 the branding (SuspendTask kind 27), kind 3 the catalog. */
class MoviesLoadLambda(
    private val viewModel: MoviesViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * kind selects the loader: 2 loads branding, and any other value runs the catalog load.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 2) {
            // Branding is left to SuspendTask; this path returns without touching the catalog or
            // the state.
            SuspendTask(viewModel, 27).invoke(scope)
            return
        }
        try {
            // first() takes the currently stored catalog once and stops collecting, so later store
            // writes do not refresh this list.
            val catalog = viewModel.vodStore.dataStore.data.first()
            // allMovies stays unfiltered on the view model as the source every MoviesQueryBlock
            // searches.
            viewModel.allMovies = catalog.moviesList.map {
                MovieItem(it.streamId, it.name, it.icon, it.categoryId, it.containerExtension, it.rating)
            }
            // The new state is a copy of uiState with only these four fields changed, so search,
            // selection and player fields carry over.
            viewModel.cell.value = viewModel.uiState.value.copy(
                categories = catalog.categoriesList.map { CategoryItem(it.categoryId, it.categoryName) },
                movies = viewModel.allMovies,
                totalCount = viewModel.allMovies.size,
                isLoading = false,
            )
        } catch (e: Exception) {
            // On any failure loading stops and the exception message is shown; categories and
            // movies in the state are left as they were.
            viewModel.cell.value = viewModel.uiState.value.copy(isLoading = false, errorMessage = e.message)
        }
    }
}

/** Shows the movies whose name holds the query, in the selected category or in all of them. */
class MoviesQueryBlock(
    private val viewModel: MoviesViewModel,
    private val query: String,
    private val allCategories: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val state = viewModel.uiState.value
        // A null selected category means no category filter, the same as allCategories being true.
        val categoryId = state.selectedCategoryId
        // The scan runs on Dispatchers.Default, keeping a large catalog off the caller's
        // dispatcher.
        val found = withContext(Dispatchers.Default) {
            // Names match anywhere and ignore case: the query "man" finds "Batman" and "Mandy",
            // and an empty query keeps every movie in scope.
            viewModel.allMovies.filter {
                (allCategories || categoryId == null || it.categoryId == categoryId) &&
                    it.name.contains(query, ignoreCase = true)
            }
        }
        // uiState is read again after filtering, so changes made meanwhile are kept; only movies,
        // query, scope flag and count are replaced.
        viewModel.cell.value = viewModel.uiState.value.copy(
            movies = found, searchQuery = query, searchAllCategories = allCategories, totalCount = found.size,
        )
    }
}
