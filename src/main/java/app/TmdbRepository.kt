package app

import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries
import kotlinx.coroutines.flow.first

/** Details of a movie of the catalog. */
data class MovieDetails(
    private val id: String,
    val title: String,
    val posterUrl: String,
    val rating: String,
    val categoryId: String,
    val containerExtension: String,
) {
    fun id(): String = id
}

/** Details of a series of the catalog. */
data class SeriesDetails(
    private val id: String,
    val title: String,
    val coverUrl: String,
    val rating: String,
    val categoryId: String,
) {
    fun id(): String = id
}

/**
 * Metadata of the catalog's movies and series. It makes no request of its own: the details come
 * from the stored Xtream catalog, complete once its items have been synced.
 */
class TmdbRepository(
    private val metaStore: MetaStore,
    private val vodStore: VodStore,
    private val seriesStore: SeriesStore,
) {
    /** Whether a full sync of the catalog's items completed since the catalog was last invalidated. */
    suspend fun isMetadataComplete(): Boolean = metaStore.metaFlow.first().lastFullSyncAtMs != 0L

    /** MovieDetails or SeriesDetails of a catalog item; null for live channels and unknown items. */
    suspend fun loadDetails(item: ContentItem): Any? {
        item.details()?.let { return it }
        val id = item.contentId().toIntOrNull() ?: return null
        return when (item.type()) {
            "movie" -> vodStore.dataStore.data.first().moviesList.firstOrNull { it.streamId == id }?.toDetails()
            "series" -> seriesStore.dataStore.data.first().seriesList.firstOrNull { it.seriesId == id }?.toDetails()
            else -> null
        }
    }

    private fun XtreamCatalogMovie.toDetails() =
        MovieDetails(streamId.toString(), name, icon, rating, categoryId, containerExtension)

    private fun XtreamCatalogSeries.toDetails() = SeriesDetails(seriesId.toString(), name, cover, rating, categoryId)
}

internal fun AppGraph.createTmdbRepository() = TmdbRepository(metaStore, vodStore, seriesStore)
