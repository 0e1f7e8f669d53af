package com.torbevio.cbplayer.feature.episodes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.CategoryItem
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Picks the season whose episodes the episode list shows. */
class EpisodeSelectionViewModel : ViewModel() {
    private val selected = MutableStateFlow<CategoryItem?>(null)

    val selectedSeason: StateFlow<CategoryItem?> get() = selected

    fun selectItem(item: CategoryItem) {
        selected.value = item
    }

    /** A season the screen focused; selected in the view model's scope (stage 5). */
    fun onItemFocused(item: CategoryItem) {
        viewModelScope.launch { runLambda(ViewModelSuspendLambda(this@EpisodeSelectionViewModel, item, null, 5)) }
    }
}
