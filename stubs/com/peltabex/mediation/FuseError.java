// Stand-in of the mediation SDK's errors (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

public enum FuseError {
    NONE, NOT_CONNECTED, REQUEST_FAILED, SERVER_ERROR, BAD_DATA, SESSION_FAILURE, INVALID_REQUEST, UNDEFINED;

    public String toJSONString() {
        return String.format("{ \"name\":\"%s\" , \"code\":%d }", name(), ordinal());
    }
}
