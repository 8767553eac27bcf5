package com.cydaro.unity.permissiongranter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Fragment used by the Permission Granter class.
 */
public class PermissionGranterFragment extends Fragment {
    /**
     * Request code for multiple permissions request builder
     */
    public static final int PERMISSION_REQUEST_CODE = 123501495;

    /**
     * Name of the tag for the PermissionGranter fragment
     */
    public static final String TAG = "PermissionGranterFragment";

    /**
     * Permissions asked to the user
     */
    private String[] permissions;

    /**
     * Callback containing the permission result
     */
    private PermissionGranterCallback callback;

    /**
     * Current Unity activity
     */
    private Activity currentActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requesting permissions
        requestPermissions(this.permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If the request code is not valid...
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // If the permission grant result does not contains any value
        else if (grantResults.length <= 0) {
            Log.w("PermissionGranterFragme", "Permission request was cancelled.");
            this.callback.onRequestCancelled();
        }
        // If at least one permission has been asked
        else {
            // Uses the permissions parameter, which runs parallel to grantResults, giving one
            // callback per entry in result order.
            for (int i = 0; i < grantResults.length; i++) {

                // If the permission has been granted
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    this.callback.onPermissionGranted(permissions[i]);
                }
                // If the permission hasn't been granted
                else {
                    this.callback.onPermissionDenied(permissions[i]);
                }
            }
        }

        // Deleting fragment
        FragmentManager fragmentsManager = currentActivity.getFragmentManager();
        FragmentTransaction transaction = fragmentsManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Setter for the callback containing the permission result
     * @param callback
     */
    public void setCallback(PermissionGranterCallback callback) {
        this.callback = callback;
    }

    /**
     * Setter for the Unity current activity
     * @param currentActivity
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Setter for the permissions which the plugin need
     * @param permissions
     */
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }
}
