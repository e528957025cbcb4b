/*
 * Application entry point. On creation it sets up UtilUncaughtException with ReportErrorActivity,
 * migrates stored preferences once, and then initialises the Sugar ORM context, which onTerminate
 * shuts down.
 */
package com.quavotro.launcher.grandlauncher;

import android.text.TextUtils;
import android.util.Log;

import com.quavotro.launcher.grandlauncher.ui.ReportErrorActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.MyApplication;
import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.orm.SugarContext;

import java.util.Map;

public class LauncherApplication extends MyApplication {

    public UtilUncaughtException utilUncaughtException;

    private void updateSharedPreferences() {
        long versionPreferences;

        versionPreferences = UtilSystemAndroid.getAppVersionCode(this, getPackageName());

        Preferences pref = new LocalPreferences(this);
        // A stored preferences version of 0 means the migration has not run yet. The current app
        // version code is written after the catch, so even a migration that fails part way records
        // the version.
        if (pref.getVersionPreferences() == 0) {
            // need refactor preferences
            try {
                Map<String, ?> allPreferences = pref.findByKeyPrefix("menu");
                for (String key : allPreferences.keySet()) {
                    Object valueObj = allPreferences.get(key);
                    // Integer values under the "menu" prefix are treated as resource ids and
                    // replaced by their resource names; an id whose name comes back empty has its
                    // key removed.
                    if (valueObj instanceof Integer) {
                        String name = UtilSystemAndroid.getResourceName(this, (int) valueObj);
                        if (TextUtils.isEmpty(name)) {
                            pref.remove(key);
                            Log.w(getClass().getSimpleName(), "updateSharedPreferences: remove key: " + key);
                        } else {
                            pref.setString(key, name);
                            Log.w(getClass().getSimpleName(), "updateSharedPreferences: update key value=" + name);
                        }
                    }
                }
            } catch (Throwable throwable) {
                Log.e(getClass().getSimpleName(), "updateSharedPreferences: error", throwable);
            }
            pref.setVersionPreferences(versionPreferences);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        utilUncaughtException = new UtilUncaughtException(this, ReportErrorActivity.class);
        updateSharedPreferences();
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }
}
