package com.cydaro.unity.permissiongranter;

/**
 * Callbacks of a permission request, implemented by Unity (AndroidJavaProxy).
 */
public interface PermissionGranterCallback {
    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

    void onRequestCancelled();
}
