// Stand-in of the Hubble analytics SDK (outside code with a server behind it).
package com.velsavio.hubbleandroidsdk.http

class SchemaMetadata(val name: String, val version: String)
