/*
 * Tests the Unity-facing consent wrapper against the consent SDK, starting each test from a fresh
 * SDK state. A dynamic proxy records every UnityConsentCallback call as its method name and
 * printed arguments. last() idles the main looper and takes the newest record. setup() picks a
 * test geography before calling BaconWrapper.setup, and form requests are answered by pressing a
 * button on, or cancelling, the newest alert dialog.
 */
package com.velsavio.bacon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;

import com.velsavio.baconandroidsdk.BaconSDK;
import com.velsavio.baconandroidsdk.model.RegionConsentRequirement;
import com.velsavio.baconandroidsdk.model.UserConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaconWrapperTest {
    /**
     * Consent maps as they print inside a callback's argument list: everything denied and
     * everything granted.
     */
    private static final String NONE = "{analyticsStorage=0, adStorage=0, adUserData=0, adPersonalization=0}";
    private static final String ALL = "{analyticsStorage=1, adStorage=1, adUserData=1, adPersonalization=1}";
    private final List<String> calls = new ArrayList<>();
    private UnityConsentCallback callback;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh install: the consent SDK has no state yet.
        Object[][] fresh = {{"setUp", false}, {"consent", UserConsent.Unknown}, {"requirement", RegionConsentRequirement.Unknown}};
        // The SDK is a singleton whose private fields persist across tests, so their starting
        // values are written through reflection.
        for (Object[] field : fresh) {
            Field f = BaconSDK.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(BaconSDK.INSTANCE, field[1]);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callback = (UnityConsentCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityConsentCallback.class}, (p, m, args) -> {
                    calls.add(m.getName() + " " + java.util.Arrays.toString(args));
                    return null;
                });
    }

    private String last() {
        // Callbacks may be posted to the main looper, so it is idled first; calling this when
        // nothing was recorded throws.
        shadowOf(Looper.getMainLooper()).idle();
        return calls.remove(calls.size() - 1);
    }

    private void setup(int geography, boolean underAge) {
        BaconWrapper.setTestDeviceGeography(activity, geography);
        BaconWrapper.setup(activity, underAge, callback);
    }

    private void answerForm(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Button 0 means dismissing the dialog; any other value is a DialogInterface button
        // constant to click.
        if (button == 0) dialog.cancel();
        else dialog.getButton(button).performClick();
    }

    @Test
    public void setupDecidesTheRequirementFromGeographyAndAge() {
        // Geography 1 for an adult gives requirement 2 with nothing granted, and geography 2 gives
        // requirement 1 with everything granted. Geography 1 for a minor gives requirement 1 with
        // only the two storage consents granted, and geography 5 fails with code 3.
        setup(1, false);
        assertEquals("onSetupSuccess [0, 2, " + NONE + ", ]", last());
        setup(2, false);
        assertEquals("onSetupSuccess [0, 1, " + ALL + ", ]", last());
        setup(1, true);
        assertEquals("onSetupSuccess [0, 1, {analyticsStorage=1, adStorage=1, adUserData=0, adPersonalization=0}, ]", last());
        setup(5, false);
        assertEquals("onSetupFailure [3, Invalid test geography 5]", last());
    }

    @Test
    public void consentDataNeedsSetup() {
        // Before setup, consent data fails with code 1.
        BaconWrapper.consentData(activity, callback);
        assertEquals("onConsentDataFailure [1, Setup has not completed]", last());
        setup(2, false);
        BaconWrapper.consentData(activity, callback);
        assertEquals("onConsentDataSuccess [0, 1, " + ALL + ", ]", last());
    }

    @Test
    public void theRequiredFormAcceptedGivesConsentAndATcfString() {
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        // The failure arguments carry empty consent data ahead of the error code and message.
        assertEquals("onRequestConsentFormIfRequiredFailure [0, 0, " + NONE + ", , 1, Setup has not completed]", last());
        setup(1, false);
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        answerForm(DialogInterface.BUTTON_POSITIVE);
        String result = last();
        assertTrue(result, result.startsWith("onRequestConsentFormIfRequiredSuccess [1, 2, " + ALL + ", "));
        // The TCF string is the last argument, encoded as URL-safe Base64; the top six bits of its
        // first byte must equal 2.
        byte[] tcf = Base64.decode(result.substring(result.lastIndexOf(", ") + 2, result.length() - 1), Base64.URL_SAFE);
        assertEquals(2, (tcf[0] & 0xff) >> 2);
        // With consent already given, a second request succeeds without showing a new dialog.
        ShadowAlertDialog.reset();
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        assertTrue(last().startsWith("onRequestConsentFormIfRequiredSuccess [1, 2"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theManagedFormDeclinedOrDismissed() {
        BaconWrapper.manageConsentForm(activity, callback);
        assertEquals("onManageConsentFormFailure [0, 0, " + NONE + ", , 1, Setup has not completed]", last());
        setup(1, false);
        BaconWrapper.manageConsentForm(activity, callback);
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        // Declining still counts as success, with status 2 and nothing granted.
        assertTrue(last().startsWith("onManageConsentFormSuccess [2, 2, " + NONE + ", C"));
        BaconWrapper.manageConsentForm(activity, callback);
        answerForm(0);
        // Cancelling the dialog fails with error 2.
        assertTrue(last().endsWith(", 2, Consent form dismissed]"));
    }
}
