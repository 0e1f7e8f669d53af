/*
 * Boots the app process and reacts to the whole process moving between foreground and background.
 * onCreate injects dependencies, uploads any pending crash report, starts a session, launches
 * startup tasks, registers itself with ProcessLifecycleOwner and finally runs the security and
 * device checks. onStart and onStop write an "in_foreground" flag, start or cancel the presence
 * heartbeat job and launch IO tasks on one shared scope. When the VPN is connected at stop time,
 * onStop arms a background failsafe job, and the next onStart cancels it. The class also supplies
 * Coil's ImageLoader and can delete the session image cache folder.
 */
package com.torbevio.cbplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.BitmapFactoryDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@HiltAndroidApp
class CBPlayerApplication : Application(), DefaultLifecycleObserver, ImageLoaderFactory {
    @Inject
    lateinit var securityChecker: app.SecurityChecker

    @Inject
    lateinit var deviceCapabilityDetector: app.DeviceCapabilityDetector

    @Inject
    lateinit var wireGuardManager: app.WireGuardManager

    @Inject
    lateinit var abnormalExitDetector: app.AbnormalExitDetector

    @Inject
    lateinit var globalExceptionHandler: app.GlobalExceptionHandler

    @Inject
    lateinit var deviceProvisionService: app.DeviceProvisionService

    @Inject
    lateinit var macAddressUtil: app.MacAddressProvider

    @Inject
    lateinit var accountsStore: app.AccountsStore

    @Inject
    lateinit var playerSettingsStore: app.PlayerSettingsStore

    /**
     * The "image" qualifier picks which OkHttpClient binding is injected, and newImageLoader makes
     * it Coil's call factory, so image downloads go through this client.
     */
    @Inject
    @Named("image")
    lateinit var okHttpClient: OkHttpClient

    @Inject
    lateinit var presenceHeartbeatManager: app.PresenceHeartbeatManager

    @Inject
    lateinit var xtreamCatalogSyncManager: app.XtreamCatalogSync

    @Inject
    lateinit var tmdbRepository: app.TmdbRepository


    /**
     * With SupervisorJob, a failing child task cancels neither the scope nor the other tasks. Main
     * is only the default, because every launch below asks for Dispatchers.IO.
     */
    private val applicationScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Subpasta de `cacheDir` com o cache de disco das imagens da sessão. */
    @JvmField
    val sessionImageCacheDirName = "session_image_cache"

    @JvmField
    val BACKGROUND_FAILSAFE_MS = 120_000L

