/*
 * Tests LMKDetection's static reports on memory pressure, device state and past process exits,
 * with system service values set through Robolectric shadows. setUp resets every non-final static
 * field to its type's default, so each test starts as a new process would. It also points
 * UnityPlayer.currentActivity at a fresh activity.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.system.OsConstants;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class LMKDetectionTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A new process: LMKDetection's static state starts empty.
        for (Field f : LMKDetection.class.getDeclaredFields()) {
            // Final statics cannot be set this way, and instance fields hold no static value to
            // reset.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            // A one-element array of a primitive type holds that type's default (0 or false),
            // which gives the reset value without a case for each type. Reference fields are set
            // to null.
            f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void memoryPressureChangesTheTrimLevelAndCountsWarnings() {
        // Idling runs any registration posted to the main thread before the trim events arrive.
        LMKDetection.registerCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        // Level 5 updates the trim level without counting a warning. Level 15 below both updates
        // it and counts one.
        activity.onTrimMemory(5);
        assertEquals(5, LMKDetection.getTrimLevel());
        assertEquals(0, LMKDetection.getMemoryWarningCount());
        activity.onTrimMemory(15);
        assertEquals(15, LMKDetection.getTrimLevel());
        assertEquals(1, LMKDetection.getMemoryWarningCount());
        assertTrue(LMKDetection.getLastMemoryWarning() > 0);
        // onLowMemory is recorded as trim level 80 and also counts as a warning.
        activity.onLowMemory();
        assertEquals(80, LMKDetection.getTrimLevel());
        assertEquals(2, LMKDetection.getMemoryWarningCount());
    }

    @Test
    public void deviceFiguresComeFromTheSystemServices() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2 GiB is available and the threshold is 256 MiB. Total memory of 6,000,000,000 bytes
        // divided by 1,048,576 and truncated gives the 5722 MB expected below.
        info.availMem = 2L << 30;
        info.threshold = 1L << 28;
        info.totalMem = 6_000_000_000L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(3);
        shadowOf(activity.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55);
        // 512 available blocks at the shadow's 4096-byte block size make 2,097,152 bytes, which is
        // the 2 MB expected below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 512);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);

        assertEquals(2L << 30, LMKDetection.getAvailableMemoryBytes());
        assertEquals(5722, LMKDetection.getTotalMemoryMB());
        long[] snapshot = LMKDetection.fillMemorySnapshot();
        // Index 0 must be a positive multiple of the 4096-byte page size set through sysconf.
        // Indices 3 to 5 carry the MemoryInfo values unchanged.
        assertTrue(snapshot[0] > 0 && snapshot[0] % 4096 == 0);
        assertEquals(2L << 30, snapshot[3]);
        assertEquals(1L << 28, snapshot[4]);
        assertEquals(6_000_000_000L, snapshot[5]);
        assertEquals(3, LMKDetection.getThermalStatus());
        assertEquals(55, LMKDetection.getBatteryLevel());
        assertEquals(2, LMKDetection.getAvailableDiskMB());
        // The activity is set up and resumed, so the process reports foreground importance.
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, LMKDetection.getProcessImportance());
        assertEquals(0, Long.parseLong(LMKDetection.getBootId()) % 10000);
    }

    /**
     * Each exit is given status 9, which pollExitReasons reports as its subreason.
     */
    private void exit(String process, long time, int reason, String description) {
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setTimestamp(time).setReason(reason).setStatus(9).setDescription(description).build());
    }

    @Test
    public void pollExitReasonsListsTheMainProcessExitsSinceATimeOldestFirst() {
        // With no recorded exits the result is an empty string, not an empty JSON array.
        assertEquals("", LMKDetection.pollExitReasons(0, 10));
        String pkg = activity.getPackageName();
        exit(pkg, 1000, ApplicationExitInfo.REASON_CRASH, "too old");
        exit(pkg, 2000, ApplicationExitInfo.REASON_LOW_MEMORY, "first");
        // This exit belongs to another process of the app and is left out, because only the main
        // process name matches.
        exit(pkg + ":remote", 2500, ApplicationExitInfo.REASON_CRASH, "other process");
        exit(pkg, 3000, ApplicationExitInfo.REASON_ANR, "say \"no\" \\ here");
        // Exits at or after time 2000 are kept, so the one at 1000 is dropped, and they are listed
        // oldest first. Quotes and backslashes in descriptions are JSON-escaped, and the memory
        // figures come out as 0 because the shadow leaves them unset.
        assertEquals("[{\"timestamp\":2000,\"reason\":3,\"subreason\":9,\"importance\":0,\"rss\":0,\"pss\":0,"
                + "\"processStateSummary\":0,\"description\":\"first\"},{\"timestamp\":3000,\"reason\":6,\"subreason\":9,"
                + "\"importance\":0,\"rss\":0,\"pss\":0,\"processStateSummary\":0,\"description\":\"say \\\"no\\\" \\\\ here\"}]",
                LMKDetection.pollExitReasons(2000, 10));
    }
}
