// Stand-in configuration types of the Hubble analytics SDK (outside code with a server behind it).
package com.velsavio.hubbleandroidsdk.statemachine

import android.content.Context
import com.velsavio.hubbleandroidsdk.Hubble
import com.velsavio.hubbleandroidsdk.businesslayer.MatchDelegate
import com.velsavio.hubbleandroidsdk.businesslayer.SessionDelegate

open class Configuration(
    val environmentProperties: Hubble.EnvironmentProperties,
    val context: Context,
    val sessionDelegate: SessionDelegate?,
    val matchDelegate: MatchDelegate,
    val bulkSizeLimit: Int,
)

class StandardConfiguration(
    environmentProperties: Hubble.EnvironmentProperties,
    context: Context,
    sessionDelegate: SessionDelegate,
    matchDelegate: MatchDelegate,
    bulkSizeLimit: Int,
) : Configuration(environmentProperties, context, sessionDelegate, matchDelegate, bulkSizeLimit)

class AdvancedConfiguration(
    environmentProperties: Hubble.EnvironmentProperties,
    context: Context,
    matchDelegate: MatchDelegate,
    bulkSizeLimit: Int,
) : Configuration(environmentProperties, context, null, matchDelegate, bulkSizeLimit)
