package com.velsavio.bacon.unity

/**
 * Consent results for Unity, which implements this interface (AndroidJavaProxy). Consent values
 * come as enum ordinals, the consent mode as 0/1 flags, and failures as a code and a message.
 */
interface UnityConsentCallback {
    fun onSetupSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)

    fun onSetupFailure(code: Int, message: String)

    fun onConsentDataSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)

    fun onConsentDataFailure(code: Int, message: String)

    fun onRequestConsentFormIfRequiredSuccess(userConsent: Int, regionConsentRequirement: Int,
                                              consentMode: Map<String, Int>, tcfString: String)

    fun onRequestConsentFormIfRequiredFailure(userConsent: Int, regionConsentRequirement: Int,
                                              consentMode: Map<String, Int>, tcfString: String, code: Int, message: String)

    fun onManageConsentFormSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>,
                                   tcfString: String)

    fun onManageConsentFormFailure(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>,
                                   tcfString: String, code: Int, message: String)
}
