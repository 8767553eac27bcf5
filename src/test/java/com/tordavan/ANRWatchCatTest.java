/*
 * Tests the crash handler that ANRWatchCat installs as the default uncaught-exception handler. An
 * Exception makes it write a JSON report to the given file, schedule a restart through
 * AlarmManager and exit the process. An Error is handed to the handler that was default before
 * install, and after stop nothing is handled at all. Because the handler exits, crash() installs a
 * SecurityManager that turns the exit into an exception so the test JVM survives.
 */
package com.tordavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchCatTest {
    /**
     * Collects whatever reaches the handler that was default before install; setUp makes that
     * handler a recorder.
     */
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;
    private Activity activity;
    private File report;

    @Before
    public void setUp() {
        // The default handler is JVM-wide, so the one found here is restored in tearDown.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        report = new File(activity.getFilesDir(), "crash.json");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private void install(int exit) {
        // Each test installs afresh with report version 1.0 and the report file in the app's files
        // directory.
        ANRWatchCat.install(activity, 1, 2, exit, 3, 0, report.getPath(), "1.0");
    }

    /** Lets an Exception reach the handler; the process exit is refused so this JVM goes on. */
    @SuppressWarnings("removal")
    private void crash(Throwable e) {
        // Allowing every other check keeps the rest of the test working under the manager. Only
        // exit is refused, and the exception carries the status so the test can check it was 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the current thread instead of letting a thread
            // die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            fail("the process should exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so a failed assertion cannot leave exit blocked for later tests.
            System.setSecurityManager(null);
        }
    }

    private boolean restartScheduled() {
        // A pending alarm is the sign that a restart was scheduled.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null;
    }

    @Test
    public void anUncaughtExceptionWritesTheReportAndRestarts() throws Exception {
        install(1);
        ANRWatchCat.setInfo("level 3");
        ANRWatchCat.setFlags(0);
        crash(new IllegalStateException("boom"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
        assertEquals("JException Report", json.getString("title"));
        assertEquals("1.0", json.getString("ver"));
        assertEquals("level 3", json.getString("info"));
        assertEquals("boom", json.getString("msg"));
        assertEquals(3, json.getInt("retry"));
        // With flags 0, the optional paused, offline and onexit keys are left out of the report.
        assertFalse(json.has("paused") || json.has("offline") || json.has("onexit"));
        assertTrue(restartScheduled());
        // An Exception is handled here and not passed on to the previous handler.
        assertTrue(handedOn.isEmpty());
    }

    @Test
    public void theReportKeepsTheDepthEscapesTheMessageAndShowsTheFlags() throws Exception {
        install(1);
        // getReport builds the JSON text without writing a file or exiting.
        UnhandledExceptionHandler handler = (UnhandledExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
        // Worked example: both kinds of quote become backticks and the newline becomes a bar,
        // while the backslash, tab and carriage return pass through unchanged.
        Exception e = new Exception("say \"hi\" it's\nover \\d\tend\r");
        ANRWatchCat.setFlags(2 | 4 | 8);
        JSONObject json = new JSONObject(handler.getReport(Thread.currentThread(), e));
        assertEquals("say `hi` it`s|over \\d\tend\r", json.getString("msg"));
        // The first callstack is cut to two frames.
        assertEquals(2, json.getJSONArray("callstacks").getJSONObject(0).getJSONArray("callstack").length());
        // Flags 14 give paused 2 and offline true, while flags 2 alone give paused 1 and no
        // offline key.
        assertEquals(2, json.getInt("paused"));
        assertTrue(json.getBoolean("offline"));
        ANRWatchCat.setFlags(2);
        json = new JSONObject(handler.getReport(Thread.currentThread(), e));
        assertEquals(1, json.getInt("paused"));
        assertFalse(json.has("offline"));
    }

    @Test
    public void anErrorGoesToThePreviousHandler() {
        install(1);
        Error error = new Error("fatal");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        // An Error is passed on as the same object, and no report file is written.
        assertSame(error, handedOn.get(0));
        assertFalse(report.exists());
    }

    @Test
    public void afterStopNothingIsHandedOnOrWritten() {
        install(1);
        ANRWatchCat.stop();
        // After stop, neither an Error nor an Exception is passed on or reported.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Exception());
        assertTrue(handedOn.isEmpty());
        assertFalse(report.exists());
    }

    @Test
    public void afterExitACrashIsReportedWithoutRestart() throws Exception {
        install(1);
        ANRWatchCat.exit();
        crash(new RuntimeException("late"));
        // After exit a crash is still reported, marked onexit, but no restart alarm is set.
        assertTrue(new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8")).getBoolean("onexit"));
        assertFalse(restartScheduled());
    }
}
