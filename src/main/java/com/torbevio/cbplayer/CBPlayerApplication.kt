package com.torbevio.cbplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.media3.common.util.Log
import coil.ImageLoaderFactory
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import javax.inject.Inject
import javax.inject.Named

/**
 * Application entry point. It registers itself as a lifecycle observer in onCreate, and its
 * onStart/onStop callbacks drive the foreground flag, the presence heartbeat and the VPN failsafe.
 */
@HiltAndroidApp
class CBPlayerApplication : Application(), a.s60, ImageLoaderFactory {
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

    @Inject
    @Named("image")
    lateinit var okHttpClient: a.tq1

    @Inject
    lateinit var presenceHeartbeatManager: app.PresenceHeartbeatManager

    @Inject
    lateinit var xtreamCatalogSyncManager: app.XtreamCatalogSync

    @Inject
    lateinit var tmdbRepository: app.TmdbRepository


    private val applicationScope =
        a.tg.j(a.r01.D(a.c11.n(), a.og1.o))

    /** Subpasta de `cacheDir` com o cache de disco das imagens da sessão. */
    @JvmField
    val sessionImageCacheDirName = "session_image_cache"

    /**
     * 120_000 ms is two minutes.
     */
    @JvmField
    val BACKGROUND_FAILSAFE_MS = 120_000L

    /**
     * Apaga o cache de disco das imagens da sessão, se existir.
     */
    fun clearSessionImageDiskCache() {
        try {
            val dir =
                java.io.File(cacheDir, sessionImageCacheDirName)
            if (dir.exists()) {
                // Children are deleted first because File.delete() fails on a non-empty directory.
                // Errors are swallowed, so the deletion may be left partial.
                deleteRecursively(dir)
            }
        } catch (_: Exception) {
        }
    }

    private fun deleteRecursively(file: File): Boolean {
        return try {
            // listFiles() returns null on an I/O error. The directory then stays non-empty, and
            // its delete() returns false.
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } catch (_: Exception) {
            false
        }
    }

    private fun initializeApp() {
        // Inicializar segurança nativa
        try {
            val secured = app.SecureNativeApi.initialize(this)
            if (!secured && app.SecureNativeApi.isBlocked()) {
                val reason = app.SecureNativeApi.getBlockReason()
            }
        } catch (e: Exception) {
            val _e = e.message
        }

        // Verificar segurança do dispositivo
        try {
            val security = securityChecker.checkSecurity()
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
            // Installed last, so an uncaught exception thrown earlier in onCreate still reaches
            // the previous default handler.
            Thread.setDefaultUncaughtExceptionHandler(globalExceptionHandler)
        } catch (e: Exception) {
        }
    }

    public override fun attachBaseContext(base: Context) {
        // Wrapping here applies the locale to application-wide resources. A new process wraps
        // again with the current setting.
        super.attachBaseContext(app.LocaleContextWrapper.wrap(base))
    }

    override fun newImageLoader(): a.uu0 {
        val builder = a.tu0(this)
        builder.a_3 = a.hw0(okHttpClient)
        val factories = ArrayList<Any?>()
        factories.add(a.zs2())
        builder.b = a.ys(
            a.tg.ı(ArrayList<Any?>()),
            a.tg.ı(ArrayList<Any?>()),
            a.tg.ı(ArrayList<Any?>()),
            a.tg.ı(ArrayList<Any?>()),
            a.tg.ı(factories),
        )
        builder.l = a.ht2(app.ImageLoaderLazyFactory(this, 0))
        builder.I = a.ht2(app.ImageLoaderLazyFactory(this, 1))
        builder.O = a.a70.o(builder.O as a.a70, null, 1, 24575)
        builder.O(100)
        return builder.o()
    }

    override fun onCreate(owner: a.z61) {
    }

    override fun onDestroy(owner: a.z61) {
        try {
            val prefs = abnormalExitDetector.preferences()
            // commit() writes synchronously, so the flag is stored before the following work
            // starts.
            prefs.edit().putBoolean("session_active", false).commit()
        } catch (_: Throwable) {
        }
        a.r01.z(
            applicationScope,
            a.m90.O,
            app.AppBackgroundTask(this, null, 1),
            2,
        )
    }

    override fun onPause(owner: a.z61) {
    }

