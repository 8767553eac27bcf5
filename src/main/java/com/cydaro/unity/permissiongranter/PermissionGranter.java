package com.cydaro.unity.permissiongranter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static class used to grant permissions at runtime.
 */
public class PermissionGranter {
    /**
     * Static method to grant permissions at runtime.
     *
     * @param currentActivity  Current activity in Unity
     * @param permissions      Permissions used in the Unity application
     * @param permissionResult Class implementing the PermissionGranterCallback interface which will handle callbacks
     */
    public static void grantPermission(Activity currentActivity, String[] permissions, PermissionGranterCallback permissionResult) {

        // Creating fragment
        PermissionGranterFragment permissionsFragment = new PermissionGranterFragment();
        // All three must be set before the commit, because the fragment reads them as soon as its
        // activity is created. They live only in fields, not in an arguments Bundle.
        permissionsFragment.setPermissions(permissions);
        permissionsFragment.setCurrentActivity(currentActivity);
        permissionsFragment.setCallback(permissionResult);

        // Opening fragment
        FragmentManager fragmentsManager = currentActivity.getFragmentManager();
        FragmentTransaction transaction = fragmentsManager.beginTransaction();
        // Container id 0 adds the fragment without a view. It exists only to issue the request and
        // receive the result.
        transaction.add(0, permissionsFragment, PermissionGranterFragment.TAG);
        // Commit is asynchronous, so the request and every callback happen after this method has
        // returned.
        transaction.commit();
    }

    public static boolean isPermissionGranted(Activity currentActivity, String permission) {

        // Verifying the current permission
        int permissionStatus = ContextCompat.checkSelfPermission(currentActivity, permission);

        // Switch on permission results
        switch (permissionStatus) {
            case PackageManager.PERMISSION_GRANTED:
                return true;
            case PackageManager.PERMISSION_DENIED:
                return false;
            // Any status other than granted or denied throws rather than being treated as a
            // denial.
            default:
                Log.e("PermissionGranterFragme", "Error. Unknown permission state.");
                throw new RuntimeException(String.format("Error. Unknown permission state %d", permissionStatus));
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity currentActivity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission);
    }
}
