package app

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the panel for the latest published app version (SecureNativeApi's app-update request). */
class AppUpdateService {
    /** The panel's raw JSON (AppUpdateInfo), or a body with "error" when none is published. */
    suspend fun fetchLatestVersionJson(): String = withContext(Dispatchers.IO) {
        SecureNativeApi.performAppUpdateRequest()
    }
}

/** Gson model of the panel's app-update JSON. */
class AppUpdateInfo(
    @SerializedName(value = "version_code", alternate = ["versionCode"]) private val versionCode: Long? = null,
    @SerializedName(value = "version_name", alternate = ["versionName"]) private val versionName: String? = null,
    @SerializedName(value = "download_url", alternate = ["downloadUrl"]) private val downloadUrl: String? = null,
) {
    fun versionCode(): Long = versionCode ?: 0L
    fun versionName(): String? = versionName
    fun downloadUrl(): String? = downloadUrl
}
