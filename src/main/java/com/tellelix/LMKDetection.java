/*
 * Static queries, called with no arguments from the Unity side, that report process memory,
 * memory-pressure callbacks, thermal state, free disk, battery level, process importance, a boot
 * identifier and past process exit reasons. The application context, package name, page size and
 * system services are resolved lazily from UnityPlayer.currentActivity and cached in volatile
 * static fields, so nothing works until Unity has a current activity. registerCallbacks must be
 * called once an activity exists for the trim-level and memory-warning getters to report anything
 * other than their zero defaults. Most queries catch exceptions and return 0, -1 or an empty
 * string instead of throwing.
 */
package com.tellelix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import com.unity3d.player.UnityPlayer;

import java.io.RandomAccessFile;
import java.util.List;

public class LMKDetection {

    /**
     * Set together with sPackageName by appContext, so a non-null context always means the package
     * name is known too.
     */
    private static volatile Context sAppContext;
    private static volatile ActivityManager sActivityManager;
    private static volatile PowerManager sPowerManager;
    private static volatile BatteryManager sBatteryManager;
    /**
     * Zero means the page size has not been read yet; readRssBytes fills it on first success.
     */
    private static volatile long sPageSize;
    private static volatile boolean sRegistered;
    private static volatile int sTrimLevel;
    private static volatile int sMemoryWarningCount;
    /**
     * Seconds since boot as a fraction, e.g. elapsedRealtime 123456 ms is stored as 123.456.
     */
    private static volatile double sLastMemoryWarningAt;
    private static volatile String sPackageName;

    /**
     * Returns null while Unity has no current activity, and that null is not cached, so later
     * calls retry.
     */
    private static Context appContext() {
        Context ctx = sAppContext;
        if (ctx != null) return ctx;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return null;
        ctx = activity.getApplicationContext();
        sAppContext = ctx;
        sPackageName = activity.getPackageName();
        return ctx;
    }

    /**
     * Same lazy pattern as appContext; a failed lookup is retried on the next call.
     */
    private static ActivityManager activityManager() {
        ActivityManager am = sActivityManager;
        if (am != null) return am;
        Context ctx = appContext();
        if (ctx == null) return null;
        am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        sActivityManager = am;
        return am;
    }

