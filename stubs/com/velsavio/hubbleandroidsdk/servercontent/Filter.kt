// Stand-in of the Hubble analytics SDK (outside code with a server behind it): server content of
// a type, limited to the given names when there are any.
package com.velsavio.hubbleandroidsdk.servercontent

class Filter(val type: String, val names: Array<String>)
