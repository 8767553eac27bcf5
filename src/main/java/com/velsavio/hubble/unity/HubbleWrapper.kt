/*
 * Bridges Unity's Java calls to the Hubble SDK: every public method is @JvmStatic on a singleton
 * object so it can be invoked as a static method, and results flow back through a
 * UnityHubbleCallback supplied by the caller. Setup builds delegates that forward SDK session and
 * match reports to that callback, then hands a standard or advanced configuration to Hubble.setup.
 * Event and server-content requests carry a caller-chosen numeric id that is echoed back with each
 * response so Unity can match replies to requests. Content filters are gathered in shared mutable
 * state by addContentFilter and consumed and cleared by the next server-content request.
 */
package com.velsavio.hubble.unity

import android.content.Context
import android.util.Log
import com.velsavio.hubbleandroidsdk.Hubble
import com.velsavio.hubbleandroidsdk.businesslayer.MatchDelegate
import com.velsavio.hubbleandroidsdk.businesslayer.SessionDelegate
import com.velsavio.hubbleandroidsdk.event.response.ErrorResponse
import com.velsavio.hubbleandroidsdk.event.response.HubbleResponse
import com.velsavio.hubbleandroidsdk.event.response.ServerContent
import com.velsavio.hubbleandroidsdk.event.response.SuccessResponse
import com.velsavio.hubbleandroidsdk.http.SchemaMetadata
import com.velsavio.hubbleandroidsdk.logger.LogLevel
import com.velsavio.hubbleandroidsdk.servercontent.Filter
import com.velsavio.hubbleandroidsdk.statemachine.AdvancedConfiguration
import com.velsavio.hubbleandroidsdk.statemachine.StandardConfiguration
import java.util.UUID

object HubbleWrapper {

    private const val TAG = "Hubble"

    /**
     * Status code reported to Unity for a SuccessResponse, which carries no code of its own here.
     */
    private const val UNITY_SUCCESS_CODE = 200
    /**
     * Reported for a response that is neither success nor error, so Unity still receives a
     * completion code for the id.
     */
    private const val UNITY_UNKNOWN_ERROR = 500

    // region Setup Hubble

    @JvmStatic
    fun setupStandard(
        context: Context,
        unityHubbleCallback: UnityHubbleCallback,
        apiKey: String,
        hmacKey: String,
        environment: String,
        appName: String,
        bulkSizeLimit: Int
    ) {
        // Passes the SDK's three-part match report to the Unity callback unchanged.
        val matchDelegate = MatchDelegate(
            reportMatchEvent = { matchId, matchDurationSeconds, matchDurationSecondsWithDecimals ->

                unityHubbleCallback.reportMatchEvent(
                    matchId,
                    matchDurationSeconds,
                    matchDurationSecondsWithDecimals
                )
            }
        )

        // with() lets each lambda call the callback's methods unqualified; every SDK session hook
        // forwards straight to the Unity method of the same role.
        val sessionDelegate = with(unityHubbleCallback) {
            SessionDelegate(
                reportSessionEvent = { reportSessionEvent(it) },
                reportInitEvent = { reportInitEvent() },
                reportClientInitEvent = { reportClientInitEvent() },
                onSessionChanged = { oldSession, newSession ->
                    onSessionChanged(oldSession, newSession)
                }
            )
        }

        val environmentProperties = Hubble.EnvironmentProperties(
            apiKey = apiKey,
            hmacKey = hmacKey,
            environment = environment,
            appName = appName
        )

        val standardConfiguration = StandardConfiguration(
            environmentProperties = environmentProperties,
            context = context,
            sessionDelegate = sessionDelegate,
            matchDelegate = matchDelegate,
            bulkSizeLimit = bulkSizeLimit
        )

        Hubble.setup(standardConfiguration)
    }

    @JvmStatic
    fun setupAdvanced(
        context: Context,
        unityHubbleCallback: UnityHubbleCallback,
        apiKey: String,
        hmacKey: String,
        environment: String,
        appName: String,
        bulkSizeLimit: Int
    ) {
        val matchDelegate = MatchDelegate(
            reportMatchEvent = { matchId, matchDurationSeconds, matchDurationSecondsWithDecimals ->

                unityHubbleCallback.reportMatchEvent(
                    matchId,
                    matchDurationSeconds,
                    matchDurationSecondsWithDecimals
                )
            }
        )

        val environmentProperties = Hubble.EnvironmentProperties(
            apiKey = apiKey,
            hmacKey = hmacKey,
            environment = environment,
            appName = appName
        )

        // Unlike setupStandard, no SessionDelegate is built or passed, so session, init and
        // session-change reports are not forwarded to the callback from here.
        val advancedConfiguration = AdvancedConfiguration(
            environmentProperties = environmentProperties,
            context = context,
            matchDelegate = matchDelegate,
            bulkSizeLimit = bulkSizeLimit
        )

        Hubble.setup(advancedConfiguration)
    }

    // endregion

    // region Methods exposed to Unity

    @JvmStatic
    fun sendEventWithRawHandler(
        unityHubbleCallback: UnityHubbleCallback?,
        id: Long,
        name: String,
        payload: String,
        version: String,
        timeoutInMS: Long
    ) {
        // A null callback yields a null handler, so the event is sent with nothing routed back;
        // otherwise the raw body and status code are forwarded together with the caller's id.
        val rawHandler: ((String, Int) -> Unit)? =
            unityHubbleCallback?.let { { body, code -> unityHubbleCallback.processRawResponse(id, body, code) } }
        Hubble.sendEvent(payload, SchemaMetadata(name, version), rawHandler, timeoutInMS)
    }

