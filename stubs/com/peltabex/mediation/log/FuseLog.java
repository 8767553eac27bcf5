// Stand-in of the mediation SDK's log (an ad service's SDK, not rebuilt here): writes to
// android.util.Log and keeps a bounded history of "level,tag,message" entries.
package com.peltabex.mediation.log;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public class FuseLog {
    private static final int HISTORY = 500;
    private static final Deque<String> history = new ArrayDeque<>();

    private static synchronized void keep(String level, String tag, String message) {
        if (history.size() == HISTORY) history.removeFirst();
        history.addLast(level + "," + tag + "," + message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
        keep("v", tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
        keep("e", tag, error == null ? message : message + " " + error);
    }

    public static synchronized void clearBuffer() {
        history.clear();
    }

    public static synchronized String[] getLogHistory() {
        return history.toArray(new String[0]);
    }
}
