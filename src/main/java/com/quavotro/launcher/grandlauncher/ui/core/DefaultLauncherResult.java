/*
 * Handles a result: code 1 lets the base activity show system screens and opens the default
 * launcher settings from the given activity.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Activity;

import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

class DefaultLauncherResult implements Result {

    final Activity pActivity;
    final BaseActivity baseActivity;

    public DefaultLauncherResult(BaseActivity baseActivity, Activity activity) {
        this.pActivity = activity;
        this.baseActivity = baseActivity;
    }

    @Override
    public boolean onResult(final int code, Object result) {
        if (code == 1) {
            baseActivity.canShowSystem = true;
            UtilSystemAndroid.showSettingsDefaultLauncher(this.pActivity);
        }
        // Every code, including those that do nothing, is reported as handled.
        return true;
    }
}