    public static void registerCallbacks() {
        // Only the first call with an activity registers; the flag is set after the activity check.
        if (sRegistered) return;

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        sRegistered = true;

        // Registration is posted to the UI thread, so the getters can still read zero for a short
        // time after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.registerComponentCallbacks(new ComponentCallbacks2() {
                    @Override
                    public void onTrimMemory(int level) {
                        sTrimLevel = level;
                        // Levels below TRIM_MEMORY_RUNNING_LOW only update sTrimLevel; at or above
                        // it the warning count and time also change.
                        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                            sMemoryWarningCount++;
                            sLastMemoryWarningAt = SystemClock.elapsedRealtime() / 1000.0;
                        }
                    }

                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onLowMemory() {
                        // onLowMemory is recorded as the highest trim level and counts as a
                        // warning.
                        sTrimLevel = ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
                        sMemoryWarningCount++;
                        sLastMemoryWarningAt = SystemClock.elapsedRealtime() / 1000.0;
                    }
                });
            }
        });
    }

    public static int getTrimLevel() {
        return sTrimLevel;
    }

    public static int getMemoryWarningCount() {
        return sMemoryWarningCount;
    }

    public static double getLastMemoryWarning() {
        return sLastMemoryWarningAt;
    }

    /**
     * Reads the second field of /proc/self/statm, the resident page count, and scales it by the
     * page size, e.g. 25000 pages × 4096 bytes = 102,400,000 bytes. A missing line, too few fields
     * or any parse or I/O error yields 0.
     */
    private static long readRssBytes() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/self/statm", "r");
            try {
                String line = reader.readLine();
                if (line == null) return 0;
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2) return 0;
                long rssPages = Long.parseLong(parts[1]);
                long pageSize = sPageSize;
                // sysconf runs once; later calls reuse the cached size.
                if (pageSize == 0) {
                    pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
                    sPageSize = pageSize;
                }
                return rssPages * pageSize;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getAvailableMemoryBytes() {
        try {
            ActivityManager am = activityManager();
            if (am == null) return 0;
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            return memInfo.availMem;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns resident set size from readRssBytes, the same value as slot 0 of fillMemorySnapshot.
     */
    public static long getPhysicalMemoryBytes() {
        return readRssBytes();
    }

    // Returns: [0]=RSS, [1]=NativeHeapAlloc, [2]=NativeHeapSize, [3]=AvailRAM, [4]=Threshold, [5]=TotalRAM
    public static long[] fillMemorySnapshot() {
        // The array starts zeroed, so slots 3 to 5 stay 0 when no ActivityManager is available.
        long[] result = new long[6];
        try {
            result[0] = readRssBytes();
            result[1] = Debug.getNativeHeapAllocatedSize();
            result[2] = Debug.getNativeHeapSize();
            ActivityManager am = activityManager();
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                result[3] = memInfo.availMem;
                result[4] = memInfo.threshold;
                result[5] = memInfo.totalMem;
            }
        } catch (Exception e) {
            // fields before the throw point keep their values
        }
        return result;
    }

    public static int getTotalMemoryMB() {
        try {
            ActivityManager am = activityManager();
            if (am == null) return 0;
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            // Integer division truncates, e.g. 6,000,000,000 bytes / 1,048,576 gives 5722 MB.
            return (int) (memInfo.totalMem / (1024 * 1024));
        } catch (Exception e) {
            return 0;
        }
    }

    // Returns: -1=unsupported, 0=NONE, 1=LIGHT, 2=MODERATE, 3=SEVERE,
    //          4=CRITICAL, 5=EMERGENCY, 6=SHUTDOWN
    public static int getThermalStatus() {
        // Thermal status needs API 29; older devices get -1, the same value as a failed lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
        try {
            PowerManager pm = sPowerManager;
            if (pm == null) {
                Context ctx = appContext();
                if (ctx == null) return -1;
                pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm == null) return -1;
                sPowerManager = pm;
            }
            return pm.getCurrentThermalStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getAvailableDiskMB() {
        try {
            // Measures the data partition; -1 on failure keeps errors apart from a genuinely full
            // disk reporting 0.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return (int) (stat.getAvailableBytes() / (1024 * 1024));
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getProcessImportance() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // Fills the importance of the calling process without needing a context.
            ActivityManager.getMyMemoryState(info);
            return info.importance;
        } catch (Exception e) {
            // A failure reads as foreground.
            return ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
    }

    public static String getBootId() {
        try {
            // Wall-clock time minus time since boot gives the boot instant, rounded down to 10
            // seconds so readings a few milliseconds apart usually give the same string, e.g.
            // 123,456 ms becomes 120,000.
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            return String.valueOf((bootTime / 10000) * 10000);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getBatteryLevel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BatteryManager bm = sBatteryManager;
                if (bm == null) {
                    Context ctx = appContext();
                    if (ctx == null) return -1;
                    bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
                    if (bm != null) {
                        sBatteryManager = bm;
                    }
                }
                if (bm != null) {
                    int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // A zero or negative capacity falls through to the sticky battery broadcast
                    // below.
                    if (level > 0) return level;
                }
            }
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) return -1;
            // With a null receiver this returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            Intent batteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) return -1;
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales to percent, e.g. level 45 of scale 50 gives 90; a scale of 0 throws and is
            // caught as -1.
            return (level * 100) / scale;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds a JSON array of exit records at or after sinceEpochMs for this package, or returns an
     * empty string on API levels below 30, before a context exists, or when nothing matches.
     */
    public static String pollExitReasons(long sinceEpochMs, int maxCount) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        try {
            ActivityManager am = activityManager();
            if (am == null) return "";

            // Filled by appContext, which the activityManager call above has just tried.
            String pkg = sPackageName;
            if (pkg == null) return "";

            // A pid of 0 asks for exits of every process of the package, up to maxCount.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(pkg, 0, maxCount);
            if (exits == null || exits.isEmpty()) return "";

            // Emit entries in reverse list order
            StringBuilder sb = new StringBuilder(exits.size() * 200 + 2);
            sb.append("[");
            boolean first = true;
            // The platform lists exits newest first, so walking backwards writes them oldest
            // first.
            for (int i = exits.size() - 1; i >= 0; i--) {
                ApplicationExitInfo e = exits.get(i);
                // Only entries for the main process (or without a process name)
                String procName = e.getProcessName();
                if (procName != null && !procName.equals(pkg)) continue;
                long ts = e.getTimestamp();
                // Entries exactly at sinceEpochMs are kept.
                if (ts < sinceEpochMs) continue;
                if (!first) sb.append(",");
                first = false;
                sb.append("{");
                sb.append("\"timestamp\":").append(ts);
                sb.append(",\"reason\":").append(e.getReason());
                // The "subreason" key carries getStatus(), the exit status or signal number.
                sb.append(",\"subreason\":").append(e.getStatus());
                sb.append(",\"importance\":").append(e.getImportance());
                sb.append(",\"rss\":").append(e.getRss());
                sb.append(",\"pss\":").append(e.getPss());
                // Always written as 0.
                sb.append(",\"processStateSummary\":0");
                String desc = e.getDescription();
                sb.append(",\"description\":\"");
                if (desc != null) {
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled again: a"b becomes a\"b.
                    sb.append(desc.replace("\\", "\\\\").replace("\"", "\\\""));
                }
                sb.append("\"");
                sb.append("}");
            }
            sb.append("]");
            // If every entry was filtered out, first is still true and an empty string is returned
            // instead of "[]".
            return first ? "" : sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
