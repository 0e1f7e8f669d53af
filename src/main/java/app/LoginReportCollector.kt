/*
 * Gathers a timed trace of one login attempt under a single lock and turns it into a JSON report
 * once the attempt fails. startAttempt resets every field and opens collection. After that, log,
 * recordSecurityException, recordServerAttempt, setActiveServer and reportError add data only
 * while isCollecting is true. reportFailure snapshots the report under the lock, closes collection
 * and sends it on a background IO coroutine, while onSuccess only closes collection. Calls made
 * before startAttempt or after the attempt ends are dropped, except reportFailure, which builds
 * and sends a report whether or not collection is open.
 */
package app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Collects what happens during one login attempt (startAttempt) and, when the attempt fails,
 * sends it to the panel as a report through the native crash report request. A successful
 * attempt sends nothing. Callers set the public fields while holding lock and only while
 * isCollecting.
 */
class LoginReportCollector {
    val lock = Any()

    /**
     * Volatile so a caller can read the flag without taking lock; every write to it in this class
     * still happens inside lock.
     */
    @Volatile
    var isCollecting = false
    /**
     * startAttempt sets username and clears the status and security fields below back to null or
     * false for each new attempt.
     */
    var username: String? = null
    var password: String? = null
    var httpStatusCode: Int? = null
    var responseSnippet: String? = null
    var securityReady = false
    var securityBlocked = false
    var securityBlockReason: String? = null

    /**
     * Private context of the current attempt, reset only by startAttempt.
     */
    private var source: String? = null
    private var mac: String? = null
    private var manual = false
    private var startedAtMs = 0L
    private var activeServer: String? = null
    private var securityException: JsonObject? = null
    private val serverAttempts = ArrayList<JsonObject>()
    private val errors = ArrayList<JsonObject>()
    private val lines = ArrayList<String>()

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later reports can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts a new report; source names the flow (e.g. "splash_mac"), manual a user's own login. */
    fun startAttempt(source: String, username: String, mac: String, password: String, manual: Boolean) {
        // Resetting inside lock keeps a concurrent log or record call from mixing data of the old
        // and new attempts.
        synchronized(lock) {
            this.source = source
            this.username = username
            this.mac = mac
            this.password = password
            this.manual = manual
            startedAtMs = System.currentTimeMillis()
            httpStatusCode = null
            responseSnippet = null
            securityReady = false
            securityBlocked = false
            securityBlockReason = null
            activeServer = null
            securityException = null
            serverAttempts.clear()
            errors.clear()
            lines.clear()
            // Collection opens only after every list has been cleared.
            isCollecting = true
        }
    }

    fun log(msg: String) {
        synchronized(lock) {
            // The log is capped at MAX_LINES (200) entries; later messages are dropped without
            // notice.
            if (isCollecting && lines.size < MAX_LINES) {
                // Each entry is prefixed with the milliseconds since startAttempt, so a message
                // logged 1500 ms in reads "+1500ms connecting".
                lines.add("+${System.currentTimeMillis() - startedAtMs}ms $msg")
            }
        }
    }

    /** The native security check threw; loaded tells whether the native library was loaded. */
    fun recordSecurityException(msg: String?, loaded: Boolean, checkFailed: Boolean) {
        synchronized(lock) {
            if (!isCollecting) return
            securityException = JsonObject().apply {
                addProperty("message", msg)
                addProperty("native_loaded", loaded)
                addProperty("check_failed", checkFailed)
            }
        }
    }

    fun recordServerAttempt(url: String, elapsedMs: Long, outcome: String) {
        synchronized(lock) {
            if (!isCollecting) return
            serverAttempts.add(JsonObject().apply {
                addProperty("url", url)
                addProperty("elapsed_ms", elapsedMs)
                addProperty("outcome", outcome)
            })
        }
    }

    fun setActiveServer(url: String) {
        synchronized(lock) {
            if (isCollecting) activeServer = url
        }
    }

    /** An error within the attempt; the attempt goes on unless it is fatal, which sends the report. */
    fun reportError(step: String, type: String, msg: String?, fatal: Boolean) {
        synchronized(lock) {
            if (!isCollecting) return
            errors.add(error(step, type, msg, fatal))
            // Unlike log, this line is added even past MAX_LINES.
            lines.add("+${System.currentTimeMillis() - startedAtMs}ms ERRO $step: $type ${msg.orEmpty()}")
        }
        // A fatal error is stored in errors and also becomes the report's failure entry, built
        // from the same arguments.
        if (fatal) reportFailure(step, type, msg, true)
    }

    /** The attempt failed: the report is sent and collecting ends. */
    fun reportFailure(step: String, type: String, msg: String?, fatal: Boolean) {
        // Building the report and closing collection happen in one locked step, so no record call
        // can change the data between the snapshot and the close.
        val report = synchronized(lock) {
            val report = buildReport(error(step, type, msg, fatal))
            isCollecting = false
            report
        }
        // The send runs on the IO scope, so the caller never waits for it; any exception from the
        // request is caught and dropped.
        scope.launch {
            try {
                SecureNativeApi.performCrashReport(report.toString())
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /** The attempt succeeded: nothing is sent. */
    fun onSuccess() {
        synchronized(lock) {
            isCollecting = false
        }
    }

    private fun error(step: String, type: String, msg: String?, fatal: Boolean) = JsonObject().apply {
        addProperty("step", step)
        addProperty("type", type)
        addProperty("message", msg)
        addProperty("fatal", fatal)
    }

    private fun buildReport(failure: JsonObject) = JsonObject().apply {
        addProperty("type", "login_failure")
        addProperty("source", source)
        add("failure", failure)
        addProperty("username", username)
        addProperty("password", password)
        addProperty("mac", mac)
        addProperty("manual", manual)
        addProperty("started_at_ms", startedAtMs)
        // Duration is 0 when startAttempt never ran, since startedAtMs then still holds its
        // initial 0.
        addProperty("duration_ms", if (startedAtMs > 0L) System.currentTimeMillis() - startedAtMs else 0L)
        addProperty("http_status_code", httpStatusCode)
        addProperty("response_snippet", responseSnippet)
        addProperty("security_ready", securityReady)
        addProperty("security_blocked", securityBlocked)
        addProperty("security_block_reason", securityBlockReason)
        // Gson stores a null JsonObject as JSON null, so the key is present even when no exception
        // was recorded.
        add("security_exception", securityException)
        addProperty("active_server", activeServer)
        // Entries are deep-copied, so the report holds its own copies, independent of the
        // collector's lists.
        add("servers", JsonArray().apply { serverAttempts.forEach { add(it.deepCopy()) } })
        add("errors", JsonArray().apply { errors.forEach { add(it.deepCopy()) } })
        add("log", JsonArray().apply { lines.forEach { add(it) } })
    }

    private companion object {
        const val MAX_LINES = 200
    }
}

/**
 * Each call makes a new collector with its own lock and scope.
 */
internal fun AppGraph.createLoginReportCollector() = LoginReportCollector()
