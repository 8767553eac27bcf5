/*
 * Shows a real-name layout and, when its test handler runs, reads an installed package's version
 * code, then asks UpdateManager for an update check and shows the update dialog if the check
 * succeeds.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import coil.base.R;

import com.norvinor.update.UpdateCallBack;
import com.norvinor.update.UpdateManager;

public class AiwuRealNameActivity extends Activity {

    /**
     * Set in onCreate and captured by the callback in onTestEvent, so the handler relies on
     * onCreate having run first.
     */
    private Activity activity;

    /**
     * Returns -1 for a null or empty package name, or when the lookup throws, such as for a
     * package that is not installed.
     */
    private long getVersionCode(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return -1;
        long versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            // API 28 and above expose the full 64-bit version code, while older releases only
            // offer the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception exception) {
            // package not installed: keep -1
        }
        return versionCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onTestEvent(View view) {
        getVersionCode(activity, "com.norvinor.market");
        UpdateManager.checkUpdate(activity, new UpdateCallBack() {
            @Override
            public void onResult(boolean success, long createTime) {
                // On failure nothing happens; on success the reported createTime is passed on to
                // the dialog.
                if(success) {
                    UpdateManager.showUpdateDialog(activity, createTime, null);
                }
            }
        });
    }
}
