/*
 * Tests how the subscription store filters panel notifications by the stored or given expiry and
 * trial flag, and hides dismissed ones. The stub and its four notifications are set up in init,
 * before any test runs, together with the panel URL property. One shows to all and can be
 * dismissed, one cannot be dismissed, one is for trial accounts only, and one appears only within
 * three days of expiry.
 */
package app

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val panel = PanelServer().start()
    /**
     * Read once at construction, unlike the getter used in the other test classes.
     */
    private val g = AppGraph.current
    private val store = g.subscriptionStore

    init {
        System.setProperty("cbplayer.panel.url", panel.url())
        panel.addNotification("""{"id":"all","dismissible":true}""")
        panel.addNotification("""{"id":"fixed","dismissible":false}""")
        panel.addNotification("""{"id":"trial","audience":"trial"}""")
        panel.addNotification("""{"id":"soon","days_before_expiry":3}""")
    }

    @After
    fun tearDown() = panel.stop()

    /**
     * The ids of the notifications currently shown, in order.
     */
    private fun shown() = store.notificationsState.value.map { it.id }

    @Test
    fun refreshUsesStoredExpiryAndTrialFlagAndHidesDismissedOnes() = runBlocking {
        // Expiry one day ahead (86,400 s), inside the three-day window, so "soon" shows.
        store.saveExpiry(System.currentTimeMillis() / 1000 + 86_400)
        store.saveTrialFlag("1")
        // Both "all" and "fixed" are dismissed, but only "all" is dismissible, so "fixed" stays.
        g.application.dataStore.edit { it[SubscriptionStore.dismissedIdsKey] = setOf("all", "fixed") }
        g.notificationRepository.refresh()
        // A dismissed id hides only a dismissible notification.
        assertEquals(listOf("fixed", "trial", "soon"), shown())
    }

    @Test
    fun expiryAndTrialArgumentsWinAndFailuresKeepTheList() = runBlocking {
        // Nothing stored (the delegate's DataStore outlives a test): no expiry, a paid account.
        g.application.dataStore.edit { it.clear() }
        // Expiry 0 and an empty trial flag show neither the trial nor the expiry notification.
        store.fetchNotifications(0, "AA", "")
        assertEquals(listOf("all", "fixed"), shown())
        // Expiry now with trial "1" shows all four.
        store.fetchNotifications(System.currentTimeMillis() / 1000, "AA", "1")
        assertEquals(listOf("all", "fixed", "trial", "soon"), shown())
        store.saveExpiry(5)
        // Saving 0 does not overwrite the stored 5.
        store.saveExpiry(0)
        assertEquals(5L, store.readStoredExpiry())

        // Neither this call nor the one after the stub stops changes the four notifications shown.
        store.fetchNotifications(0, "", "")
        panel.stop()
        store.fetchNotifications(0, "AA", "")
        assertEquals(4, shown().size)
    }
}
