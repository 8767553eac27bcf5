/*
 * Bridges a native host to Android services: clipboard text, an on-screen loading spinner, memory
 * figures, locale strings, system properties, child-process output, and debug and emulator status.
 * The constructor stores the context, the activity and its content FrameLayout in static fields,
 * so the most recent instance decides what every method works against, including the static
 * getInfoState, getInstance and getActivity, and it must run before any of them. UI work is posted
 * to the activity's UI thread and is dropped when the context is not an Activity. Clipboard text
 * crosses the boundary as UTF-8 byte arrays and other text as Strings.
 */
package com.tordavan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.framgia.android.emulator.EmulatorDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class NativePlugin {
    private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Reused buffer returned by getMemStats, all in bytes: index 0 is process PSS, 1 and 2 are
     * native heap allocated and total size, and 3 to 5 are available memory, low-memory threshold
     * and total memory.
     */
    private final long[] memStats = new long[6];
    private ProgressBar mProgress;
    private int activityIndicatorStyle;
    private float activityIndicatorScale;
    private float activityScreenX;
    private float activityScreenY;
    private static int testFlags = 0;
    private static Context mContext;
    private static FrameLayout mFrameLayout;
    private static Activity mActivity;
    private static NativePlugin npInstance;

    /**
     * Only an Activity yields a content FrameLayout for the spinner; any other context clears both
     * static view fields, which turns the indicator off for every caller.
     */
    public NativePlugin(ContextWrapper ctx) {
        npInstance = this;
        mContext = ctx;
        if (ctx != null && ctx instanceof Activity) {
            mActivity = (Activity)ctx;
            View content = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            if (content != null && content instanceof FrameLayout)
                mFrameLayout = (FrameLayout)content;
        } else {
            mFrameLayout = null;
            mActivity = null;
        }
        activityIndicatorStyle = 0;
        activityIndicatorScale = 1.0F;
        activityScreenX = 0.5F;
        activityScreenY = 0.5F;
        // Prepares a Looper for the constructing thread only; the clipboard methods test
        // Looper.myLooper() on their own calling thread, so a thread without one reads empty text
        // or gets false.
        if(Looper.myLooper() == null)
            Looper.prepare();
    }

    public void killApplication() {
        Runtime.getRuntime().exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen picks the app from a Uri of "package:" followed by the package name.
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        mContext.startActivity(intent);
    }

    /**
     * Reads only the first clip item; with no Looper, no clipboard service, no clip, no text or a
     * failure while reading, the result is an empty array.
     */
    public byte[] getClipboard() {
        String s = "";
        if (Looper.myLooper() != null) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    try {
                        CharSequence t = item.getText();
                        if (t != null)
                                s = t.toString();
                    } catch (Throwable th) {
                    }
                }
            }

        }
        return s.getBytes(UTF8_CHARSET);
    }

    /**
     * Returns true once the text is set as a plain-text clip, and false when this thread has no
     * Looper or no clipboard service is available.
     */
    public boolean setClipboard(byte[] b) {
        String s = new String(b, UTF8_CHARSET);
        if (Looper.myLooper() != null) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Your OTP", s);
                if (clip != null) {
                    clipboard.setPrimaryClip(clip);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the runnable when no Activity was given, so starting and stopping the indicator then
     * do nothing.
     */
    private void runOnUiThread(Runnable runnable){
        if(mActivity != null){
            mActivity.runOnUiThread(runnable);
        }
    }

    /**
     * The fields are stored before posting and read when the runnable runs, so the latest call
     * made before it runs decides the layout.
     */
    public void startActivityIndicator(float screenX, float screenY,
                                       int indicatorStyle, float indicatorScale) {
        activityIndicatorStyle = indicatorStyle;
        activityIndicatorScale = indicatorScale;
        activityScreenX = screenX;
        activityScreenY = screenY;

        if (mFrameLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        View parent = mFrameLayout;
                        int parentWidth = parent.getWidth();
                        int parentHeight = parent.getHeight();
                        // Each side is 7% of the parent times the scale, centred on the fractional
                        // point; for a 1000x2000 parent at (0,0), scale 1 and point (0.5, 0.5), w
                        // is 70, h is 140, left is 500 - 35 = 465 and top is 1000 - 70 = 930.
                        int w = (int) (parentWidth * 0.07F * activityIndicatorScale);
                        int h = (int) (parentHeight * 0.07F * activityIndicatorScale);
                        int left = parent.getLeft() + (int) (parentWidth * activityScreenX) - w / 2;
                        int top = parent.getTop() + (int) (parentHeight * activityScreenY) - h / 2;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                        params.setMargins(left, top, left + w, top + h);

                        // The style applies only when the bar is created; later calls while it is
                        // shown just move and resize it. A style index outside 0 to 3 throws
                        // inside the try, so no bar is added.
                        if (mProgress == null) {
                            int[] styleValues = {
                                    android.R.attr.progressBarStyleLarge,
                                    android.R.attr.progressBarStyleSmall,
                                    android.R.attr.progressBarStyleLargeInverse,
                                    android.R.attr.progressBarStyleSmallInverse};
                            mProgress = new ProgressBar(mContext, null,
                                    styleValues[activityIndicatorStyle]);
                            mProgress.setIndeterminate(true);
                            mFrameLayout.addView(mProgress, params);
                            mProgress.setVisibility(View.VISIBLE);
                            mFrameLayout.bringChildToFront(mProgress);
                        } else {
                            mProgress.setLayoutParams(params);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Clearing mProgress lets the next startActivityIndicator build a new bar with the current
     * style.
     */
    public void stopActivityIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    try {
                        mProgress.setVisibility(View.GONE);
                        if (mFrameLayout != null)
                            mFrameLayout.removeView(mProgress);
                        mProgress = null;
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Each level adds figures: 0 fills indices 1 and 2, 1 adds 3 to 5, 2 adds PSS (kilobytes times
     * 1024), and 3 on Android 10 or later keeps the larger of that and Debug.getPss(). A negative
     * level changes nothing, and entries not refreshed keep earlier values in the same returned
     * array.
     */
    public long[] getMemStats(int detailLevel) {
        if (detailLevel >= 0) {
            memStats[1] = Debug.getNativeHeapAllocatedSize();
            memStats[2] = Debug.getNativeHeapSize();
            if (detailLevel >= 1) {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(memoryInfo);
                    memStats[3] = memoryInfo.availMem;
                    memStats[4] = memoryInfo.threshold;
                    memStats[5] = memoryInfo.totalMem;
                    if (detailLevel >= 2) {
                        Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
                        memStats[0] = mi[0].getTotalPss() * 1024L;

                        if (detailLevel >= 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            long totalPss = Debug.getPss() * 1024L;
                            if (totalPss > memStats[0])
                                memStats[0] = totalPss;

                        }
                    }

                }
            }
        }
        return memStats;
    }

    public Object getAssets() {
        return mContext.getAssets();
    }

    // 4: debuggable build, 2: running on an emulator
    public static int getInfoState() {
        // Assigning rather than merging means each call starts from only the debuggable bit.
        testFlags = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 4 : 0;
        // Blocks the current thread until the detector's listener counts the latch down.
        final CountDownLatch detected = new CountDownLatch(1);
        EmulatorDetector.with(mActivity).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean isEmulator) {
                // The detector answers on a thread of its own; getInfoState waits for this.
                testFlags |= isEmulator ? 2 : 0;
                detected.countDown();
            }
        });
        try {
            detected.await();
        } catch (InterruptedException e) {
            // On interruption the status is restored and the flags return without waiting, so the
            // emulator bit may be missing.
            Thread.currentThread().interrupt();
        }
        return testFlags;
    }

    public long getUptime() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Runs proc with the single argument sel in curDir and returns stdout and stderr together; on
     * any failure it returns what was read so far, possibly empty, and the child is destroyed in
     * every case.
     */
    public String getProc(String proc, String sel, String curDir) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(proc, sel);
            builder.directory(new File(curDir));
            builder.redirectErrorStream(true);
            process = builder.start();
            try (InputStream inputStream = process.getInputStream()) {
                byte[] tmpBuf = new byte[1024];
                int nLen;
                // Bytes are kept and decoded once, so a character split between reads stays whole.
                while ((nLen = inputStream.read(tmpBuf)) > 0) {
                    out.write(tmpBuf, 0, nLen);
                }
            }
        } catch(Exception e) {
        } finally {
            if (process != null)
                process.destroy();
        }
        return new String(out.toByteArray(), UTF8_CHARSET);
    }

    /**
     * Loads the class named cls through the app's class loader and calls its static get(String)
     * with item; a missing class or method, or any other failure, gives null.
     */
    public String getProps(String item, String cls) {
        String value = null;
        try {
            Class<?> systemPropertiesClass =
                    mContext.getClassLoader().loadClass(cls);
            Method get = systemPropertiesClass.getMethod("get", String.class);
            value = (String) get.invoke(systemPropertiesClass, item);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Only the six listed keys give a value from the default locale; other keys give null.
     * Currency.getInstance throws IllegalArgumentException when the locale has no supported
     * country, and that reaches the caller.
     */
    public String getLocaleInfo(int key) {
        String info = null;
        switch (key) {
            case 20:
                info = Currency.getInstance(Locale.getDefault()).getSymbol();
                break;
            case 21:
                info = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
                break;
            case 89:
                info = Locale.getDefault().getLanguage();
                break;
            case 90:
                info = Locale.getDefault().getCountry();
                break;
            case 103:
                info = Locale.getDefault().getISO3Language();
                break;
            case 104:
                info = Locale.getDefault().getISO3Country();
                break;
        }
        return info;
    }

    public static synchronized NativePlugin getInstance() {
        return npInstance;
    }

    public static synchronized Activity getActivity() {
        return mActivity;
    }
}
