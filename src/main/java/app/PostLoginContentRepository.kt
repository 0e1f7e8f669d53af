package app

import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries

/** A catalog item whose details are preloaded after the login. */
class PreviewItem(val content: ContentItem) {
    @Volatile
    private var details: Any? = null

    @Volatile
    var failed = false
        private set

    fun details(): Any? = details ?: content.details()

    fun markFailed() {
        failed = true
    }

    internal fun setDetails(value: Any?) {
        details = value
    }
}

/**
 * Items of the stored catalog for the home screen's first rows: movies, else series, else live
 * channels. Their details come from TmdbRepository.
 */
class PostLoginContentRepository(
    private val catalogStore: CatalogStore,
    private val tmdbRepository: TmdbRepository,
) {
    // Items stay the same objects while their catalog list does, so loaded details are kept.
    private val items = HashMap<String, Pair<List<*>, List<PreviewItem>>>()

    fun preferredItems(): List<PreviewItem>? = itemsOf("movies", catalogStore.cachedMovies()) { it.toContentItem() }

    fun alternateItems(): List<PreviewItem>? = itemsOf("series", catalogStore.cachedSeries()) { it.toContentItem() }

    fun lastResortItems(): List<PreviewItem>? =
        itemsOf("live", catalogStore.cachedLiveChannels()) { it.toContentItem() }

    private fun <T> itemsOf(kind: String, source: List<T>?, convert: (T) -> ContentItem): List<PreviewItem>? {
        if (source == null) return null
        synchronized(items) {
            val cached = items[kind]
            if (cached != null && cached.first === source) return cached.second
            return source.map { PreviewItem(convert(it)) }.also { items[kind] = source to it }
        }
    }

    /** Loads the details of the first item, the one the home screen shows first. */
    suspend fun prepare() {
        val first = preferredItems()?.firstOrNull() ?: alternateItems()?.firstOrNull() ?: lastResortItems()?.firstOrNull()
        if (first != null) preload(first)
    }

    suspend fun preload(item: PreviewItem) {
        item.setDetails(tmdbRepository.loadDetails(item.content))
    }
}

private fun XtreamCatalogMovie.toContentItem() = ContentItem(streamId.toString(), "movie", name, icon, categoryId)

private fun XtreamCatalogSeries.toContentItem() = ContentItem(seriesId.toString(), "series", name, cover, categoryId)

private fun XtreamCatalogChannel.toContentItem() = ContentItem(streamId.toString(), "live", name, icon, categoryId)