    override fun onResume(owner: a.z61) {
    }

    private var backgroundFailsafeJob: a.wy0? = null

    @Volatile
    var vpnDisconnectedByFailsafe: Boolean = false

    override fun onStart(owner: a.z61) {
        try {
            abnormalExitDetector.preferences().edit().putBoolean("in_foreground", true).apply()
        } catch (_: Throwable) {
        }

        try {
            // Starts a heartbeat only when none is running, so repeated onStart calls never create
            // duplicates.
            if (presenceHeartbeatManager.heartbeatJob?.isActive != true) {
                presenceHeartbeatManager.heartbeatJob =
                    a.r01.z(
                        presenceHeartbeatManager.scope,
                        null,
                        app.AsyncAction(
                            presenceHeartbeatManager,
                            null,
                            6,
                        ),
                        3,
                    )
            }
        } catch (e: Exception) {
        }

        // Returning to the foreground cancels any failsafe armed by the last onStop.
        backgroundFailsafeJob?.cancel(null)
        backgroundFailsafeJob = null

        // The flag is cleared before the restore is launched, so one failsafe disconnect triggers
        // only one restore.
        if (vpnDisconnectedByFailsafe) {
            vpnDisconnectedByFailsafe = false
            a.r01.z(
                applicationScope,
                a.m90.O,
                app.VpnFailsafeRestoreTask(this, null, 0),
                2,
            )
        }

        a.r01.z(
            applicationScope,
            a.m90.O,
            app.AppForegroundTask(this, null, 1),
            2,
        )
    }

    override fun onStop(owner: a.z61) {
        try {
            abnormalExitDetector.preferences().edit().putBoolean("in_foreground", false).apply()
        } catch (_: Throwable) {
        }

        try {
            val wasActive =
                presenceHeartbeatManager.heartbeatJob
            wasActive?.let {
                it.cancel(null)
            }
            // Clearing the job lets the next onStart's isActive check start a fresh heartbeat.
            presenceHeartbeatManager.heartbeatJob = null
        } catch (e: Exception) {
        }
        a.r01.z(
            applicationScope,
            a.m90.O,
            app.AppForegroundTask(this, null, 2),
            2,
        )

        // The failsafe is armed only if the VPN is connected at stop time. The job is kept so that
        // onStart can cancel it.
        if (wireGuardManager.state.value is app.VpnConnectedState) {
            backgroundFailsafeJob = a.r01.z(
                applicationScope,
                a.m90.O,
                app.AppBackgroundTask(this, null, 2),
                2,
            )
        }
    }

    fun restartProcessForLocaleChange() {
        try {
            val prefs = abnormalExitDetector.preferences()
            // commit() rather than apply(): an asynchronous write could be lost when the process
            // exits below.
            prefs.edit().putBoolean("session_active", false).commit()
        } catch (_: Throwable) {
        }
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                // NEW_TASK is required to start an activity from a non-Activity context.
                // CLEAR_TASK drops the existing task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            if (intent != null) {
                startActivity(intent)
            }
        } catch (_: Exception) {
        }
        // Exiting ensures the relaunched activity runs in a new process, where attachBaseContext
        // wraps the new locale.
        java.lang.Runtime.getRuntime().exit(0)
    }

    override fun onCreate() {
        super<Application>.onCreate()
        app.AppGraph.inject(this)

        Log.setLogLevel(3)

        // Verificar crash anterior e enviar relatório pendente
        try {
            // The previous run's pending report is read before startSession() begins the new
            // session.
            abnormalExitDetector.pendingCrashReport()?.let { report ->
                a.r01.z(
                    globalExceptionHandler.scope,
                    null,
                    app.PendingReportUploadTask(report, null, 2),
                    3,
                )
            }
            abnormalExitDetector.startSession()
        } catch (e: Exception) {
            val _e = e.message
        }

        a.r01.z(
            applicationScope,
            a.m90.O,
            app.AppForegroundTask(this, null, 0),
            2,
        )

        // Registrar este observador de ciclo de vida
        a.r32.j.g.o(this)

        a.r01.z(
            applicationScope,
            a.m90.O,
            app.AppBackgroundTask(this, null, 0),
            2,
        )

        // Inicializar segurança e app
        initializeApp()
    }
}
