/*
 * Exposes debug data to Unity through static methods. Each one fetches the FuseDebug instance
 * keyed "_" and turns its results into comma-delimited Strings or into one Unity message per item.
 * When that instance is null, each method returns an empty result or does nothing.
 * StartDebugServer wires the same instance into an HTTP FuseServer.
 */
package com.peltabex.mediation.unity;

import com.unity3d.player.UnityPlayer;
import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.debug.fusesdk.FuseCommandDispatcher;
import com.peltabex.mediation.debug.fusesdk.FuseServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers exposing FuseDebug to Unity, returning plain delimited Strings
 * instead of serialized JSON.
 */
public class FuseUnityDebug {

    public static void StartDebugServer() {
        // The instance is registered under its simple class name, "FuseDebug", which is the key
        // the command dispatcher receives.
        Map<String, Object> instances = new HashMap<>();
        instances.put(FuseDebug.class.getSimpleName(), FuseDebug.getInstance("_"));
        new FuseServer(FuseSDK.class, new FuseCommandDispatcher(instances)).run();
    }

    public static String UpdateProviders() {
        FuseDebug instance = FuseDebug.getInstance("_");
        if (instance == null) {
            return "";
        } else {
            Map<Integer, String> map = instance.getProviders();
            StringBuilder returnString = new StringBuilder();
            // Produces id~name pairs joined by commas in the map's key iteration order, so {1:"A",
            // 2:"B"} gives "1~A,2~B". The trailing comma is removed only when at least one entry
            // was written.
            for (int key : map.keySet()) {
                returnString.append(key).append('~').append(map.get(key)).append(',');
            }
            if (map.size() > 0) {
                returnString.deleteCharAt(returnString.length() - 1);
            }
            return returnString.toString();
        }
    }

    public static void UpdateAdZones(String callbackName) {

        FuseDebug instance = FuseDebug.getInstance("_");

        if (instance != null) {

            String[] adZones = instance.getAdZones();
            // Sorted so that Unity receives zones in lexical order, with one _CB_AdZone message
            // per zone sent to the named game object.
            Arrays.sort(adZones);

            for (String zone : adZones) {
                UnityPlayer.UnitySendMessage(callbackName, "_CB_AdZone", zone);
            }
        }
    }

    public static String GetWaterfallForZone(String zoneId) {
        FuseDebug instance = FuseDebug.getInstance("_");
        if (instance == null) {
            return "";
        } else {
            int[] array = instance.getWaterfall(zoneId);
            StringBuilder returnString = new StringBuilder();
            // A waterfall of [3, 7] becomes "3,7", and an empty array yields "".
            for (int i : array) {
                returnString.append(i).append(',');
            }
            if (array.length > 0) {
                returnString.deleteCharAt(returnString.length() - 1);
            }
            return returnString.toString();
        }
    }

    public static void OverrideZone(String zoneId, int[] adapterIds) {
        // Intentionally does nothing
    }

    public static void SetUnityDebugger(String unityObject) {
        // Replaces any previous listener, and the given name becomes the game object that receives
        // every debug callback.
        FuseDebug.setDebugListener(new FuseUnityDebugCallbacks(unityObject));
    }

    public static boolean RunJsOnMraidView(String action) {
        FuseDebug instance = FuseDebug.getInstance("_");
        // Returns false without calling into FuseDebug when no instance exists.
        return (instance != null) && instance.runJsOnMRaidView(action);
    }

    public static void StartVastCacheSweep() {
        FuseDebug instance = FuseDebug.getInstance("_");
        if (instance != null) {
            instance.startVastCacheSweep();
        }
    }

    public static String GetVastCacheStatus(String id) {
        FuseDebug instance = FuseDebug.getInstance("_");
        return (instance == null) ? "" : instance.getVastCacheStatus(id);
    }
}
