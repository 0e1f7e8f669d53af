/*
 * Checks the licence path with a checker that never unblocks. checkLicense falls back to the
 * stored panel snapshot, applying its colours to ThemeState and its session token to
 * SessionStore.userAgent. The branding repository turns an inactive panel licence status into a
 * block message. The identity checks replace the block reason with the default message when the
 * package, label or signing key does not match the app.
 */
package app

import androidx.compose.ui.graphics.Color
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence stand-in always refuses, so these run behind the block (the cached-panel TTL path needs a passed licence). */
@RunWith(RobolectricTestRunner::class)
class LicenseCheckerTest {
    private val g get() = AppGraph.current
    /**
     * Null when there is no block state.
     */
    private fun reason() = g.licenseChecker.blockStateFlow.value?.reason

    @Test
    fun blockedLicenceFallsBackToTheStoredPanelWithItsColoursAndToken() = runBlocking {
        val checker = g.licenseChecker
        // Even with nothing stored, checkLicense returns a config carrying a default label.
        assertEquals("Bem-vindo ao CB Player", checker.checkLicense()!!.appLabel)
        // The package name matches the app's own, so the stored copy is not refused as belonging
        // to another app.
        val json = """{"name":"Mania","packageName":"${g.application.packageName}","sessionToken":"tok",
            "panelColors":{"primary":"#FF0000","header":"#00FF00","accent":"verde"}}"""
        g.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() }
        // ThemeState is global across tests, so the accent is cleared to show that the unreadable
        // colour leaves it unset.
        ThemeState.accent.value = null
        assertEquals("Mania", checker.checkLicense()!!.name())
        assertEquals(Color.Red, ThemeState.primary.value)
        assertEquals(Color.Green, ThemeState.headerText.value)
        // A colour that can't be read is skipped.
        assertNull(ThemeState.accent.value)
        assertEquals("tok", SessionStore.userAgent)
        // Reading the stored panel does not lift the block; the default reason stays.
        assertEquals(checker.getDefaultBlockMessage(), reason())
    }

    @Test
    fun inactivePanelLicenceBlocksWithItsOwnMessage() {
        val repo = g.brandingRepository
        for ((status, text) in listOf("expired" to "expirada", "blocked" to "bloqueada", "suspended" to "inválida")) {
            // Each status gets its own word in the message, and the panel's text follows after a
            // period.
            repo.checkLicense(BrandingConfig(panelLicense = PanelLicense(status, "ligue")))
            assertEquals(BrandingError("Licença do painel $text. ligue"), repo.errorState.value)
        }
        // An active licence leaves the state as it is.
        repo.checkLicense(BrandingConfig(panelLicense = PanelLicense("active", "ok")))
        // The active licence left the reason from the last loop pass in place.
        assertEquals("Licença do painel inválida. ligue", reason())
    }

    @Test
    fun identityChecksBlockAnotherPackageLabelOrSignature() {
        val repo = g.brandingRepository
        val app = g.application
        // The message built from the "expired" status and "x", so finding it unchanged shows the
        // identity check did not block.
        val marker = "Licença do painel expirada. x"
        /** The block reason after the identity check, starting from a marker reason. */
        fun check(config: BrandingConfig): String? {
            // Resets the reason to the marker before each identity check.
            repo.checkLicense(BrandingConfig(panelLicense = PanelLicense("expired", "x")))
            repo.checkIntegrity(config)
            return reason()
        }
        // The label the app really has, so the matching config below passes.
        val label = app.packageManager.getApplicationLabel(app.applicationInfo).toString()
        // A matching package and label keep the marker.
        assertEquals(marker, check(BrandingConfig(packageName = app.packageName, appLabel = label)))
        val blocked = g.licenseChecker.getDefaultBlockMessage()
        // Each mismatch on its own replaces the marker with the default block message.
        assertEquals(blocked, check(BrandingConfig(packageName = "outro.app")))
        assertEquals(blocked, check(BrandingConfig(appLabel = "Outro")))
        assertEquals(blocked, check(BrandingConfig(signingKey = "AB:CD")))
    }
}
