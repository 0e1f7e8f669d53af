/*
 * Holds the series screen's item and state types and the coroutine body that fills that state.
 * SeriesLoadLambda runs in one of two modes chosen by kind. Kind 2 writes the panel name and logo.
 * Any other kind reads the stored series catalog into viewModel.allSeries and the visible list.
 * Each write copies the current uiState value into viewModel.cell and changes only its own fields.
 */
package app

import com.torbevio.cbplayer.feature.series.SeriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** A series of the stored catalog. */
data class SeriesItem(
    val seriesId: Int,
    val name: String,
    val cover: String,
    val categoryId: String,
    val rating: String,
)

/** The series screen's state; fields in the order copy$default takes them. */
data class SeriesUiState(
    val panelName: String? = null,
    val logoUrl: String? = null,
    val isLoading: Boolean = false,
    val categories: List<CategoryItem>? = null,
    val selectedCategoryId: String? = null,
    val series: List<SeriesItem>? = null,
    val selectedSeries: SeriesItem? = null,
    val showSearch: Boolean = false,
    val kidsMode: Boolean = false,
    val focusedIndex: Int = 0,
    val totalCount: Int = 0,
    val searchQuery: String? = null,
    val errorMessage: String? = null,
    val seasons: List<CategoryItem>? = null,
    val isSearching: Boolean = false,
    val showDetails: Boolean = false,
    val isLoadingDetails: Boolean = false,
    val details: Any? = null,
    val favorites: List<Any?>? = null,
    val showFavorites: Boolean = false,
    val sortOrder: String? = null,
    val lastWatchedId: Int? = null,
    val isLoadingMore: Boolean = false,
    val trailerUrl: String? = null,
    val backdropUrl: String? = null,
    val showEpisodes: Boolean = false,
    val selectedSeasonId: String? = null,
    val episodes: List<Any?>? = null,
    val playerError: String? = null,
    val isPlaying: Boolean = false,
    val showExitDialog: Boolean = false,
    val focusedSeriesId: Int? = null,
) {
    /**
     * The single mask is wrapped in an array for StateCopy.copy, and one Int covers all 32 fields.
     * For example, mask 0b101 (5) keeps panelName and isLoading and takes every other field from
     * the arguments.
     */
    companion object {
        /** copy$default: bit i of mask set keeps field i. */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyWith(
            state: SeriesUiState, panelName: String?, logoUrl: String?, isLoading: Boolean,
            categories: List<CategoryItem>?, selectedCategoryId: String?, series: List<SeriesItem>?,
            selectedSeries: SeriesItem?, showSearch: Boolean, kidsMode: Boolean, focusedIndex: Int, totalCount: Int,
            searchQuery: String?, errorMessage: String?, seasons: List<CategoryItem>?, isSearching: Boolean,
            showDetails: Boolean, isLoadingDetails: Boolean, details: Any?, favorites: List<Any?>?,
            showFavorites: Boolean, sortOrder: String?, lastWatchedId: Int?, isLoadingMore: Boolean,
            trailerUrl: String?, backdropUrl: String?, showEpisodes: Boolean, selectedSeasonId: String?,
            episodes: List<Any?>?, playerError: String?, isPlaying: Boolean, showExitDialog: Boolean,
            focusedSeriesId: Int?, mask: Int,
        ): SeriesUiState = StateCopy.copy(
            state, intArrayOf(mask), panelName, logoUrl, isLoading, categories, selectedCategoryId, series,
            selectedSeries, showSearch, kidsMode, focusedIndex, totalCount, searchQuery, errorMessage, seasons,
            isSearching, showDetails, isLoadingDetails, details, favorites, showFavorites, sortOrder, lastWatchedId,
            isLoadingMore, trailerUrl, backdropUrl, showEpisodes, selectedSeasonId, episodes, playerError,
            isPlaying, showExitDialog, focusedSeriesId,
        )
    }
}

/** The two loaders of the series screen: kind 2 the branding, kind 3 the catalog. */
class SeriesLoadLambda(
    private val viewModel: SeriesViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every Exception from either mode lands in the catch below, cancellation included, and
        // the coroutine then returns normally.
        try {
            // Only kind 2 takes the branding path; every other kind loads the catalog, though only
            // kind 3 reports a failure.
            if (kind == 2) {
                val config = viewModel.brandingRepository.load()
                val kids = viewModel.settingsStore.current().kidsModeEnabled
                // In kids mode the kids logo is used when present; with kids mode on and
                // kidsLogo() null, logo() is used instead.
                val logo = if (kids) config.kidsLogo() ?: config.logo() else config.logo()
                viewModel.cell.value = viewModel.uiState.value.copy(panelName = config.name(), logoUrl = logo)
                // The return stops the branding mode from going on into the catalog load below.
                return
            }
            // first() takes the DataStore's current stored value and stops collecting, so this run
            // does not see later catalog changes.
            val catalog = viewModel.seriesStore.dataStore.data.first()
            // The full list is kept on the view model and also shown as series; for example, 120
            // stored series give totalCount 120.
            viewModel.allSeries = catalog.seriesList.map {
                SeriesItem(it.seriesId, it.name, it.cover, it.categoryId, it.rating)
            }
            // isLoading is cleared here on success and in the catch on failure, so the screen
            // leaves its loading state either way.
            viewModel.cell.value = viewModel.uiState.value.copy(
                categories = catalog.categoriesList.map { CategoryItem(it.categoryId, it.categoryName) },
                series = viewModel.allSeries,
                totalCount = viewModel.allSeries.size,
                isLoading = false,
            )
        } catch (e: Exception) {
            if (kind == 3) {
                // A failed branding load changes nothing; here errorMessage takes the exception's
                // message, which may be null.
                viewModel.cell.value = viewModel.uiState.value.copy(isLoading = false, errorMessage = e.message)
            }
        }
    }
}
