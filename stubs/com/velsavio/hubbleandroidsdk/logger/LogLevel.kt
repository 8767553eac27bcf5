// Stand-in of the Hubble analytics SDK (outside code with a server behind it).
package com.velsavio.hubbleandroidsdk.logger

enum class LogLevel(val priority: Int) { DEBUG(3), INFO(4), WARN(5), ERROR(6) }
