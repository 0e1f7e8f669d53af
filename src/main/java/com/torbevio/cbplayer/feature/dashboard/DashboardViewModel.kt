package com.torbevio.cbplayer.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AccountKeys
import app.AccountsStore
import app.CategoryItem
import app.ContentItem
import app.DashboardState
import app.LiveStore
import app.MacAddressUtil
import app.PlayerSettingsStore
import app.SeriesStore
import app.StateCopy
import app.SuspendTask
import app.TaskCoroutine
import app.TmdbRepository
import app.VodStore
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import com.torbevio.cbplayer.core.favorites.OldAccountInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The home screen. On start it seeds the kids categories once (TaskCoroutine stage 3); it loads
 * the details of a focused item (SuspendTask kind 14). For an active account it offers the
 * favourites of the same user's backup on another device, and records a refused migration (kind 13).
 */
class DashboardViewModel(
    val playerSettingsStore: PlayerSettingsStore,
    val tmdbRepository: TmdbRepository,
    val accountsStore: AccountsStore,
    val favoritesRepository: FavoritesRepository,
    val liveStore: LiveStore,
    val vodStore: VodStore,
    val seriesStore: SeriesStore,
    private val favoritesBackupService: FavoritesBackupService,
    private val macAddressUtil: MacAddressUtil,
) : ViewModel() {
    @JvmField
    val _uiState = MutableStateFlow(DashboardState())

    val uiState: StateFlow<DashboardState> get() = _uiState

    init {
        viewModelScope.launch {
            if (!playerSettingsStore.read().kidsCategoriesSeeded) {
                TaskCoroutine(3, this@DashboardViewModel).invoke(this)
            }
        }
        viewModelScope.launch { offerMigration() }
    }

    /** Shows the migration dialog for the backup that the restore would fall back to, if any. */
    private suspend fun offerMigration() {
        val account = accountsStore.getActiveAccount() ?: return
        val userKey = AccountKeys.userKeyFor(account) ?: return
        val old = try {
            // The same MACs as the splash's restore: the device's, and the persisted one preferred.
            favoritesBackupService.findOtherBackup(account, userKey, macAddressUtil.getMac(), macAddressUtil.generateMac())
        } catch (e: Exception) {
            null
        } ?: return
        _uiState.value = uiState.value.copy(oldAccount = old, showMigrationDialog = true)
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
