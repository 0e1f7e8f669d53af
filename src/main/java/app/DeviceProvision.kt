package app

import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * The panel's device provisioning, through the native library's device-provision requests
 * (SecureNativeApi). The native calls block, so they run on the IO dispatcher.
 */
class DeviceProvisionService {
    private val gson = Gson()

    /** The panel's raw provisioning JSON for a MAC: success, mac_found and its accounts. */
    suspend fun provision(mac: String): String = withContext(Dispatchers.IO) {
        SecureNativeApi.performDeviceProvisionGet(mac)
    }

    /** Records the device and the account it logged in with on the panel. */
    suspend fun registerDevice(reg: DeviceRegistration): Response<ProvisionResponse> = register(gson.toJson(reg))

    /** Tells the panel the server an account works on, recorded as that device's account. */
    suspend fun sendLicenseReport(r: LicenseReport): Response<ProvisionResponse> = register(gson.toJson(r))

    private suspend fun register(body: String): Response<ProvisionResponse> = withContext(Dispatchers.IO) {
        toResponse(SecureNativeApi.performDeviceProvisionRegister(body))
    }

    /**
     * The native request gives only the panel's JSON: an answer with an "error" key or
     * success=false is an error response carrying that JSON.
     */
    private fun toResponse(raw: String): Response<ProvisionResponse> {
        val json = try {
            JsonParser.parseString(raw).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        }
        val success = json?.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean
        if (json == null || json.has("error") || success == false) {
            return Response.error(if (json == null) 502 else 400, raw.toResponseBody(JSON))
        }
        return Response.success(gson.fromJson(json, ProvisionResponse::class.java))
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}

/** The panel's message, read as a property by XtreamAuthService. */
val ProvisionResponse.message get() = message()

internal fun AppGraph.createDeviceProvisionService() = DeviceProvisionService()
