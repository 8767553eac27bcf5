package com.peltabex.mediation.debug;

/**
 * Callback for log requests.
 */
public interface IEventLogger {
    /**
     * Requests a log callback.
     * @param callbackID id of the callback
     */
    void logCallback(final String callbackID);
}
