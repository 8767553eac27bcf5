// Stand-in for Unity's UnityPlayer: Unity is the host program and is not rebuilt here.
// It holds the game activity and writes each UnitySendMessage to android.util.Log under one tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
