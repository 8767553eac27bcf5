// Stand-in listener types of the Bacon consent SDK (outside code with a consent service behind it).
package com.velsavio.baconandroidsdk.listener

import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.Failure

interface SetupListener {
    fun onSetupSuccess(data: ConsentData)
    fun onSetupFailure(failure: Failure)
}

interface ConsentDataListener {
    fun onConsentDataSuccess(data: ConsentData)
    fun onConsentDataFailure(failure: Failure)
}

interface ConsentFormListener {
    fun onConsentFormSuccess(data: ConsentData)
    fun onConsentFormFailure(data: ConsentData, failure: Failure)
}
