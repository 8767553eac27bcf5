package com.tellelix.billing;

import com.unity3d.player.UnityPlayer;

/**
 * Bridge from the billing manager to Unity: every result and forwarded log becomes a message on
 * the receiver's game object.
 */
public class MIDBillingBridge {
    public static void sendToUnity(String receiver, String method, String message) {
        UnityPlayer.UnitySendMessage(receiver, method, message);
    }
}
