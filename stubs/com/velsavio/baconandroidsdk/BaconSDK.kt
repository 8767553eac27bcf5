// Stand-in for the Bacon consent SDK (outside code with a consent service behind it). Keeps the
// consent state in memory. Setup decides the requirement from the test geography (0 unset: the
// device locale's country, 1 EEA, 2 outside the EEA) and the under-age flag: consent is required
// in the EEA unless the user is under age, whose ad flags stay denied. The consent form is a plain
// dialog with Accept and Decline; the TCF string is a TCF v2 core string of the decision.
// Callbacks arrive on the main looper.
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.ConsentMode
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.RegionConsentRequirement
import com.velsavio.baconandroidsdk.model.UserConsent
import java.util.Locale

object BaconSDK {
    const val ERROR_NOT_SET_UP = 1
    const val ERROR_FORM_DISMISSED = 2
    const val ERROR_INVALID_GEOGRAPHY = 3

    private val EEA = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
        "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO")
    private val main = Handler(Looper.getMainLooper())
    private var geography = 0
    private var testDevices: List<String> = emptyList()
    private var setUp = false
    private var underAge = false
    private var requirement = RegionConsentRequirement.Unknown
    private var consent = UserConsent.Unknown
    private var decidedAt = 0L

    fun setTestDeviceGeography(activity: Activity, geography: Int) {
        this.geography = geography
    }

    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, identifiers: List<String>) {
        testDevices = identifiers
        Log.i("BaconSDK", "test devices $testDevices")
    }

    fun setup(activity: Activity, underAgeOfConsent: Boolean, listener: SetupListener) {
        if (geography !in 0..2) {
            main.post { listener.onSetupFailure(Failure(ERROR_INVALID_GEOGRAPHY, "Invalid test geography $geography")) }
            return
        }
        val inEea = geography == 1 || (geography == 0 && Locale.getDefault().country in EEA)
        underAge = underAgeOfConsent
        requirement = if (inEea && !underAge) RegionConsentRequirement.Required else RegionConsentRequirement.NotRequired
        setUp = true
        val data = data()
        main.post { listener.onSetupSuccess(data) }
    }

    fun getConsentData(activity: Activity, listener: ConsentDataListener) {
        val data = data()
        main.post { if (setUp) listener.onConsentDataSuccess(data) else listener.onConsentDataFailure(notSetUp()) }
    }

    fun showConsentFormIfRequired(activity: Activity, listener: ConsentFormListener) {
        if (setUp && (requirement != RegionConsentRequirement.Required || consent != UserConsent.Unknown)) {
            val data = data()
            main.post { listener.onConsentFormSuccess(data) }
        } else {
            manageConsentForm(activity, listener)
        }
    }

    fun manageConsentForm(activity: Activity, listener: ConsentFormListener) {
        if (!setUp) {
            val data = data()
            main.post { listener.onConsentFormFailure(data, notSetUp()) }
            return
        }
        main.post {
            AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("Allow storage and use of data for analytics and personalized ads?")
                .setPositiveButton("Accept") { _, _ -> decide(UserConsent.Accepted, listener) }
                .setNegativeButton("Decline") { _, _ -> decide(UserConsent.Declined, listener) }
                .setOnCancelListener { listener.onConsentFormFailure(data(), Failure(ERROR_FORM_DISMISSED, "Consent form dismissed")) }
                .show()
        }
    }

    private fun decide(decision: UserConsent, listener: ConsentFormListener) {
        consent = decision
        decidedAt = System.currentTimeMillis()
        listener.onConsentFormSuccess(data())
    }

    private fun notSetUp() = Failure(ERROR_NOT_SET_UP, "Setup has not completed")

    private fun data(): ConsentData {
        val granted = consent == UserConsent.Accepted || requirement == RegionConsentRequirement.NotRequired
        val ads = granted && !underAge
        val tcf = if (requirement == RegionConsentRequirement.Required && consent != UserConsent.Unknown) tcString(ads) else ""
        return ConsentData(consent, requirement, ConsentMode(granted, granted, ads, ads), tcf)
    }

    /** A TCF v2 core string: the bit fields of the spec, base64url without padding. */
    private fun tcString(consented: Boolean): String {
        val bits = StringBuilder()
        fun put(value: Long, width: Int) = bits.append(java.lang.Long.toBinaryString(value).padStart(width, '0'))
        val deciseconds = decidedAt / 100
        val language = Locale.getDefault().language.uppercase().padEnd(2, 'E')
        put(2, 6); put(deciseconds, 36); put(deciseconds, 36)
        put(0, 12); put(1, 12); put(1, 6)
        put((language[0] - 'A').toLong(), 6); put((language[1] - 'A').toLong(), 6)
        put(0, 12); put(4, 6); put(1, 1); put(0, 1); put(0, 12)
        put(if (consented) (1L shl 24) - (1L shl 14) else 0, 24)
        put(0, 24); put(0, 1)
        put(('Z' - 'A').toLong(), 6); put(('Z' - 'A').toLong(), 6)
        put(0, 16); put(0, 1); put(0, 16); put(0, 1); put(0, 12)
        while (bits.length % 8 != 0) bits.append('0')
        val bytes = ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
