/*
 * Exposes the consent SDK's operations as static methods that Unity can call, and relays each
 * listener result back through a UnityConsentCallback. On each path that has consent data,
 * parseConsentData first flattens ConsentData into MarshaledConsentData, whose four fields are
 * then passed as separate arguments to the callback method named for the operation. Failures also
 * pass the Failure code and message. The two consent-form operations report consent data even on
 * failure, while setup and consentData failures report only the code and message. The two
 * test-device setters forward straight to the SDK with no callback, and the object keeps no state
 * between calls.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import com.velsavio.baconandroidsdk.BaconSDK
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.ConsentMode
import com.velsavio.baconandroidsdk.model.Failure
import kotlin.jvm.JvmStatic

internal object BaconWrapper {
    @JvmStatic
    fun setup(
        activity: Activity,
        underAgeOfConsent: Boolean,
        callback: UnityConsentCallback
    ) {
        // The listener below is a fresh anonymous object for each call, so every setup call
        // reports back only to the callback passed with it.
        BaconSDK.setup(
            activity,
            underAgeOfConsent,
            object : SetupListener {
                override fun onSetupFailure(failure: Failure) {
                    callback.onSetupFailure(
                        failure.code,
                        failure.message
                    )
                }

                override fun onSetupSuccess(data: ConsentData) {
                    // Each enum becomes its ordinal and each consent-mode flag an entry in a map
                    // of ints; for example, only adStorage true gives adStorage=1 and
                    // analyticsStorage, adUserData and adPersonalization all 0.
                    val parsedData = parseConsentData(data)

                    // The argument order (user consent, region requirement, mode map, TCF string)
                    // must match the callback's parameter order, since every field goes across as
                    // a separate positional argument.
                    callback.onSetupSuccess(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString
                    )
                }
            }
        )
    }

    @JvmStatic
    fun consentData(
        activity: Activity,
        callback: UnityConsentCallback
    ) {
        BaconSDK.getConsentData(
            activity,
            object : ConsentDataListener {
                // This failure carries no ConsentData, so Unity gets only the code and message
                // here.
                override fun onConsentDataFailure(failure: Failure) {
                    callback.onConsentDataFailure(
                        failure.code,
                        failure.message
                    )
                }

                override fun onConsentDataSuccess(data: ConsentData) {
                    val parsedData = parseConsentData(data)

                    callback.onConsentDataSuccess(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString
                    )
                }
            }
        )
    }

    @JvmStatic
    fun requestConsentFormIfRequired(
        activity: Activity,
        callback: UnityConsentCallback
    ) {
        BaconSDK.showConsentFormIfRequired(
            activity,
            object : ConsentFormListener {
                // Unlike setup and consentData, a form failure still comes with ConsentData, so
                // Unity gets the current consent state together with the error.
                override fun onConsentFormFailure(
                    data: ConsentData,
                    failure: Failure
                ) {
                    val parsedData = parseConsentData(data)

                    // The four consent fields come first and the failure code and message last,
                    // the same layout the manage-form failure below uses.
                    callback.onRequestConsentFormIfRequiredFailure(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString,
                        failure.code,
                        failure.message
                    )
                }

                override fun onConsentFormSuccess(data: ConsentData) {
                    val parsedData = parseConsentData(data)

                    callback.onRequestConsentFormIfRequiredSuccess(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString
                    )
                }
            }
        )
    }

    @JvmStatic
    fun manageConsentForm(
        activity: Activity,
        callback: UnityConsentCallback
    ) {
        // This uses the same ConsentFormListener shape as requestConsentFormIfRequired and differs
        // only in the SDK call and in which callback methods it reaches.
        BaconSDK.manageConsentForm(
            activity,
            object : ConsentFormListener {
                override fun onConsentFormFailure(
                    data: ConsentData,
                    failure: Failure
                ) {
                    val parsedData = parseConsentData(data)

                    callback.onManageConsentFormFailure(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString,
                        failure.code,
                        failure.message
                    )
                }

                override fun onConsentFormSuccess(data: ConsentData) {
                    val parsedData = parseConsentData(data)

                    callback.onManageConsentFormSuccess(
                        parsedData.userConsent,
                        parsedData.regionConsentRequirement,
                        parsedData.consentMode,
                        parsedData.tcfString
                    )
                }
            }
        )
    }

    @JvmStatic
    fun setTestDeviceGeography(
        activity: Activity,
        geography: Int
    ) {
        // The geography Int is forwarded as is, with no range check in this wrapper.
        BaconSDK.setTestDeviceGeography(
            activity,
            geography
        )
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(
        activity: Activity,
        identifiers: Array<String>
    ) {
        // Unity passes a Java String array, and toList turns it into a List for the SDK call; an
        // empty array becomes an empty list.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(
            activity,
            identifiers.toList()
        )
    }

    // Consent flags are passed to Unity as 1 (granted) or 0 (denied).
    private fun parseConsentMode(
        consentMode: ConsentMode
    ) = mapOf(
        "analyticsStorage" to consentMode.analyticsStorage.let { if (it) 1 else 0 },
        "adStorage" to consentMode.adStorage.let { if (it) 1 else 0 },
        "adUserData" to consentMode.adUserData.let { if (it) 1 else 0 },
        "adPersonalization" to consentMode.adPersonalization.let { if (it) 1 else 0 }
    )

    // Enums are passed to Unity by their ordinal.
    private fun parseConsentData(
        data: ConsentData
    ) = MarshaledConsentData(
        data.userConsent.ordinal,
        data.regionConsentRequirement.ordinal,
        parseConsentMode(data.consentMode),
        data.tcfString
    )
}
