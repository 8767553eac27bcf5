// Stand-in response types of the Hubble analytics SDK (outside code with a server behind it).
package com.velsavio.hubbleandroidsdk.event.response

open class HubbleResponse

class SuccessResponse(val contents: List<ServerContent>) : HubbleResponse()

class ErrorResponse(val reason: Reason) : HubbleResponse() {
    class Reason(val statusCode: Int, val message: String)
}

class ServerContent(val type: String, val name: String, val value: String)
