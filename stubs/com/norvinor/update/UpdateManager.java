// Stand-in for the market's update service (an app store, not rebuilt here). The market holds
// nothing newer for any app, as an unpaid store; only tests put an update in (setUpdate).
package com.norvinor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateManager {
    private static final Map<String, Long> updates = new HashMap<>();

    /** The market's update for a package, published at createTime; null removes it. */
    public static void setUpdate(String packageName, Long createTime) {
        if (createTime == null) updates.remove(packageName);
        else updates.put(packageName, createTime);
    }

    public static void checkUpdate(Activity activity, UpdateCallBack callBack) {
        Long createTime = updates.get(activity.getPackageName());
        Log.i("UpdateManager", "checkUpdate " + activity.getPackageName() + ": " + (createTime == null ? "no update" : "update of " + createTime));
        new Handler(Looper.getMainLooper()).post(() ->
                callBack.onResult(createTime != null, createTime == null ? 0 : createTime));
    }

    public static void showUpdateDialog(Activity activity, long createTime, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Update")
                .setMessage("An update published " + DateFormat.getDateTimeInstance().format(new Date(createTime)) + " is available.")
                .setPositiveButton("Update", listener)
                .setNegativeButton("Later", null)
                .show();
    }
}
