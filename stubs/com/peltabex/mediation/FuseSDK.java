// Stand-in of the mediation SDK's entry point (an ad service's SDK, not rebuilt here). Game data
// is kept in memory per player and answered through the GameDataListener with its request id;
// custom events with an id from 1 are accepted; a purchase that can't be verified here is
// reported unverified.
package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FuseSDK {
    /** The local player's id until a login gives another. */
    private static final String LOCAL_PLAYER = "local";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Map<String, String>> gameData = new HashMap<>();
    private static int lastRequestId;
    private static FuseSDKListener listener;
    private static GameDataListener gameDataListener;

    public static void setListener(FuseSDKListener sdkListener) {
        listener = sdkListener;
    }

    public static void setGameDataListener(GameDataListener dataListener) {
        gameDataListener = dataListener;
    }

    /** Accepts the event; ids start at 1. */
    public static boolean registerCustomEvent(int eventId, int value) {
        return eventId >= 1;
    }

    public static boolean registerCustomEvent(int eventId, String value) {
        return value != null && registerCustomEvent(eventId, 0);
    }

    /** Stores the pairs under the player (null: the local one) and acknowledges the request. */
    public static int setGameData(String fuseId, String storeKey, HashMap<String, String> data) {
        final int requestId = ++lastRequestId;
        String player = StringUtil.isNullOrEmpty(fuseId) ? LOCAL_PLAYER : fuseId;
        if (!gameData.containsKey(player)) gameData.put(player, new HashMap<String, String>());
        gameData.get(player).putAll(data);
        main.post(new Runnable() {
            public void run() {
                if (gameDataListener != null) gameDataListener.gameDataSetAcknowledged(requestId);
            }
        });
        return requestId;
    }

    /** Answers the stored values of the keys that the player has. */
    public static int getGameData(String fuseId, String storeKey, ArrayList<String> keys) {
        final int requestId = ++lastRequestId;
        final String player = StringUtil.isNullOrEmpty(fuseId) ? LOCAL_PLAYER : fuseId;
        final Map<String, String> stored = gameData.get(player);
        final HashMap<String, String> values = new HashMap<>();
        for (String key : keys) {
            if (stored != null && stored.containsKey(key)) values.put(key, stored.get(key));
        }
        main.post(new Runnable() {
            public void run() {
                if (gameDataListener == null) return;
                if (stored == null) gameDataListener.gameDataError(FuseError.BAD_DATA, requestId);
                else gameDataListener.gameDataReceived(player, values, requestId);
            }
        });
        return requestId;
    }

    /** Without the mediation server nothing can be verified: the purchase is reported unverified. */
    public static void registerInAppPurchase(VerifiedPurchase purchase, float price, String currency) {
        main.post(new Runnable() {
            public void run() {
                if (listener != null) listener.purchaseVerification(0, purchase.orderId, purchase.purchaseToken);
            }
        });
    }
}
