package app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.WeakHashMap

private val subscriptionStores = WeakHashMap<Context, DataStore<Preferences>>()

/**
 * The preferences SubscriptionStore keeps: stored expiry, trial flag, dismissed notifications.
 * Each application has its own store, so none outlives the application that wrote it.
 */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(subscriptionStores) {
        subscriptionStores.getOrPut(applicationContext) {
            val file = applicationContext.preferencesDataStoreFile("subscription")
            PreferenceDataStoreFactory.create { file }
        }
    }

/** A panel notification; a dismissible one stays hidden once its id is dismissed. */
data class NotificationItem(
    val id: String,
    val title: String? = null,
    val displayName: String? = null,
    val dismissible: Boolean = false,
)

/** Answer of the notifications request: {"success", "count", "notifications": [...]}. */
data class NotificationsResponse(
    val success: Boolean = false,
    val count: Int = 0,
    val notifications: List<NotificationItem> = emptyList(),
)

/** Refreshes the device's notifications through SubscriptionStore. */
class NotificationRepository(
    private val subscriptionStore: SubscriptionStore,
    private val macAddressUtil: MacAddressUtil,
) {
    /** Expiry and trial flag fall back to the stored ones. */
    suspend fun refresh() {
        subscriptionStore.fetchNotifications(0L, macAddressUtil.getMac(), "")
    }
}
