package app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Outcome of a server challenge. */
enum class ChallengeStatus { VERIFIED, REFUSED, ERROR }

data class ChallengeResult(val status: ChallengeStatus, val message: String, val verified: Boolean)

/** The licence server's challenge, run by the native library (SecureNativeApi) on every call. */
object ServerChallengeManager {
    private const val PREFS = "cbplayer_server_challenge"
    private const val KEY_INSTALLED_AT = "installed_at"
    private const val TTL_DAYS = 7

    /** Records when the app first ran; later starts keep the first value. */
    fun registerInstallTimestamp(context: Context) {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_INSTALLED_AT)) {
            prefs.edit().putLong(KEY_INSTALLED_AT, System.currentTimeMillis()).apply()
        }
    }

    /** The validity in days that the splash reads before each challenge. */
    fun getTtlDays(): Int = TTL_DAYS

    suspend fun executeChallenge(context: Context): ChallengeResult {
        val raw = withContext(Dispatchers.IO) { SecureNativeApi.performServerChallenge(context) }
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return ChallengeResult(ChallengeStatus.ERROR, "Resposta inválida do servidor", false)
        }
        val message = json.optString("message").ifBlank { json.optString("error") }
        return when {
            json.optBoolean("success", false) && !json.has("error") ->
                ChallengeResult(ChallengeStatus.VERIFIED, message, true)
            // An explicit answer from the server refuses; anything else is a transport error.
            json.has("success") -> ChallengeResult(ChallengeStatus.REFUSED, message, false)
            else -> ChallengeResult(ChallengeStatus.ERROR, message, false)
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
