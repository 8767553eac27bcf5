// Stand-in for the market's update service callback (an app store, not rebuilt here).
package com.norvinor.update;

public interface UpdateCallBack {
    /** success: an update newer than this app is available; createTime: when it was published. */
    void onResult(boolean success, long createTime);
}
