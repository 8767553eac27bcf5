/*
 * Records uncaught exceptions for the whole process by installing itself as the default handler
 * and keeping the previous one. For an Exception it writes a one-line JSON report to mPath when
 * reporters are nonzero, may call ANRWatchCat.restartApp, then exits the process; any other
 * Throwable goes to the previous handler through finish. After stop() an exception is recorded but
 * neither reported nor forwarded. setInfo, setFlags and exit change what later reports contain.
 */
package com.tordavan;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private int mDepth;
    private int mReporters;
    private int mExit;
    private String mPath;
    private String mVer;
    private String mInfo;
    private int mRetry;
    private int mCtrl;
    private Locale mLoc;

    private final Thread.UncaughtExceptionHandler mBaseHandler;

    private volatile boolean mShouldStop = false;
    private boolean mIsExit = false;

    private Thread mLastCaughtBackgroundExceptionThread;
    private Throwable mLastCaughtBackgroundException;

    private boolean mPaused = false;
    private boolean mSuspended = false;
    /**
     * Starts true, so reports carry "offline":true until setFlags is called without bit 8.
     */
    private boolean mOffline = true;

    public UnhandledExceptionHandler(int reporters, int depth, int exit, int retry,
                                     int ctrl, String path, String ver)
    {
        mReporters = reporters;
        mDepth = depth;
        mExit = exit;
        mRetry = retry;
        mPath = path;
        mVer = ver;
        mCtrl = ctrl;
        mLoc = Locale.US;

        // The previous default is captured before replacing it so finish can pass non-Exception
        // throwables on.
        mBaseHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        mLastCaughtBackgroundExceptionThread = thread;
        mLastCaughtBackgroundException = ex;
        if (mShouldStop)
            finish();
        else {
            if (ex instanceof Exception) {
                if (mReporters != 0) {
                    String report = getReport(thread, ex);
                    if (report != null) {
                        synchronized(ANRWatchCat.mSync) {
                            // The file is written while holding ANRWatchCat.mSync, and PrintWriter
                            // replaces any existing file at mPath; a write failure is ignored so
                            // the exit still happens.
                            try (PrintWriter writer = new PrintWriter(mPath)) {
                                writer.print(report);
                                writer.flush();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // exit() sets mExit to 0, so no restart is requested once the app is already
                // exiting.
                if (mExit > 0)
                    ANRWatchCat.restartApp();
                Runtime.getRuntime().exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            } else
                finish();
        }
    }

    String getReport(Thread thread, Throwable ex) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        // Locale.US keeps number formatting fixed. Paused alone adds "paused":1, paused and
        // suspended add "paused":2, and suspended alone adds nothing; for example setFlags(6)
        // yields ,"paused":2. mVer and mInfo are inserted unescaped, and a null prints as null.
        ps.printf(mLoc, "{\"title\":\"JException Report\",\"ver\":\"%s\",\"time\":%d," +
                        "\"device\":\"X\"%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"%s\",\"info\":\"%s\",",
                mVer, System.currentTimeMillis(), (mIsExit ? ",\"onexit\":true" : ""),
                (mPaused ? (mSuspended ? ",\"paused\":2" : ",\"paused\":1") : ""),
                (mOffline ? ",\"offline\":true" : ""),
                mRetry,
                ex.getClass().getName(), mInfo);
        String msg = ex.getMessage();
        if ((msg != null) && !msg.isEmpty()) {
            // Quotes become backticks and newlines become '|', keeping the message on one line
            // inside its JSON string; backslashes, tabs and carriage returns are escaped.
            ps.printf(mLoc, "\"msg\":\"%s\",", msg.replace("\\", "\\\\").replace('\'', '`').replace('"', '`')
                    .replace("\n", "|").replace("\t", "\\t").replace("\r", "\\r"));
        }

        ps.printf(mLoc, "\"callstacks\":[{\"name\":\"%s\",\"state\":\"%s\"",
                thread.getName(), thread.getState());

        StackTraceElement[] arr = ex.getStackTrace();
        if (arr.length > 0) {
            ps.print(",\"callstack\":[");
            try {
                // At most mDepth frames are written, top of stack first; with 40 frames and mDepth
                // 10 only the first 10 appear, and a depth of 0 or less leaves an empty array.
                int maxLen = (arr.length < mDepth) ? arr.length : mDepth;
                for (int i = 0; i < maxLen; ++i) {
                    if (i != 0)
                        ps.print(",");
                    StackTraceElement elem = arr[i];
                    if (elem.isNativeMethod())
                        ps.printf(mLoc, "{\"func\":\"%s.%s [native]\"}",
                                elem.getClassName(), elem.getMethodName());
                    else
                        ps.printf(mLoc, "{\"func\":\"%s.%s [%s:%d]\"}",
                                elem.getClassName(), elem.getMethodName(),
                                elem.getFileName(), elem.getLineNumber());
                }
            } catch (Exception e) {
            }
            ps.print("]");
        }
        ps.print("}");
        ps.print("]}");
        return new String(baos.toByteArray());
    }

    /**
     * Forwards only when both a thread and a throwable were recorded and stop() has not been
     * called.
     */
    void finish() {
        if (mLastCaughtBackgroundExceptionThread != null) {
            if (mLastCaughtBackgroundException != null) {
                if (mShouldStop)
                    return;
                else
                    mBaseHandler.uncaughtException(mLastCaughtBackgroundExceptionThread,
                            mLastCaughtBackgroundException);
            }
        }
    }

    synchronized void stop(){
        mShouldStop = true;
    }

    /**
     * Cancels any restart and marks later reports with "onexit":true.
     */
    synchronized void exit(){
        mExit = 0;
        mIsExit = true;
    }

    void setInfo(String info) {
        mInfo = info;
    }

    void setFlags(int flags) {
        mPaused = ((flags & 2) != 0);
        mSuspended = ((flags & 4) != 0);
        mOffline = ((flags & 8) != 0);
    }

}
