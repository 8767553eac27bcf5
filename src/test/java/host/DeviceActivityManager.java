/*
 * Each pid in the request gets its own MemoryInfo, and all of them hold the same figure: the Pss
 * of the JVM that reads the file, in kilobytes, placed in otherPss.
 */
package host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The device's process memory figures: this JVM's proportional set size, from /proc. */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws java.io.IOException {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
                // The line reads "Pss:", the number, then "kB", so field 1 is the number. Without
                // such a line, otherPss stays 0.
                if (line.startsWith("Pss:")) infos[i].otherPss = Integer.parseInt(line.split("\\s+")[1]);
            }
        }
        return infos;
    }
}
