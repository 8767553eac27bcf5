/*
 * Tests that the activity's button runs an update check through UpdateManager. When an update is
 * set for coil.base, a dialog appears whose message holds the update time in the default date-time
 * format. Without an update, only a log line appears and no dialog is created.
 */
package com.norvinor.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.norvinor.update.UpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AiwuRealNameActivityTest {
    private Button openAndClick() {
        // The button is also checked to carry the label Check before it is clicked.
        AiwuRealNameActivity activity = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        Button button = activity.findViewById(coil.base.R.id.test_button);
        assertEquals("Check", button.getText().toString());
        button.performClick();
        // Runs the work queued on the main looper so that the dialog or log line exists before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @After
    public void tearDown() {
        // Clears the update set through the static setter, so one test's update cannot show up in
        // the next test's check.
        UpdateManager.setUpdate("coil.base", null);
    }

    @Test
    public void theButtonChecksAndAnAvailableUpdateShowsItsDialog() {
        long time = 1_700_000_000_000L;
        UpdateManager.setUpdate("coil.base", time);
        openAndClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The expected text uses the same default formatter, so the match holds in any locale or
        // time zone.
        assertTrue(message.contains(DateFormat.getDateTimeInstance().format(new Date(time))));
    }

    @Test
    public void noUpdateShowsNoDialog() {
        openAndClick();
        assertEquals("checkUpdate coil.base: no update", ShadowLog.getLogsForTag("UpdateManager").get(0).msg);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
