/*
 * Bridges a host runtime to Android services through a context and Activity stored in static
 * fields by the constructor: clipboard read and write, locale codes, running a child process,
 * reflective property lookup, interface address checks, uptime, a debug/emulator flag word, the
 * app settings screen and a spinner overlay. Clipboard calls made off the main thread are posted
 * to the Activity's UI thread, and the caller blocks on a CountDownLatch until the posted task
 * counts it down. startActivityIndicator stores the spinner's geometry in fields that the UI
 * thread reads later, where the last applied size and position are cached so unchanged values skip
 * a layout update. Methods that use the context need the constructor to have run first.
 */
package com.tellelix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.framgia.android.emulator.EmulatorDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * One instance is expected; its static fields are shared, so constructing another replaces the
 * context, Activity and layout that all instances see.
 */
public class NativePlugin {
    /**
     * Last-constructed instance, handed out by getInstance.
     */
    private static NativePlugin npInstance;
    private static Activity mActivity;
    /**
     * The Activity's content view, kept only when it is a FrameLayout; the spinner is added to it.
     */
    private static FrameLayout mFrameLayout;
    private static Context mContext;
    private FrameLayout.LayoutParams progressLayoutParams;
    private ProgressBar mProgress;

    /**
     * Index into PROGRESS_STYLES, clamped to 0..3 when the spinner is created.
     */
    private int activityIndicatorStyle;
    private float activityIndicatorScale;
    /**
     * Spinner centre as a fraction of the layout's width and height; 0.5, 0.5 is the middle.
     */
    private float activityScreenX;
    private float activityScreenY;
    private static final int[] PROGRESS_STYLES = {
            android.R.attr.progressBarStyleLarge,
            android.R.attr.progressBarStyleSmall,
            android.R.attr.progressBarStyleLargeInverse,
            android.R.attr.progressBarStyleSmallInverse
    };

    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    // Selectors accepted by getLocaleInfo
    private static final int CURRENCYSYMB = 20;
    private static final int CURRENCYCODE = 21;
    private static final int LANGUAGE = 89;
    private static final int COUNTRYCODE = 90;
    private static final int LANGUAGECODE3 = 103;
    private static final int COUNTRYCODE3 = 104;

    /**
     * A non-Activity context leaves the Activity and layout null, so UI-thread posting, blocking
     * clipboard access from background threads and the spinner all do nothing.
     */
    public NativePlugin(ContextWrapper context) {
        npInstance = this;

        mContext = context;
        if (context != null && context instanceof Activity) {
            mActivity = (Activity) context;
            View decor = mActivity.getWindow().getDecorView();
            View contentView = decor.findViewById(android.R.id.content);
            if (contentView != null && contentView instanceof FrameLayout) {
                mFrameLayout = (FrameLayout) contentView;
            }
        } else {
            mActivity = null;
            mFrameLayout = null;
        }
        activityIndicatorStyle = 0;
        activityIndicatorScale = 1.0f;
        activityScreenX = 0.5f;
        activityScreenY = 0.5f;
    }

    public static synchronized Activity getActivity() {
        return mActivity;
    }