    /**
     * Apaga o cache de disco das imagens da sessão, se existir.
     */
    fun clearSessionImageDiskCache() {
        // Any exception is dropped, so callers never see a failure, and a missing folder is just
        // skipped.
        try {
            val dir =
                java.io.File(cacheDir, sessionImageCacheDirName)
            if (dir.exists()) {
                deleteRecursively(dir)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty folder. If
     * listFiles returns null, only the delete of this file is tried. The result reflects only this
     * file's delete; the children's results are ignored.
     */
    private fun deleteRecursively(file: File): Boolean {
        return try {
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each step has its own try, so a failure in one does not skip the ones after it.
     */
    private fun initializeApp() {
        // Inicializar segurança nativa
        try {
            val secured = app.SecureNativeApi.initialize(this)
            if (!secured && app.SecureNativeApi.isBlocked()) {
                app.SecureNativeApi.getBlockReason()
            }
        } catch (e: Exception) {
        }

        // Verificar segurança do dispositivo
        try {
            val security = securityChecker.checkSecurity()
            // When a debugger is seen, blockApp gets a Portuguese message saying debugging is not
            // allowed.
            if (security.isDebuggerDetected()) {
                app.SecureNativeApi.blockApp("Debugger detectado - execu\u00e7\u00e3o n\u00e3o permitida")
            }
        } catch (e: Exception) {
        }

        // Detectar capacidades do dispositivo
        try {
            deviceCapabilityDetector.detect()
        } catch (e: Exception) {
        }

        try {
            // This replaces the default handler for every thread in the process. It is set last,
            // so failures before this point reach the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(globalExceptionHandler)
        } catch (e: Exception) {
        }
    }

    public override fun attachBaseContext(base: Context) {
        // attachBaseContext runs before onCreate, so injected fields are not usable here; only the
        // wrapped base context changes.
        super.attachBaseContext(app.LocaleContextWrapper.wrap(base))
    }

    /**
     * Coil calls this to build its shared loader. The cache lambdas run only when a cache is first
     * needed, and crossfade lasts 100 ms.
     */
    override fun newImageLoader(): ImageLoader {
        val builder = ImageLoader.Builder(this)
        builder.callFactory(okHttpClient)
        builder.components {
            add(BitmapFactoryDecoder.Factory())
        }
        // If the factory returns another type, the cast throws when Coil first builds the cache.
        builder.memoryCache { app.ImageLoaderLazyFactory(this, 0).invoke() as MemoryCache }
        builder.diskCache { app.ImageLoaderLazyFactory(this, 1).invoke() as DiskCache }
        builder.diskCachePolicy(CachePolicy.ENABLED)
        builder.crossfade(100)
        return builder.build()
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            // commit() writes synchronously, so "session_active" is false on disk before the
            // background task starts.
            val prefs = abnormalExitDetector.preferences()
            prefs.edit().putBoolean("session_active", false).commit()
        } catch (_: Throwable) {
        }
        applicationScope.launch(
            Dispatchers.IO,
            block = app.AppBackgroundTask(this, null, 1),
        )
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    /**
     * Set in onStop only while the VPN is connected; onStart cancels it, so a quick return to the
     * foreground stops it before it finishes.
     */
    private var backgroundFailsafeJob: Job? = null

    @Volatile
    var vpnDisconnectedByFailsafe: Boolean = false

    override fun onStart(owner: LifecycleOwner) {
        try {
            abnormalExitDetector.preferences().edit().putBoolean("in_foreground", true).apply()
        } catch (_: Throwable) {
        }

        try {
            // The check is also true when heartbeatJob is null, so a job starts then too, and
            // repeated onStart calls never run two heartbeats at once.
            if (presenceHeartbeatManager.heartbeatJob?.isActive != true) {
                presenceHeartbeatManager.heartbeatJob =
                    presenceHeartbeatManager.scope.launch(
                        block = app.AsyncAction(
                            presenceHeartbeatManager,
                            null,
                            6,
                        ),
                    )
            }
        } catch (e: Exception) {
        }

        backgroundFailsafeJob?.cancel(null)
        backgroundFailsafeJob = null

        // The flag is reset before the restore task launches, so a later onStart does not run it a
        // second time.
        if (vpnDisconnectedByFailsafe) {
            vpnDisconnectedByFailsafe = false
            applicationScope.launch(
                Dispatchers.IO,
                block = app.VpnFailsafeRestoreTask(this, null, 0),
            )
        }

        applicationScope.launch(
            Dispatchers.IO,
            block = app.AppForegroundTask(this, null, 1),
        )
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            abnormalExitDetector.preferences().edit().putBoolean("in_foreground", false).apply()
        } catch (_: Throwable) {
        }

        try {
            val heartbeatJob =
                presenceHeartbeatManager.heartbeatJob
            heartbeatJob?.let {
                it.cancel(null)
            }
            // Nulling the job after cancelling lets the next onStart check see null and start a
            // new heartbeat.
            presenceHeartbeatManager.heartbeatJob = null
        } catch (e: Exception) {
        }
        applicationScope.launch(
            Dispatchers.IO,
            block = app.AppForegroundTask(this, null, 2),
        )

        // The state is read once at stop time; if the VPN connects later while in the background,
        // no failsafe is armed.
        if (wireGuardManager.state.value is app.VpnConnectedState) {
            backgroundFailsafeJob = applicationScope.launch(
                Dispatchers.IO,
                block = app.AppBackgroundTask(this, null, 2),
            )
        }
    }

    /**
     * Marks the session inactive, relaunches the launcher activity in a new, cleared task and then
     * ends the process. The new process runs attachBaseContext again with the current locale.
     */
    fun restartProcessForLocaleChange() {
        try {
            val prefs = abnormalExitDetector.preferences()
            prefs.edit().putBoolean("session_active", false).commit()
        } catch (_: Throwable) {
        }
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            if (intent != null) {
                startActivity(intent)
            }
        } catch (_: Exception) {
        }
        // This runs even when no launch intent exists or starting the activity failed.
        java.lang.Runtime.getRuntime().exit(0)
    }

    override fun onCreate() {
        super<Application>.onCreate()
        // The injection must happen before any lateinit field is read, or that read throws
        // UninitializedPropertyAccessException.
        app.AppGraph.inject(this)

        // Limits media3 logging to errors.
        Log.setLogLevel(Log.LOG_LEVEL_ERROR)

        // Verificar crash anterior e enviar relatório pendente
        try {
            // Nothing is uploaded when no report exists. If this call throws, startSession is
            // skipped too, because both share one try.
            abnormalExitDetector.pendingCrashReport()?.let { report ->
                globalExceptionHandler.scope.launch(
                    block = app.PendingReportUploadTask(report, null, 2),
                )
            }
            abnormalExitDetector.startSession()
        } catch (e: Exception) {
        }

        applicationScope.launch(
            Dispatchers.IO,
            block = app.AppForegroundTask(this, null, 0),
        )

        // Registrar este observador de ciclo de vida
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        applicationScope.launch(
            Dispatchers.IO,
            block = app.AppBackgroundTask(this, null, 0),
        )

        // Inicializar segurança e app
        initializeApp()
    }
}
