package app

import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import kotlinx.coroutines.CoroutineScope

/** Reads the stored live categories for the kids seeding (TaskCoroutine stage 3). */
class LiveCategoriesTask(
    private val model: DashboardViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> List<CategoryItem> {
    override suspend fun invoke(scope: CoroutineScope): List<CategoryItem> = model.liveCategories()
}

/** Reads the stored movie categories. */
class VodCategoriesTask(
    private val model: DashboardViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> List<CategoryItem> {
    override suspend fun invoke(scope: CoroutineScope): List<CategoryItem> = model.vodCategories()
}

/** Reads the stored series categories. */
class SeriesCategoriesTask(
    private val model: DashboardViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> List<CategoryItem> {
    override suspend fun invoke(scope: CoroutineScope): List<CategoryItem> = model.seriesCategories()
}
