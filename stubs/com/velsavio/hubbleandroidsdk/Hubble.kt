// Replacement for the Hubble analytics SDK, whose server is not here: state in memory. Setup
// stores the configuration; sessions and matches are timed on the device clock and reported
// through the delegates; events are checked (setup done, JSON payload, name and version) and
// answered on the main looper; server content is what setServerContent put on the stand-in server.
package com.velsavio.hubbleandroidsdk

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.velsavio.hubbleandroidsdk.event.response.ErrorResponse
import com.velsavio.hubbleandroidsdk.event.response.HubbleResponse
import com.velsavio.hubbleandroidsdk.event.response.ServerContent
import com.velsavio.hubbleandroidsdk.event.response.SuccessResponse
import com.velsavio.hubbleandroidsdk.http.SchemaMetadata
import com.velsavio.hubbleandroidsdk.logger.LogLevel
import com.velsavio.hubbleandroidsdk.servercontent.Filter
import com.velsavio.hubbleandroidsdk.statemachine.Configuration
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object Hubble {
    class EnvironmentProperties(val apiKey: String, val hmacKey: String, val environment: String, val appName: String)

    private const val TAG = "Hubble"
    private val main = Handler(Looper.getMainLooper())
    private var configuration: Configuration? = null
    private var serverContent: List<ServerContent> = emptyList()
    private val vipList = mutableSetOf<String>()
    private val sentEvents = mutableListOf<String>()
    private var userId = ""
    private var sessionId: String? = null
    private var sessionStart = 0L
    private var initReported = false
    private var matchId: String? = null
    private var matchStart = 0L
    private var logLevel = LogLevel.INFO
    private var internalLogs = false

    /** The stand-in server's content, each entry "type:name=value". */
    @JvmStatic
    fun setServerContent(entries: Array<String>) {
        serverContent = entries.map {
            val (type, rest) = it.split(":", limit = 2)
            val (name, value) = rest.split("=", limit = 2)
            ServerContent(type, name, value)
        }
    }

    fun setup(configuration: Configuration) {
        this.configuration = configuration
        log(LogLevel.INFO, "setup ${configuration.environmentProperties.appName} in ${configuration.environmentProperties.environment}")
        configuration.sessionDelegate?.reportClientInitEvent?.invoke()
    }

    /** The reason an event or request can't be sent, or null. */
    private fun check(payload: String, schemaMetadata: SchemaMetadata): ErrorResponse.Reason? = when {
        configuration == null -> ErrorResponse.Reason(412, "Hubble is not set up")
        schemaMetadata.name.isEmpty() || schemaMetadata.version.isEmpty() -> ErrorResponse.Reason(400, "Schema name and version are required")
        runCatching { JSONTokener(payload).nextValue() as JSONObject }.isFailure -> ErrorResponse.Reason(400, "Payload is not a JSON object")
        else -> null
    }

    fun sendEvent(payload: String, schemaMetadata: SchemaMetadata, rawHandler: ((String, Int) -> Unit)?, timeoutInMS: Long) {
        val reason = send(payload, schemaMetadata)
        val body = JSONObject().put("event", schemaMetadata.name).put("version", schemaMetadata.version)
        if (reason != null) body.put("error", reason.message) else body.put("queued", sentEvents.size)
        main.post { rawHandler?.invoke(body.toString(), reason?.statusCode ?: 200) }
    }

    fun sendEvent(payload: String, schemaMetadata: SchemaMetadata, handler: ((HubbleResponse) -> Unit)?, timeoutInMS: Long) {
        val reason = send(payload, schemaMetadata)
        main.post { handler?.invoke(if (reason != null) ErrorResponse(reason) else SuccessResponse(emptyList())) }
    }

    private fun send(payload: String, schemaMetadata: SchemaMetadata): ErrorResponse.Reason? {
        val reason = check(payload, schemaMetadata)
        if (reason == null) {
            sentEvents.add(schemaMetadata.name)
            log(if (schemaMetadata.name in vipList) LogLevel.INFO else LogLevel.DEBUG, "event ${schemaMetadata.name} ${schemaMetadata.version}")
        } else {
            log(LogLevel.ERROR, "event ${schemaMetadata.name} refused: ${reason.message}")
        }
        return reason
    }

    fun requestServerContent(payload: String, schemaMetadata: SchemaMetadata, filters: Array<Filter>, handler: (HubbleResponse) -> Unit) {
        val reason = check(payload, schemaMetadata)
        val contents = serverContent.filter { content ->
            filters.isEmpty() || filters.any { it.type == content.type && (it.names.isEmpty() || content.name in it.names) }
        }
        main.post { handler(if (reason != null) ErrorResponse(reason) else SuccessResponse(contents)) }
    }

    fun addEventNameToVipList(eventName: String) {
        vipList.add(eventName)
    }

    fun generateUniqueIdentifier(): String = UUID.randomUUID().toString()

    fun startSession(userId: String, sessionId: String) {
        val delegate = configuration?.sessionDelegate
        if (!initReported) {
            initReported = true
            delegate?.reportInitEvent?.invoke()
        }
        val old = this.sessionId
        if (old != null && old != sessionId) {
            delegate?.reportSessionEvent?.invoke(elapsedSeconds(sessionStart).toLong())
            delegate?.onSessionChanged?.invoke(old, sessionId)
        }
        this.userId = userId
        this.sessionId = sessionId
        sessionStart = SystemClock.elapsedRealtime()
    }

    fun endSession() {
        if (sessionId == null) return
        configuration?.sessionDelegate?.reportSessionEvent?.invoke(elapsedSeconds(sessionStart).toLong())
        sessionId = null
    }

    fun onMatchStart() {
        matchId = UUID.randomUUID().toString()
        matchStart = SystemClock.elapsedRealtime()
    }

    fun onMatchEnd() {
        val id = matchId ?: return
        matchId = null
        val seconds = elapsedSeconds(matchStart)
        configuration?.matchDelegate?.reportMatchEvent?.invoke(id, seconds.toLong(), seconds)
    }

    private fun elapsedSeconds(since: Long) = (SystemClock.elapsedRealtime() - since) / 1000.0

    /** Replaces the user id that the server has not confirmed yet. */
    fun replacePendingUserId(userId: String) {
        this.userId = userId
    }

    fun getUserId(): String = userId

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun enableInternalLogs(isEnabled: Boolean) {
        internalLogs = isEnabled
    }

    private fun log(level: LogLevel, message: String) {
        if (internalLogs && level.priority >= logLevel.priority) Log.println(level.priority, TAG, message)
    }

    val autofill = Autofill()

    /** Device and app values, read from the device and the app's package info. */
    class Autofill {
        private val context: Context get() = configuration!!.context
        private val packageInfo get() = context.packageManager.getPackageInfo(context.packageName, 0)
        private val metrics get() = context.resources.displayMetrics

        fun bundleId(): String = context.packageName
        fun clientGameVersion(): String = packageInfo.versionName.orEmpty()
        fun clientModuleVersion(): String = packageInfo.longVersionCode.toString()
        fun deviceArchitecture(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        fun deviceDisplayHeight(): Double = metrics.heightPixels.toDouble()
        fun deviceDisplayWidth(): Double = metrics.widthPixels.toDouble()
        fun deviceLanguage(): String = Locale.getDefault().toLanguageTag()
        fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
        fun deviceNrCores(): Int = Runtime.getRuntime().availableProcessors()
        fun deviceRam(): Int {
            val info = ActivityManager.MemoryInfo()
            context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
            return (info.totalMem / (1024 * 1024)).toInt()
        }
        fun osVersion(): String = Build.VERSION.RELEASE
        fun vendorId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        fun platform(): String = "android"
        fun timezone(): String = TimeZone.getDefault().id
        fun deviceType(): String = if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

        /** The installation's id, made once and kept in the app's preferences. */
        fun deviceIdAsync(handler: (String) -> Unit) {
            val preferences = context.getSharedPreferences("hubble", Context.MODE_PRIVATE)
            val id = preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("device_id", it).apply()
            }
            main.post { handler(id) }
        }

        fun advertisingTrackingEnabledAsync(handler: (Boolean) -> Unit) {
            val limited = Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking", 0) != 0
            main.post { handler(!limited) }
        }
    }
}
