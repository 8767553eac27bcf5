/*
 * Callback for returning advertising-tracking state and a device id, each tagged with its request
 * id.
 */
package com.velsavio.hubble.unity

internal interface UnityAutofillCallback {
    fun processAdvertisingTrackingEnabled(enabled: Boolean, requestId: Long)
    fun processDeviceId(deviceId: String, requestId: Long)
}
