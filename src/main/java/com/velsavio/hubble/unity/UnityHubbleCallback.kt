/*
 * Receiver that HubbleWrapper calls back into: the report and session methods are driven by SDK
 * delegates built at setup, while the process methods answer individual requests keyed by the
 * caller's id.
 */
package com.velsavio.hubble.unity

interface UnityHubbleCallback {
    fun reportSessionEvent(durationInSeconds: Long)
    fun reportMatchEvent(matchId: String, durationInSeconds: Long, durationInSecondsWithDecimals: Double)
    fun reportClientInitEvent()
    fun reportInitEvent()
    fun onSessionChanged(oldSessionId: String, newSessionId: String)

    fun processRawResponse(eventId: Long, rawResponse: String, statusCode: Int)
    fun processHubbleResponse(eventId: Long, responseCode: Int)
    fun processDeliverable(requestId: Long, name: String, value: String, type: String)
}
