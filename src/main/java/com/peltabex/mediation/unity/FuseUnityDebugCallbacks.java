/*
 * Forwards ad adapter, provider and VAST cache debug events to a Unity game object, one message
 * per event. The method name identifies the event and the message carries a String payload.
 */
package com.peltabex.mediation.unity;

import android.support.annotation.NonNull;

import com.unity3d.player.UnityPlayer;
import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.caching.VastCacheManager;

import org.json.JSONStringer;

/**
 * Implements some debug interfaces by sending messages with String payloads
 * to a Unity game object.
 *
 * @see com.peltabex.mediation.ads.AdAdapter.DebugListener
 * @see com.peltabex.mediation.ads.AdManager.DebugListener
 * @see VastCacheManager.DebugListener
 */
public class FuseUnityDebugCallbacks implements AdAdapter.DebugListener, AdManager.DebugListener, VastCacheManager.DebugListener {
    private static final String _logTag = "FuseUnityDebugCallbacks";

    /**
     * This field is static, so every instance sends to the name passed to the most recently
     * constructed one.
     */
    private static String callbackName;

    FuseUnityDebugCallbacks(String unityGameObjectName) {
        callbackName = unityGameObjectName;
    }

    private static void SendMessage(String methodName, String message) {
        // Null payloads are replaced with empty strings before they reach Unity.
        UnityPlayer.UnitySendMessage(callbackName, methodName, message == null ? "" : message);
    }

    @Override
    public void onAdapterWillInitialize(@NonNull AdAdapter adapter) {
        // The payload is the adapter serialized to JSON by FuseDebug, with null passed as its
        // second argument.
        String adapterInfo = FuseDebug.adAdapterToJson(adapter, null, new JSONStringer());
        SendMessage("_AdapterWillInitialize", adapterInfo);
    }

    @Override
    public void onProviderDidLoad(@NonNull String adapterId, int providerId) {
        // The provider comes first in the payload, so provider 4 loaded by adapter "ab" sends
        // "4,ab".
        SendMessage("_ProviderDidLoad", providerId + "," + adapterId);
    }

    @Override
    public void onVastStatusReported(@NonNull String status) {
        SendMessage("_VastStatusReported", status);
    }

    @Override
    public void onVastCacheSweepStarted() {
        SendMessage("_VastCacheSweepStarted", "");
    }

    @Override
    public void onVastCacheSweepFinished(@NonNull String status) {
        SendMessage("_VastCacheSweepFinished", status);
    }
}
