// Stand-in model types of the Bacon consent SDK (outside code with a consent service behind it).
package com.velsavio.baconandroidsdk.model

enum class UserConsent { Unknown, Accepted, Declined }

enum class RegionConsentRequirement { Unknown, NotRequired, Required }

class ConsentMode(
    val analyticsStorage: Boolean,
    val adStorage: Boolean,
    val adUserData: Boolean,
    val adPersonalization: Boolean,
)

class ConsentData(
    val userConsent: UserConsent,
    val regionConsentRequirement: RegionConsentRequirement,
    val consentMode: ConsentMode,
    val tcfString: String,
)

class Failure(val code: Int, val message: String)
