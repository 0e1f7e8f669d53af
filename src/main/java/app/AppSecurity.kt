package app

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Debug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Result of a device security check. */
class SecurityCheckResult(private val debuggerDetected: Boolean) {
    fun isDebuggerDetected(): Boolean = debuggerDetected
}

/** Checks the running process for an attached or awaited debugger. */
class SecurityChecker {
    fun checkSecurity(): SecurityCheckResult =
        SecurityCheckResult(Debug.isDebuggerConnected() || Debug.waitingForDebugger())
}

/** What the device offers: TV form factor, low RAM, memory class (MB) and CPU cores. */
data class DeviceCapabilities(
    val isTelevision: Boolean,
    val isLowRamDevice: Boolean,
    val memoryClassMb: Int,
    val cpuCores: Int,
)

/** Detects the device's capabilities from the system services. */
class DeviceCapabilityDetector(private val context: Context) {
    fun detect(): DeviceCapabilities {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val television = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return DeviceCapabilities(
            television,
            activityManager?.isLowRamDevice ?: false,
            activityManager?.memoryClass ?: 0,
            Runtime.getRuntime().availableProcessors(),
        )
    }
}

/** State of the device's VPN. */
sealed interface VpnState

object VpnDisconnectedState : VpnState

/** Connected with the WireGuard configuration the panel granted (its JSON). */
data class VpnConnectedState(val config: String) : VpnState

/**
 * The device's VPN, controlled by the panel: connect asks the panel for the device's VPN
 * (SecureNativeApi.performVpnRequestByDevice) and follows its answer; disconnect releases it
 * (performVpnReleaseByDevice). The device id is the device's MAC. No WireGuard tunnel backend is in
 * this tree: the manager keeps the state of the tunnel the panel grants.
 */
class WireGuardManager(private val macAddressUtil: MacAddressUtil) {
    private val _state = MutableStateFlow<VpnState>(VpnDisconnectedState)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /** Returns whether the panel granted the VPN. A failed request throws and keeps the state. */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        val reply = JSONObject(SecureNativeApi.performVpnRequestByDevice(macAddressUtil.getMac()))
        val config = reply.optJSONObject("vpn")
        val granted = reply.optBoolean("success") && reply.optBoolean("vpn_active") && config != null
        _state.value = if (granted) VpnConnectedState(config.toString()) else VpnDisconnectedState
        granted
    }

    /** The state is disconnected at once; the release then tells the panel. */
    suspend fun disconnect() {
        _state.value = VpnDisconnectedState
        withContext(Dispatchers.IO) { SecureNativeApi.performVpnReleaseByDevice(macAddressUtil.getMac()) }
    }
}

internal fun AppGraph.createSecurityChecker() = SecurityChecker()

internal fun AppGraph.createDeviceCapabilityDetector() = DeviceCapabilityDetector(application)

internal fun AppGraph.createWireGuardManager() = WireGuardManager(macAddressUtil)
