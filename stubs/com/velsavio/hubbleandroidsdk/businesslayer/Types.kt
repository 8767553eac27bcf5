// Stand-in types of the Hubble analytics SDK (outside code with a server behind it, not here).
package com.velsavio.hubbleandroidsdk.businesslayer

class MatchDelegate(val reportMatchEvent: (String, Long, Double) -> Unit)

class SessionDelegate(
    val reportSessionEvent: (Long) -> Unit,
    val reportInitEvent: () -> Unit,
    val reportClientInitEvent: () -> Unit,
    val onSessionChanged: (String, String) -> Unit,
)