    /**
     * Shared by the calling thread and the detector callback; getInfoState returns it after the
     * callback has run.
     */
    private static int testFlags = 0;
    /**
     * Bit 0x4 is set when the app is built debuggable. The detector callback ORs in 0x2 when it
     * reports an emulator, before this returns. Each call restarts from the debug bit alone. The
     * constructor must have run first, or mContext is null.
     */
    public static int getInfoState() {
        int debugFlag = 0;
        if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debugFlag = 0x4;
        }
        // Resets the word so a flag from an earlier call cannot carry over; a debuggable build on
        // an emulator returns 0x4 | 0x2 = 0x6.
        testFlags = debugFlag;
        final CountDownLatch detected = new CountDownLatch(1);
        EmulatorDetector.with(mActivity).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean isEmulator) {
                testFlags |= isEmulator ? 0x2 : 0x0;
                detected.countDown();
            }
        });
        // The detector answers on a thread of its own, so the result is waited for.
        await(detected);
        return testFlags;
    }

    public static synchronized NativePlugin getInstance() {
        return npInstance;
    }

    /**
     * With no Activity the runnable is dropped, so callers that wait on a latch check mActivity
     * first or they would block forever.
     */
    private void runOnUiThread(Runnable pRunnable) {
        Activity activity = NativePlugin.mActivity;
        if (activity != null) {
            activity.runOnUiThread(pRunnable);
        }
    }

    /**
     * On interrupt the flag is restored and the method returns early, so the caller reads whatever
     * the task had set so far, possibly nothing.
     */
    private static void await(CountDownLatch done) {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Object getAssets() {
        return mContext.getAssets();
    }

    /**
     * Returns the first clip item's text as UTF-8 bytes, or a zero-length array when there is no
     * clipboard service, no clip, no text, or the read throws.
     */
    public byte[] getClipboard() {
        byte[] retBytes = "".getBytes(UTF8_CHARSET);
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // Already on the main thread, so the clipboard is read directly; waiting on a posted task
        // here would deadlock.
        if( mainLooper == myLooper ) {
            ClipboardManager clipMan = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipMan != null) {
                ClipData clip = clipMan.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    try {
                        CharSequence text = item.getText();
                        if (text != null) {
                            retBytes = text.toString().getBytes(UTF8_CHARSET);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } else {
            // One-slot array so the UI-thread runnable can hand its result back to this thread.
            final String[] strings = new String[1];
            final CountDownLatch read = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipMan = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipMan != null) {
                        ClipData clip = clipMan.getPrimaryClip();
                        if (clip != null) {
                            ClipData.Item item = clip.getItemAt(0);
                            try {
                                CharSequence text = item.getText();
                                if (text != null) {
                                    strings[0] = text.toString();
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    read.countDown();
                }
            });
            // Waits for the UI thread's read; without an Activity the task was dropped.
            if (mActivity != null) await(read);
            String s = strings[0];
            retBytes = ((s != null) ? s : "").getBytes(UTF8_CHARSET);
        }
        return retBytes;
    }

    /**
     * Returns null for a selector not listed in the constants, e.g. 22. The currency cases throw
     * to the caller when the default locale has no supported country, as Currency.getInstance
     * does.
     */
    public String getLocaleInfo(int locType) {
        String ret = null;
        switch( locType ) {
            case LANGUAGE:
                ret = Locale.getDefault().getLanguage();
                break;
            case CURRENCYSYMB:
                ret = Currency.getInstance(Locale.getDefault()).getSymbol();
                break;
            case CURRENCYCODE:
                ret = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
                break;
            case COUNTRYCODE:
                ret = Locale.getDefault().getCountry();
                break;
            case COUNTRYCODE3:
                ret = Locale.getDefault().getISO3Country();
                break;
            case LANGUAGECODE3:
                ret = Locale.getDefault().getISO3Language();
                break;
        }
        return ret;
    }


    /**
     * Runs proc with the single argument sel in curDir and returns its merged stdout and stderr as
     * UTF-8 text, or an empty string if starting or waiting fails.
     */
    public String getProc(String proc, String sel, String curDir) {
        Process process = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder(proc, sel);
            pb.directory(new File(curDir));
            pb.redirectErrorStream(true);
            process = pb.start();
            try {
                // Closing the child's stdin gives it end-of-input at once instead of leaving it
                // waiting for input.
                OutputStream os = process.getOutputStream();
                if (os != null) os.close();
            } catch (Exception ignored) { }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024);
            final Process fprocess = process;
            // Reading on a separate thread lets the caller bound the wait with join; a daemon
            // thread cannot keep the JVM alive if the child hangs.
            Thread reader = new Thread(new Runnable() {
                @Override public void run() {
                    try (InputStream is = fprocess.getInputStream();
                         BufferedInputStream bis = new BufferedInputStream(is)) {
                        byte[] buf = new byte[16 * 1024];
                        int r;
                        while ((r = bis.read(buf)) > 0) {
                            baos.write(buf, 0, r);
                        }
                    } catch (Exception ignored) { }
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Give the process a bounded time to produce its output before killing it
            final long timeoutMs = 2000;
            reader.join(timeoutMs);
            // Still reading after 2000 ms, so the child is destroyed, which ends the stream, and
            // the reader gets 500 ms more to drain it; output gathered so far is still returned.
            if (reader.isAlive()) {
                process.destroy();
                reader.join(500);
            }
            return baos.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        } finally {
            if (process != null) {
                try {
                    // Runs on every path, including after a normal exit, so no child process
                    // outlives the call.
                    process.destroy();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Loads the class named cls through the app's class loader and calls its get(String) with
     * item; returns null if the class or method is missing or the call throws.
     */
    public String getProps(String item, String cls) {
        try {
            ClassLoader cl = mContext.getClassLoader();
            Class<?> systemProperties = cl.loadClass(cls);
            Method get = systemProperties.getMethod("get", String.class);
            // For a static method, Method.invoke ignores the receiver, so passing the Class object
            // works.
            return (String) get.invoke(systemProperties, item);
        } catch (Exception ignored) { }
        return null;
    }

    public long getUptime() {
        // Nanoseconds since boot, counting time spent in deep sleep.
        return SystemClock.elapsedRealtimeNanos();
    }
    public boolean hasInterfaceIp(String check) {
        boolean retVal = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;
            while( interfaces.hasMoreElements() ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName();
                // Interfaces with other names are skipped, so a matching address on them is not
                // found.
                if( name == null || (!name.startsWith("wlan0") && !name.startsWith("eth0") && !name.startsWith("tunl0")) ) {
                    continue;
                }
                Enumeration<InetAddress> addrEnum = networkInterface.getInetAddresses();
                while( addrEnum.hasMoreElements() ) {
                    InetAddress addr = addrEnum.nextElement();
                    if(addr != null) {
                        if( check.equals(addr.getHostAddress()) ) {
                            retVal = true;
                            // Leaves only the address loop; the outer loop continues but retVal
                            // stays true.
                            break;
                        }
                    }
                }
            }
        } catch(Exception ignored) { }
        return retVal;
    }

    public void killApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if the process is still running after killProcess.
        System.exit(0);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + mContext.getPackageName());
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    /**
     * Decodes the bytes as UTF-8 and sets them as a plain-text clip; returns true only when the
     * clip was set.
     */
    public boolean setClipboard(final byte[] byteArray) {
        final String copyText = new String(byteArray, UTF8_CHARSET);
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if( isMainThread ) {
            ClipboardManager clipMan = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipMan != null) {
                ClipData clip = ClipData.newPlainText("Your OTP", copyText);
                if (clip != null) {
                    clipMan.setPrimaryClip(clip);
                    return true;
                }
            }
            return false;
        } else {
            final boolean[] ret = new boolean[1];
            final CountDownLatch written = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipMan = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipMan != null) {
                        ClipData clip = ClipData.newPlainText("Your OTP", copyText);
                        if (clip != null) {
                            clipMan.setPrimaryClip(clip);
                            ret[0] = true;
                        }
                    }
                    written.countDown();
                }
            });
            // Without an Activity the task was dropped, so false is returned at once.
            if (mActivity != null) await(written);
            return ret[0];
        }
    }

    /**
     * Parameters go into fields before posting, so the runnable reads whatever the latest call
     * stored when it runs. Nothing happens without a FrameLayout content view.
     */
    public void startActivityIndicator(float x, float y, int style, float scale) {
        activityIndicatorStyle = style;
        activityIndicatorScale = scale;
        activityScreenX = x;
        activityScreenY = y;
        if( mFrameLayout != null ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        View fl = mFrameLayout;
                        int fw = fl.getWidth(), fh = fl.getHeight();

                        // Size is 7% of each layout dimension times scale: for a 1080x1920 layout
                        // at scale 1, 75.6 and 134.4 truncate to 75x134.
                        int progressWidth = (int)(0.07f*fw*activityIndicatorScale), progressHeight = (int)(0.07f*fh*activityIndicatorScale);
                        // Offsets centre the spinner on the fraction point: with x = y = 0.5 and
                        // layout origin 0, left = 540 - 37 = 503 and top = 960 - 67 = 893.
                        final int progressLeft = fl.getLeft() + (int)(fw*activityScreenX) - progressWidth / 2;
                        final int progressTop = fl.getTop() + (int)(fh*activityScreenY) - progressHeight / 2;

                        ProgressBar progress = mProgress;
                        if (progress == null) {
                            // The style applies only when the bar is created; a later call with a
                            // different style keeps the existing bar until stopActivityIndicator
                            // clears it.
                            final int progressStyle = PROGRESS_STYLES[Math.max(0, Math.min(activityIndicatorStyle, PROGRESS_STYLES.length - 1))];
                            progress = new ProgressBar(mContext, null, progressStyle);
                            mProgress = progress;

                            progress.setIndeterminate(true);
                            progressLayoutParams = new FrameLayout.LayoutParams(progressWidth, progressHeight);

                            progressLayoutParams.setMargins(progressLeft, progressTop, 0, 0);

                            mFrameLayout.addView(progress, progressLayoutParams);
                            progress.setVisibility(View.VISIBLE);
                            mFrameLayout.bringChildToFront(progress);

                            lastPw = progressWidth;
                            lastPh = progressHeight;
                            lastPx = progressLeft;
                            lastPy = progressTop;
                        } else {
                            // Compares against the geometry last applied, so a repeated call with
                            // the same values causes no layout pass.
                            boolean changedSize = (progressWidth != lastPw || progressHeight != lastPh);
                            boolean changedPos  = (progressLeft != lastPx || progressTop  != lastPy);

                            if (changedSize) {
                                progressLayoutParams.width = progressWidth;
                                progressLayoutParams.height = progressHeight;
                            }
                            if (changedPos || changedSize) {
                                progressLayoutParams.setMargins(progressLeft, progressTop, 0, 0);
                                progress.setLayoutParams(progressLayoutParams);

                                lastPw = progressWidth;
                                lastPh = progressHeight;
                                lastPx = progressLeft;
                                lastPy = progressTop;
                            }

                            if (progress.getVisibility() != View.VISIBLE) {
                                progress.setVisibility(View.VISIBLE);
                            }
                            int cnt = mFrameLayout.getChildCount();
                            // Re-raises the spinner only if another child was added above it since
                            // it was shown.
                            if (cnt > 0 && mFrameLayout.getChildAt(cnt - 1) != progress) {
                                mFrameLayout.bringChildToFront(progress);
                            }
                        }
                    } catch (Exception ignored) { }
                }
            });
        }
    }

    /**
     * Removes the bar and clears its layout params and cache, so the next start builds a fresh bar
     * with the current style; nothing happens if none is shown.
     */
    public void stopActivityIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress = mProgress;
                if( progress != null ) {
                    try {
                        if (mFrameLayout != null) {
                            mFrameLayout.removeView(progress);
                        }
                        mProgress = null;
                        progressLayoutParams = null;
                        lastPw = -1; lastPh = -1; lastPx = Integer.MIN_VALUE; lastPy = Integer.MIN_VALUE;
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Geometry last applied to the spinner. Positions reset to Integer.MIN_VALUE because any real
     * offset, even a negative one, must differ from the reset value.
     */
    private int lastPw = -1, lastPh = -1, lastPx = Integer.MIN_VALUE, lastPy = Integer.MIN_VALUE;
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
}
