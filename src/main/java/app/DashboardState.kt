/*
 * Holds the home screen's state as one immutable value of 38 fields. Every field has a default, so
 * DashboardState() is a screen with nothing loaded, no flags set, focus at index 0 and no unread
 * notifications. copyWith lets callers that pass every field plus bit masks build a changed copy.
 * It forwards the state, the values in declaration order and the two masks to StateCopy.copy.
 */
package app

import com.torbevio.cbplayer.core.favorites.OldAccountInfo

/** The home screen's state; fields in the order copyWith takes them. */
data class DashboardState(
    val userName: String? = null,
    val serverName: String? = null,
    val logoUrl: String? = null,
    val panelName: String? = null,
    val isLoading: Boolean = false,
    val kidsMode: Boolean = false,
    val showExitDialog: Boolean = false,
    val expiryText: String? = null,
    val activeConnections: String? = null,
    val liveCategories: List<CategoryItem>? = null,
    val movieCategories: List<CategoryItem>? = null,
    val seriesCategories: List<CategoryItem>? = null,
    val featured: List<ContentItem>? = null,
    val selectedItem: ContentItem? = null,
    val selectedDetails: Any? = null,
    val recentMovies: List<ContentItem>? = null,
    val recentSeries: List<ContentItem>? = null,
    val isLoadingDetails: Boolean = false,
    val notifications: List<Any?>? = null,
    val errorMessage: String? = null,
    val accountId: String? = null,
    val lastUpdatedAt: Long? = null,
    val focusedIndex: Int = 0,
    val liveFavorites: List<Any?>? = null,
    val movieFavorites: List<Any?>? = null,
    val seriesFavorites: List<Any?>? = null,
    val serverUrl: String? = null,
    val appVersion: String? = null,
    val unreadNotifications: Int = 0,
    val message: String? = null,
    val selectedSection: String? = null,
    val searchQuery: String? = null,
    val showAccountSwitcher: Boolean = false,
    val oldAccount: OldAccountInfo? = null,
    val migrationChecked: Boolean = false,
    val showMigrationDialog: Boolean = false,
    val migrationInProgress: Boolean = false,
    val migrationError: String? = null,
) {
    // The masks go to StateCopy.copy as one array, mask0 first, so fields 0 to 31 (userName to
    // searchQuery) use mask0 and fields 32 to 37 (showAccountSwitcher to migrationError) use bits
    // 0 to 5 of mask1. Under the rule below, changing only isLoading (field 4) takes mask0 with
    // every bit but bit 4 set, which is -17, and mask1 = 63.
    companion object {
        /** copy$default: bit i of mask0 / mask1 set keeps field i (i and i + 32). */
        @JvmStatic
        fun copyWith(
            state: DashboardState, userName: String?, serverName: String?, logoUrl: String?, panelName: String?,
            isLoading: Boolean, kidsMode: Boolean, showExitDialog: Boolean, expiryText: String?,
            activeConnections: String?, liveCategories: List<CategoryItem>?, movieCategories: List<CategoryItem>?,
            seriesCategories: List<CategoryItem>?, featured: List<ContentItem>?, selectedItem: ContentItem?,
            selectedDetails: Any?, recentMovies: List<ContentItem>?, recentSeries: List<ContentItem>?,
            isLoadingDetails: Boolean, notifications: List<Any?>?, errorMessage: String?, accountId: String?,
            lastUpdatedAt: Long?, focusedIndex: Int, liveFavorites: List<Any?>?, movieFavorites: List<Any?>?,
            seriesFavorites: List<Any?>?, serverUrl: String?, appVersion: String?, unreadNotifications: Int,
            message: String?, selectedSection: String?, searchQuery: String?, showAccountSwitcher: Boolean,
            oldAccount: OldAccountInfo?, migrationChecked: Boolean, showMigrationDialog: Boolean,
            migrationInProgress: Boolean, migrationError: String?, mask0: Int, mask1: Int,
        ): DashboardState = StateCopy.copy(
            state, intArrayOf(mask0, mask1), userName, serverName, logoUrl, panelName, isLoading, kidsMode,
            showExitDialog, expiryText, activeConnections, liveCategories, movieCategories, seriesCategories,
            featured, selectedItem, selectedDetails, recentMovies, recentSeries, isLoadingDetails, notifications,
            errorMessage, accountId, lastUpdatedAt, focusedIndex, liveFavorites, movieFavorites, seriesFavorites,
            serverUrl, appVersion, unreadNotifications, message, selectedSection, searchQuery,
            showAccountSwitcher, oldAccount, migrationChecked, showMigrationDialog, migrationInProgress,
            migrationError,
        )
    }
}
