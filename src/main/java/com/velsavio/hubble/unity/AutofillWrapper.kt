/*
 * Exposes the analytics SDK's autofill values to Unity as static methods. The synchronous ones
 * return the SDK's value directly. The two async ones take a UnityAutofillCallback and a
 * caller-chosen id, and pass that id back unchanged with the result so Unity can match each reply
 * to its request. The object keeps no state of its own.
 */
package com.velsavio.hubble.unity

import com.velsavio.hubbleandroidsdk.Hubble
import kotlin.jvm.JvmStatic

internal object AutofillWrapper {
    @JvmStatic
    fun bundleId(): String = Hubble.autofill.bundleId()

    @JvmStatic
    fun clientGameVersion(): String = Hubble.autofill.clientGameVersion()

    @JvmStatic
    fun deviceArchitecture(): String = Hubble.autofill.deviceArchitecture()

    @JvmStatic
    fun deviceDisplayHeight(): Double = Hubble.autofill.deviceDisplayHeight()

    @JvmStatic
    fun deviceDisplayWidth(): Double = Hubble.autofill.deviceDisplayWidth()

    @JvmStatic
    fun deviceLanguage(): String = Hubble.autofill.deviceLanguage()

    @JvmStatic
    fun deviceName(): String = Hubble.autofill.deviceName()

    @JvmStatic
    fun deviceNrCores(): Int = Hubble.autofill.deviceNrCores()

    @JvmStatic
    fun deviceRam(): Int = Hubble.autofill.deviceRam()

    @JvmStatic
    fun osVersion(): String = Hubble.autofill.osVersion()

    @JvmStatic
    fun vendorId(): String = Hubble.autofill.vendorId()

    @JvmStatic
    fun platform(): String = Hubble.autofill.platform()

    @JvmStatic
    fun timezone(): String = Hubble.autofill.timezone()

    @JvmStatic
    fun deviceType(): String = Hubble.autofill.deviceType()

    @JvmStatic
    fun clientModuleVersion(): String = Hubble.autofill.clientModuleVersion()

    @JvmStatic
    fun deviceIdAsync(
        callback: UnityAutofillCallback,
        id: Long
    ) {
        // The id is captured in the lambda and returned next to the device id; it is not checked
        // for uniqueness, so two requests with the same id cannot be told apart by the receiver.
        Hubble.autofill.deviceIdAsync { deviceId: String ->
            callback.processDeviceId(deviceId, id)
        }
    }

    @JvmStatic
    fun advertisingTrackingEnabled(
        callback: UnityAutofillCallback,
        id: Long
    ) {
        // This uses the same request-id pass-through as deviceIdAsync, with the Boolean result
        // handed over as is.
        Hubble.autofill.advertisingTrackingEnabledAsync { enabled: Boolean ->
            callback.processAdvertisingTrackingEnabled(enabled, id)
        }
    }
}
