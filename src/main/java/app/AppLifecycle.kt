package app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.torbevio.cbplayer.CBPlayerApplication
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import org.json.JSONObject

/** The device's MAC source, as CBPlayerApplication names it. */
typealias MacAddressProvider = MacAddressUtil

/**
 * The app session's flags (session_active, in_foreground) and the crash report a run leaves for
 * the next start.
 */
class AbnormalExitDetector(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun preferences(): SharedPreferences = prefs

    /**
     * The previous run's report: its stored crash, else an abnormal exit when it was in the
     * foreground and its session never ended (a kill in the background is normal). Null after a
     * clean end.
     */
    fun pendingCrashReport(): String? {
        prefs.getString(KEY_CRASH_REPORT, null)?.let { return it }
        if (!prefs.getBoolean(KEY_SESSION_ACTIVE, false) || !prefs.getBoolean(KEY_IN_FOREGROUND, false)) return null
        return report("abnormal_exit").toString()
    }

    /** Begins this run's session: active, not yet in the foreground, no report pending. */
    fun startSession() {
        prefs.edit()
            .putBoolean(KEY_SESSION_ACTIVE, true)
            .putBoolean(KEY_IN_FOREGROUND, false)
            .remove(KEY_CRASH_REPORT)
            .commit()
    }

    /** Stores an uncaught exception's report; commit() because the process is about to end. */
    fun recordCrash(thread: Thread, error: Throwable) {
        val report = report("crash")
            .put("thread", thread.name)
            .put("exception", error.javaClass.name)
            .put("message", error.message ?: "")
            .put("stack_trace", error.stackTraceToString())
        prefs.edit().putString(KEY_CRASH_REPORT, report.toString()).commit()
    }

    private fun report(type: String): JSONObject = JSONObject()
        .put("type", type)
        .put("timestamp", System.currentTimeMillis())
        .put("in_foreground", prefs.getBoolean(KEY_IN_FOREGROUND, false))
        .put("package", context.packageName)
        .put("device_model", Build.MODEL)
        .put("android_sdk", Build.VERSION.SDK_INT)

    companion object {
        const val PREFS_NAME = "app_session"
        const val KEY_SESSION_ACTIVE = "session_active"
        const val KEY_IN_FOREGROUND = "in_foreground"
        const val KEY_CRASH_REPORT = "pending_crash_report"
    }
}

/**
 * Stores an uncaught exception's report for the next start, then hands the exception on to the
 * handler that was the default before this one. Its scope runs the pending report's upload.
 */
class GlobalExceptionHandler(private val abnormalExitDetector: AbnormalExitDetector) : Thread.UncaughtExceptionHandler {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            abnormalExitDetector.recordCrash(thread, error)
        } catch (_: Throwable) {
        }
        previous?.takeIf { it !== this }?.uncaughtException(thread, error)
    }
}

/** Uploads a previous run's report (SecureNativeApi.performCrashReport); a failure drops it. */
class PendingReportUploadTask(
    private val report: String,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        try {
            SecureNativeApi.performCrashReport(report)
        } catch (_: Exception) {
        }
        return Unit
    }
}

/**
 * The presence heartbeat: while the app is in the foreground it asks the panel for the device's
 * VPN every [INTERVAL_MS], which tells the panel the device is present, and the answer keeps the
 * VPN in step with the panel. CBPlayerApplication starts and cancels [heartbeatJob].
 */
class PresenceHeartbeatManager(private val wireGuardManager: WireGuardManager) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var heartbeatJob: Job? = null

    suspend fun beat() {
        try {
            wireGuardManager.connect()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    companion object {
        const val INTERVAL_MS = 60_000L
    }
}

/** Coroutine bodies of the presence heartbeat; kind 6 is its loop: a beat, then the interval. */
class AsyncAction(
    private val first: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val manager = first as PresenceHeartbeatManager
        while (scope.isActive) {
            manager.beat()
            delay(PresenceHeartbeatManager.INTERVAL_MS)
        }
        return Unit
    }
}

/**
 * Foreground work of the app's lifecycle: kind 0 (onCreate) reads the player settings, so
 * PlayerSettingsStore.current() holds them for the first screen; kind 1 (onStart) resumes the
 * catalog refresh loop of a signed-in account; kind 2 (onStop) stops it.
 */
class AppForegroundTask(
    private val app: CBPlayerApplication,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        try {
            when (kind) {
                0 -> app.playerSettingsStore.read()
                1 -> if (app.accountsStore.getActiveAccount() != null) app.xtreamCatalogSyncManager.startRefreshLoop()
                else -> app.xtreamCatalogSyncManager.stopRefreshLoop()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        return Unit
    }
}

/**
 * Background work of the app's lifecycle: kind 0 (onCreate) deletes the image cache a previous
 * run's session left; kind 1 (onDestroy) ends the session: releases a connected VPN and deletes
 * the session's image cache; kind 2 (onStop) is the VPN failsafe: after BACKGROUND_FAILSAFE_MS in
 * the background a still connected VPN is disconnected, and onStart restores it.
 */
class AppBackgroundTask(
    private val app: CBPlayerApplication,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        when (kind) {
            0 -> app.clearSessionImageDiskCache()
            1 -> {
                disconnectVpn()
                app.clearSessionImageDiskCache()
            }
            else -> {
                delay(app.BACKGROUND_FAILSAFE_MS)
                if (disconnectVpn()) app.vpnDisconnectedByFailsafe = true
            }
        }
        return Unit
    }

    /** Disconnects the VPN if it is connected; returns whether it was. */
    private suspend fun disconnectVpn(): Boolean {
        if (app.wireGuardManager.state.value !is VpnConnectedState) return false
        try {
            app.wireGuardManager.disconnect()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        return true
    }
}

/** Reconnects the VPN that the background failsafe disconnected. */
class VpnFailsafeRestoreTask(
    private val app: CBPlayerApplication,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        try {
            app.wireGuardManager.connect()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        return Unit
    }
}

/** Makes the image loader's caches on first use: kind 0 the memory cache, 1 the session's disk cache. */
class ImageLoaderLazyFactory(private val app: CBPlayerApplication, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> MemoryCache.Builder(app).build()
        else -> DiskCache.Builder().directory(File(app.cacheDir, app.sessionImageCacheDirName)).build()
    }
}

/**
 * Applies the saved locale (the panel's, "panel_locale" in the cbplayer_settings preferences) to a
 * context. It reads the base context's own preferences, so it works before AppGraph exists.
 */
object LocaleContextWrapper {
    fun wrap(base: Context): Context {
        val tag = try {
            base.getSharedPreferences("cbplayer_settings", Context.MODE_PRIVATE).getString("panel_locale", "")
        } catch (_: Exception) {
            null
        }
        if (tag.isNullOrBlank()) return base
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        return base.createConfigurationContext(config)
    }
}

internal fun AppGraph.createAbnormalExitDetector() = AbnormalExitDetector(application)

internal fun AppGraph.createGlobalExceptionHandler() = GlobalExceptionHandler(abnormalExitDetector)

internal fun AppGraph.createPresenceHeartbeatManager() = PresenceHeartbeatManager(wireGuardManager)

/** The "image" OkHttp client of the app's image loader. */
internal fun AppGraph.createImageOkHttpClient() = OkHttpClient()
