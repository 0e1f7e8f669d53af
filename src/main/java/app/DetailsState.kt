package app

/** The details screen's state: the item shown, its details and whether it is a favourite. */
data class DetailsState(
    val content: ContentItem? = null,
    val movieInfo: MovieDetails? = null,
    val seriesInfo: SeriesDetails? = null,
    val selectedCategory: CategoryItem? = null,
    val isFavorite: Boolean = false,
) {
    companion object {
        /**
         * copy$default of the caller (SuspendTask kind 10): a clear bit of mask takes the value
         * given for that field. The mask numbers the fields as the full details state did, 21 of
         * them with two the caller never passes, so isFavorite (value 13) is bit 15. The other
         * positions (unusedN) are never cleared and have no field here.
         */
        @JvmStatic
        fun copyWith(
            state: DetailsState, unused0: Boolean, unused1: Any?, unused2: Any?, unused3: Any?, unused4: Boolean,
            unused5: Any?, unused6: Any?, unused7: Boolean, unused8: Boolean, unused9: Boolean, unused10: Boolean,
            unused11: Any?, unused12: Any?, isFavorite: Boolean, unused14: Any?, unused15: Any?, unused16: Any?,
            unused17: Boolean, unused18: Any?, mask: Int,
        ): DetailsState = state.copy(isFavorite = if ((mask ushr 15) and 1 != 0) state.isFavorite else isFavorite)
    }
}
