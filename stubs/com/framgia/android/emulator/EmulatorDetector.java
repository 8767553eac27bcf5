// Replacement for the emulator-detection library (not served): decides from the device's own
// android.os.Build values, the ones an emulator reports, and answers once per detect, on a
// thread of its own, as the library does.
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;

public class EmulatorDetector {
    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    /** The device's own properties decide, so the context is not needed. */
    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    public void detect(OnEmulatorDetectorListener listener) {
        new Thread(() -> listener.onResult(isEmulator())).start();
    }

    private static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
