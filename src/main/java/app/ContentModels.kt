package app

/** A category of the live, movie or series catalog. */
data class CategoryItem(private val id: String, private val name: String) {
    fun categoryId(): String = id

    fun categoryName(): String = name
}

/**
 * A movie, series or channel shown by the screens. type is "movie", "series" or "live"; details
 * holds the MovieDetails / SeriesDetails already known for it, if any.
 */
data class ContentItem(
    private val id: String,
    private val type: String,
    val title: String,
    val imageUrl: String? = null,
    val categoryId: String? = null,
    private val details: Any? = null,
) {
    fun contentId(): String = id

    fun type(): String = type

    fun details(): Any? = details
}
