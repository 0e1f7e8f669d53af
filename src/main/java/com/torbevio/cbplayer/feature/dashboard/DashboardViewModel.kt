package com.torbevio.cbplayer.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountsStore
import app.CategoryItem
import app.ContentItem
import app.DashboardState
import app.LiveStore
import app.MutableStateHolder
import app.PlayerSettingsStore
import app.SeriesStore
import app.StateCopy
import app.SuspendTask
import app.TaskCoroutine
import app.TmdbRepository
import app.VodStore
import app.jq2
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import com.torbevio.cbplayer.core.favorites.OldAccountInfo
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The home screen. On start it seeds the kids categories once (TaskCoroutine stage 3); it loads
 * the details of a focused item (SuspendTask kind 14) and records a refused favourites migration
 * (kind 13).
 */
class DashboardViewModel(
    val playerSettingsStore: PlayerSettingsStore,
    val tmdbRepository: TmdbRepository,
    val accountsStore: AccountsStore,
    val favoritesRepository: FavoritesRepository,
    val liveStore: LiveStore,
    val vodStore: VodStore,
    val seriesStore: SeriesStore,
) : ViewModel() {
    @JvmField
    val _uiState: MutableStateHolder = jq2(DashboardState())

    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<DashboardState> get() = _uiState as StateFlow<DashboardState>

    init {
        viewModelScope.launch {
            if (!playerSettingsStore.read().kidsCategoriesSeeded) {
                TaskCoroutine(3, this@DashboardViewModel).invoke(this)
            }
        }
    }

    /** True when a category name looks meant for children. */
    fun matchesKidsKeyword(name: String): Boolean = KIDS_KEYWORDS.any { name.contains(it, ignoreCase = true) }

    fun loadDetails(item: ContentItem) {
        _uiState.value = uiState.value.copy(selectedItem = item, isLoadingDetails = true)
        viewModelScope.launch {
            val details = try {
                SuspendTask(this@DashboardViewModel, item, 14).invoke(this)
            } catch (e: Exception) {
                null
            }
            _uiState.value = uiState.value.copy(selectedDetails = details, isLoadingDetails = false)
        }
    }

    /** The user declined to bring the old account's favourites over. */
    fun refuseMigration() {
        viewModelScope.launch { SuspendTask(this@DashboardViewModel, 13).invoke(this) }
    }

    internal suspend fun liveCategories(): List<CategoryItem> =
        liveStore.dataStore.data.first().categoriesList.map { CategoryItem(it.categoryId, it.categoryName) }

    internal suspend fun vodCategories(): List<CategoryItem> =
        vodStore.dataStore.data.first().categoriesList.map { CategoryItem(it.categoryId, it.categoryName) }

    internal suspend fun seriesCategories(): List<CategoryItem> =
        seriesStore.dataStore.data.first().categoriesList.map { CategoryItem(it.categoryId, it.categoryName) }

    private companion object {
        val KIDS_KEYWORDS = listOf("kids", "infantil", "criança", "crianca", "desenho", "cartoon", "animação", "animacao", "disney")
    }
}
