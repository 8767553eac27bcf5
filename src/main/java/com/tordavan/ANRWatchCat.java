package com.tordavan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Unity's entry points to the crash reporter: installs UnhandledExceptionHandler and hands it
 * the report's info and flags, stop and exit.
 */
public class ANRWatchCat {
    /** Held while a crash report is written. */
    static final Object mSync = new Object();

    private static Context sContext;
    private static UnhandledExceptionHandler sHandler;

    public static void install(Context context, int reporters, int depth, int exit, int retry,
                               int ctrl, String path, String ver) {
        sContext = context;
        sHandler = new UnhandledExceptionHandler(reporters, depth, exit, retry, ctrl, path, ver);
    }

    public static void setInfo(String info) {
        sHandler.setInfo(info);
    }

    public static void setFlags(int flags) {
        sHandler.setFlags(flags);
    }

    public static void stop() {
        sHandler.stop();
    }

    public static void exit() {
        sHandler.exit();
    }

    /** Schedules the app's launch activity to start again once this process has ended. */
    static void restartApp() {
        Intent intent = sContext.getPackageManager().getLaunchIntentForPackage(sContext.getPackageName());
        if (intent == null)
            intent = new Intent(sContext, sContext.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(sContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pending);
        Log.i("ANRWatchCat", "restart scheduled: " + intent);
    }
}