    @JvmStatic
    fun sendEvent(
        unityHubbleCallback: UnityHubbleCallback?,
        id: Long,
        name: String,
        payload: String,
        version: String,
        timeoutInMS: Long
    ) {
        // Collapses each response to one code: an error's own status code, 200 for success, 500
        // for anything else; for example, a success for id 7 calls processHubbleResponse(7, 200).
        val responseHandler: ((HubbleResponse) -> Unit)? = unityHubbleCallback?.let { { response ->
            unityHubbleCallback.processHubbleResponse(id, when (response) {
                is ErrorResponse -> response.reason.statusCode
                is SuccessResponse -> UNITY_SUCCESS_CODE
                else -> UNITY_UNKNOWN_ERROR
            })
        } }
        Hubble.sendEvent(payload, SchemaMetadata(name, version), responseHandler, timeoutInMS)
    }

    @JvmStatic
    fun requestServerContentWithDataPayload(
        unityHubbleCallback: UnityHubbleCallback,
        id: Long,
        name: String,
        payload: String,
        version: String
    ) {
        Hubble.requestServerContent(
            payload = payload,
            schemaMetadata = SchemaMetadata(name, version),
            filters = contentFilter.map {
                // Each list is copied into a new array here, before the map is cleared below, so
                // the clear does not empty the filters of this request.
                Filter(it.key, it.value.toTypedArray())
            }.toTypedArray()
        ) { response ->
            when (response) {
                is SuccessResponse -> {
                    // Deliverables are reported before the success code, so Unity has received
                    // every content item for the id before it sees the completion.
                    processServerContent(unityHubbleCallback, id, response.contents)
                    unityHubbleCallback.processHubbleResponse(id, UNITY_SUCCESS_CODE)
                }
                is ErrorResponse -> {
                    unityHubbleCallback.processHubbleResponse(id, response.reason.statusCode)
                }
                else -> {
                    // Any other response kind produces no callback at all for this id.
                    return@requestServerContent
                }
            }
        }
        // Runs right after the request is issued rather than when the response arrives, so filters
        // added through addContentFilter apply to exactly one request.
        contentFilter.clear()
    }

    /**
     * Reports each content item separately under the same request id, in list order; an empty list
     * reports nothing.
     */
    private fun processServerContent(unityHubbleCallback: UnityHubbleCallback, id: Long, contents: List<ServerContent>) {
        for (sc in contents) {
            processDeliverable(unityHubbleCallback, id, sc.name, sc.value, sc.type)
        }
    }

    private fun processDeliverable(unityHubbleCallback: UnityHubbleCallback, requestId: Long, name: String, value: String, type: String) {
        unityHubbleCallback.processDeliverable(requestId, name, value, type)
    }

    /**
     * Builds up the shared filter map, keyed by content type with a list of names per type, for
     * the next requestServerContentWithDataPayload call.
     */
    @JvmStatic
    fun addContentFilter(type: String, name: String) {
        // A type is registered even when the name is empty; for example,
        // addContentFilter("bundle", "") leaves "bundle" mapped to an empty list, which still
        // becomes a Filter with no names.
        if (!contentFilter.containsKey(type)) {
            contentFilter[type] = mutableListOf()
        }
        // Duplicates are not checked, so adding the same pair twice lists the name twice.
        if (name.isNotEmpty()) {
            contentFilter[type]?.add(name)
        }
    }

    @JvmStatic
    fun addEventNameToVipList(eventName: String) {
        Hubble.addEventNameToVipList(eventName)
    }

    @JvmStatic
    fun generateUniqueIdentifier() = Hubble.generateUniqueIdentifier()

    @JvmStatic
    fun startSession(userId: String, sessionId: String) {
        Hubble.startSession(userId, sessionId)
    }

    @JvmStatic
    fun endSession() {
        Hubble.endSession()
    }

    @JvmStatic
    fun onMatchStart() {
        Hubble.onMatchStart()
    }

    @JvmStatic
    fun onMatchEnd() {
        Hubble.onMatchEnd()
    }

    @JvmStatic
    fun replacePendingUserId(userId: String) {
        Hubble.replacePendingUserId(userId)
    }

    @JvmStatic
    fun subscribeToServerContent(): String {
        Log.d(TAG, "HubbleWrapper.subscribeToServerContent() - Not implemented")
        return UUID.randomUUID().toString()
    }

    @JvmStatic
    fun unsubscribeFromServerContent(): Boolean {
        Log.d(TAG, "HubbleWrapper.unsubscribeFromServerContent() - Not implemented")
        return true
    }

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        // Maps Unity's integer levels 0 to 3 onto DEBUG, INFO, WARN and ERROR in that order.
        val level = when (logLevel) {
            0 -> LogLevel.DEBUG
            1 -> LogLevel.INFO
            2 -> LogLevel.WARN
            3 -> LogLevel.ERROR
            else -> {
                // Out-of-range values such as 4 or -1 are logged and the current SDK level is left
                // unchanged.
                Log.e(TAG, "Invalid log level received: $logLevel")
                return
            }
        }
        Hubble.setLogLevel(level)
    }

    @JvmStatic
    fun setLoggerCallback() {
        Log.d(TAG, "HubbleWrapper.setLoggerCallback() - Not implemented")
    }

    @JvmStatic
    fun logClientInformation() {
        Log.d(TAG, "HubbleWrapper.logClientInformation() - Not implemented")
    }

    @JvmStatic
    fun enableInternalLogs(isEnabled: Boolean) {
        Hubble.enableInternalLogs(isEnabled)
    }

    @JvmStatic
    fun getUserId() = Hubble.getUserId()

    // endregion

    //region Private properties

    private val contentFilter: MutableMap<String, MutableList<String>> = mutableMapOf()

    //endregion
}
