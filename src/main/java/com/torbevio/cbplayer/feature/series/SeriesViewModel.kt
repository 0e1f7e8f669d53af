/*
 * The series view model holds a SeriesUiState flow and allSeries, the full list that the catalog
 * stage assigns. selectCategory runs the filter lambda on Dispatchers.Default. It then writes the
 * resulting list, its count and the category back from viewModelScope. The companion exposes the
 * flow and the list to the stage code.
 */
package com.torbevio.cbplayer.feature.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.BrandingRepository
import app.PlayerSettingsStore
import app.SeriesItem
import app.SeriesStore
import app.SeriesUiState
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The series screen: on start it loads branding and catalog together (ViewModelSuspendLambda
 * stage 21); a category filter runs stage 20.
 */
class SeriesViewModel(
    internal val brandingRepository: BrandingRepository,
    internal val settingsStore: PlayerSettingsStore,
    internal val seriesStore: SeriesStore,
) : ViewModel() {
    internal val cell = MutableStateFlow(SeriesUiState())

    @Volatile
    internal var allSeries: List<SeriesItem> = emptyList()

    val uiState: StateFlow<SeriesUiState> get() = cell

    init {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@SeriesViewModel, null, 21)) }
    }

    fun selectCategory(categoryId: String) {
        viewModelScope.launch {
            @Suppress("UNCHECKED_CAST")
            val series = withContext(Dispatchers.Default) {
                // The result is cast to List<SeriesItem>. A result that is not a List throws
                // ClassCastException after withContext returns.
                runLambda(ViewModelSuspendLambda(this@SeriesViewModel, categoryId, null, 20))
            } as List<SeriesItem>
            // The category is recorded only after filtering ends. totalCount is the filtered size,
            // so 15 matching series give 15.
            cell.value = uiState.value.copy(selectedCategoryId = categoryId, series = series, totalCount = series.size)
        }
    }

    companion object {
        @JvmStatic
        fun getAllSeries(viewModel: SeriesViewModel): List<SeriesItem> = viewModel.allSeries

        @JvmStatic
        fun getUiStateFlow(viewModel: SeriesViewModel): MutableStateFlow<SeriesUiState> = viewModel.cell
    }
}
