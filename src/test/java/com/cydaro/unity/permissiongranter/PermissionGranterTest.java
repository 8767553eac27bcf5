/*
 * Tests PermissionGranter under Robolectric. A request made through grantPermission is answered by
 * handing the activity a result that carries permission names and grant codes. Each callback call
 * is recorded as a string so that its order can be checked. After the answer, the fragment that
 * carried the request must be gone. The two query methods are read before and after a shadow
 * changes the permission state.
 */
package com.cydaro.unity.permissiongranter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Each callback adds one line, so the list shows which callbacks ran and in what order. JUnit
     * creates a new test instance for each method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final PermissionGranterCallback callback = new PermissionGranterCallback() {
        public void onPermissionGranted(String permission) { calls.add("granted " + permission); }
        public void onPermissionDenied(String permission) { calls.add("denied " + permission); }
        public void onRequestCancelled() { calls.add("cancelled"); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Answers the OS's permission dialog the way Android delivers it to the asking fragment. */
    private void answer(String[] names, int[] results) {
        // Runs the main-looper work still pending, so the request started by grantPermission is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionGranterFragment.PERMISSION_REQUEST_CODE, request.requestCode);
        // The platform's own extra keys carry the names and the grant codes in the same order, so
        // names[i] pairs with results[i].
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult delivers the intent to whoever started it under PERMISSION_REQUEST_CODE.
        // Idling afterwards lets any posted callback or fragment removal run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantPermissionReportsEachResultInOrderAndRemovesTheFragment() {
        PermissionGranter.grantPermission(activity, new String[] {CAMERA, AUDIO}, callback);
        // CAMERA is granted and AUDIO denied, so one granted line and one denied line are
        // expected, in the order the permissions were requested.
        answer(new String[] {CAMERA, AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("granted " + CAMERA, "denied " + AUDIO), calls);
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionGranterFragment.TAG));
    }

    @Test
    public void anEmptyAnswerCancelsTheRequest() {
        PermissionGranter.grantPermission(activity, new String[] {CAMERA}, callback);
        // Empty arrays stand for a dialog closed without any answer. The test expects a single
        // cancel here, not one result per permission.
        answer(new String[0], new int[0]);
        assertEquals(List.of("cancelled"), calls);
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionGranterFragment.TAG));
    }

    @Test
    public void isPermissionGrantedReadsThePermissionState() {
        // On the fresh activity CAMERA is not granted, and grantPermissions on the application
        // shadow then grants it.
        assertFalse(PermissionGranter.isPermissionGranted(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionGranter.isPermissionGranted(activity, CAMERA));
    }

    @Test
    public void shouldShowRequestPermissionRationaleAsksTheOs() {
        assertFalse(PermissionGranter.shouldShowRequestPermissionRationale(activity, CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionGranter.shouldShowRequestPermissionRationale(activity, CAMERA));
    }
}
