/*
 * Keeps subscription details in the context's preferences DataStore and loads notifications
 * through a native request, publishing them on notificationsState. fetchNotifications falls back
 * to the stored expiry and trial flag when its arguments are unset, so values saved through
 * saveExpiry and saveTrialFlag feed later fetches. Only a successful parse replaces the published
 * list, after removing dismissible items whose id was dismissed.
 */
package app

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.google.gson.Gson

import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class SubscriptionStore(private val context: Context) {
    private val gson = Gson()
    private val _notificationsState = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notificationsState: StateFlow<List<NotificationItem>> = _notificationsState.asStateFlow()

    suspend fun fetchNotifications(expiry: Long, token: String, trialFlag: String) {
        // A blank token returns before any storage or network access, leaving the published list
        // untouched.
        if (token.isBlank()) return
        // A zero or negative expiry means not supplied: expiry 0 with a stored 1700 uses 1700, and
        // with nothing stored yields 0.
        val storedExpiry = if (expiry > 0) {
            expiry
        } else {
            readStoredExpiry()
        }
        // An empty trialFlag falls back to the stored value, which defaults to "0" when none was
        // saved.
        val trial = trialFlag.ifEmpty { readTrialFlag() }
        if (storedExpiry > 0) {
            System.currentTimeMillis()
            Date(1000L * storedExpiry).toString()
        }

        try {
            // The native request runs on the IO dispatcher so the calling thread is not blocked.
            val response = withContext(Dispatchers.IO) {
                requestNotifications(token, storedExpiry, trial)
            }
            val normalized = response.trim()
            // Responses that are not a JSON object, or that contain an "error" key anywhere in the
            // text, end the fetch without changing the published list.
            if (!normalized.startsWith("{")) {
                response.take(200)
                return
            }
            if (normalized.contains("\"error\"")) {
                normalized.take(200)
                return
            }
            val parsed = gson.fromJson(normalized, NotificationsResponse::class.java)
            // A parsed response with success false also keeps the previous list.
            if (!parsed.success) return

            val snapshot = parsed.notifications
            snapshot.size
            snapshot.map { "${it.id}(${it.displayName ?: it.title})" }.toString()

            val dismissed = readDismissedIds()
            // Dismissible notifications the user already dismissed are hidden.
            val filtered = parsed.notifications.filter { candidate ->
                !(candidate.dismissible && candidate.id in dismissed)
            }
            if (filtered.isEmpty()) {
                dismissed.size
                parsed.notifications.size
            } else {
                filtered.size
                filtered.map { "${it.id}(${it.displayName ?: it.title})" }.toString()
            }
            _notificationsState.value = filtered
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message
        }
    }

    suspend fun readStoredExpiry(): Long = context.dataStore.data.first()[expiryKey] ?: 0L

    suspend fun storeExpiry(expiry: Long) {
        // Non-positive expiries are ignored, so an earlier stored value is kept.
        if (expiry > 0) {
            context.dataStore.edit { preferences ->
                preferences[expiryKey] = expiry
            }
        }
    }

    suspend fun saveTrialFlag(trialFlag: String) {
        context.dataStore.edit { preferences ->
            preferences[trialKey] = trialFlag
        }
    }

    suspend fun readTrialFlag(): String = context.dataStore.data.first()[trialKey] ?: "0"

    suspend fun readDismissedIds(): Set<String> = context.dataStore.data.first()[dismissedIdsKey] ?: emptySet()

    /** The panel's notifications for this device, as raw JSON. */
    private fun requestNotifications(mac: String, expiry: Long, trialFlag: String): String =
        SecureNativeApi.performNotificationsRequest(mac, expiry, trialFlag)

    /** The subscription expiry (seconds) of the last login. */
    suspend fun saveExpiry(expiry: Long) = storeExpiry(expiry)

    suspend fun saveActiveConnections(activeConnections: String) {
        context.dataStore.edit { preferences ->
            preferences[activeConnectionsKey] = activeConnections
        }
    }

    /**
     * Keys into the shared dataStore; renaming a string here leaves values saved under the old
     * name unread.
     */
    companion object {
        val expiryKey = longPreferencesKey("stored_subscription_expiry_ts")
        val trialKey = stringPreferencesKey("stored_is_trial")
        val dismissedIdsKey = stringSetPreferencesKey("dismissed_notification_ids")
        val activeConnectionsKey = stringPreferencesKey("stored_active_connections")
    }
}
