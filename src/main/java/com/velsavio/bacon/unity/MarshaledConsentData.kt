package com.velsavio.bacon.unity

/** Consent data as Unity receives it: enum ordinals, 0/1 consent mode flags and the TCF string. */
internal data class MarshaledConsentData(
    val userConsent: Int,
    val regionConsentRequirement: Int,
    val consentMode: Map<String, Int>,
    val tcfString: String,
)
