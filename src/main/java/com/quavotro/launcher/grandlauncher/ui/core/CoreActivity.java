/*
 * Base activity that creates the local preferences and a permissions helper in onCreate,
 * registering itself as the color-change and permissions listener. onDestroy detaches it from the
 * preferences again. Most callbacks, and the toast and please-wait hooks, are empty here for
 * subclasses to override. The remaining methods are helpers for permission checks, the API level,
 * whether the activity is still alive, the privacy policy address and clearing app data.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.security.android.PermissionsListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class CoreActivity extends AppCompatActivity implements
        PermissionsListener,
        LocalPreferences.OnChangeColorListener {

    protected Permissions permissions;
    protected LocalPreferences pref;

    protected static final String URL_PRIVACY_POLICY = "http://launcher.example/privacypolicy/";

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void destroyPreferences() {
        if (pref != null) {
            // Detaches the color listener attached in initPreferences.
            pref.setListenerColor(null);
        }
    }

    public String getUrlPrivacyPolicy() {
        // Appends the package name as the id query parameter.
        return URL_PRIVACY_POLICY + "?id=" + getPackageName();
    }

    public boolean hasPermissionPostNotifications() {
        // Below API 33 this permission is not requested at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void initPreferences() {
        // The preferences get the application context; the activity is attached only as the color
        // listener.
        pref = new LocalPreferences(this.getApplicationContext());
        pref.setListenerColor(this);
    }

    public boolean isAndroid13OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public boolean isExistsActivity() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
        // Created after the preferences, so both exist once a subclass's call to super.onCreate
        // returns.
        permissions = new Permissions(this);
        permissions.setListener(this);
    }

    public Toast toast(int stringId, boolean lengthLong) {
        // Both toast methods show nothing and return null here, so callers must handle null.
        return null;
    }

    public Toast toast(String message, boolean lengthLong) {
        return null;
    }

    @Override
    public void onColorChanged(TypeColor typeColor) {
    }

    @Override
    public void onDestroy() {
        destroyPreferences();
        super.onDestroy();
    }

    @Override
    public void onPermissionsGranted() {
    }

    public void onPermissionsCameraGranted() {
    }

    public void onPermissionsPhoneGranted() {
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPermissionsSmsGranted() {
    }

    public void hidePleaseWait() {
    }

    public void showPleaseWait(String message) {
    }

    public boolean resetApp() {
        try {
            // If clearing succeeds, the system wipes the app's data and stops its process; any
            // throwable is logged and reported as false.
            return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "resetApp: ", t);
        }
        return false;
    }
}
