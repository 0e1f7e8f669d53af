package app

import android.content.Context
import java.net.NetworkInterface
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The device's MAC, the identity the panel provisions accounts under. The real (hardware) MAC is
 * read from the network interfaces; where the system hides it, a MAC generated once and kept
 * under "persisted_mac" stands in.
 */
class MacAddressUtil(context: Context, private val hardwareMac: (() -> String?)? = null) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The real MAC, read once (by hardwareMac when given); null when none is usable. */
    private val realMac: String? by lazy { hardwareMac?.invoke() ?: readRealMac() }

    /** True when the device's real MAC can be read, and so is its identity. */
    fun isRealMacEnabled(): Boolean = realMac != null

    /** The device's MAC: the real one, else the persisted (generated on first use) one. */
    fun getMac(): String = realMac ?: generateMac()

    /** The MAC saved under key, or null. */
    fun getStoredMac(key: String): String? = prefs.getString(key, null)?.takeUnless { it.isBlank() }

    /** The persisted MAC; the first call makes a random, locally administered one and saves it. */
    @Synchronized
    fun generateMac(): String {
        getStoredMac(KEY_PERSISTED)?.let { return it }
        val bytes = ByteArray(6).also { SecureRandom().nextBytes(it) }
        // Unicast, locally administered.
        bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
        val mac = format(bytes)
        prefs.edit().putString(KEY_PERSISTED, mac).commit()
        return mac
    }

    /** Wired interfaces first, then Wi-Fi, then any other with a real hardware address. */
    private fun readRealMac(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .sortedBy { if (it.name.startsWith("eth")) 0 else if (it.name.startsWith("wlan")) 1 else 2 }
            .firstNotNullOfOrNull { iface -> iface.hardwareAddress?.takeIf(::isUsable)?.let(::format) }
    } catch (e: Exception) {
        null
    }

    /** Six bytes, not all zero and not the 02:00:00:00:00:00 Android gives in place of the real one. */
    private fun isUsable(address: ByteArray): Boolean =
        address.size == 6 && address.any { it.toInt() != 0 } && format(address) != HIDDEN_MAC

    private fun format(address: ByteArray): String = address.joinToString(":") { "%02X".format(it) }

    companion object {
        const val KEY_PERSISTED = "persisted_mac"
        private const val PREFS = "cbplayer_mac"
        private const val HIDDEN_MAC = "02:00:00:00:00:00"
    }
}

/**
 * Moves the panel's provisioning from the persisted (legacy) MAC to the device's current MAC
 * through the reconcile request (SuspendTask kind 25), once for each pair.
 */
class MacMigrationService(context: Context, private val macAddressUtil: MacAddressUtil) {
    /** Runs the migration in the background, outliving the splash. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    suspend fun migrate() {
        val canonical = macAddressUtil.getMac()
        val legacy = macAddressUtil.getStoredMac(MacAddressUtil.KEY_PERSISTED) ?: return
        if (legacy.equals(canonical, ignoreCase = true)) return
        val pair = "$legacy>$canonical"
        if (prefs.getString(KEY_RECONCILED, null) == pair) return
        try {
            val raw = SuspendTask(legacy, canonical, 25).invoke(null) as String
            // A failed reconcile is tried again on the next start.
            if (!raw.contains("\"error\"")) prefs.edit().putString(KEY_RECONCILED, pair).apply()
        } catch (e: Exception) {
            e.message
        }
    }

    private companion object {
        const val PREFS = "cbplayer_mac_migration"
        const val KEY_RECONCILED = "reconciled"
    }
}
