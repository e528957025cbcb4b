package com.quavotro.launcher.grandlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Telephony;

import com.quavotro.stubs.providers.SystemProviders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of a run under Robolectric: what Android has done before the launcher starts.
 * Tests and the start command share it.
 */
public final class LauncherHost {

    private LauncherHost() {
    }

    /**
     * Android records the install time when the app is installed; Robolectric leaves it at 0.
     */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // Set in place: installing the package again would drop the manifest's intent filters.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis();
        info.lastUpdateTime = info.firstInstallTime;
        registerProviders();
        return app;
    }

    /**
     * The device's own services and the stand-ins from stubs/host: each registers here. Android's
     * battery service keeps the sticky ACTION_BATTERY_CHANGED (Robolectric sends none): 80%, unplugged.
     */
    public static void startHosts(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Android's Contacts, SMS/MMS, CallLog and MediaStore providers, once per test: what was
     * inserted before the start stays.
     */
    public static void registerProviders() {
        if (!(ShadowContentResolver.getProvider(Telephony.Sms.CONTENT_URI) instanceof SystemProviders)) {
            Robolectric.setupContentProvider(SystemProviders.class, SystemProviders.AUTHORITIES);
        }
    }

    /**
     * Creates, starts and resumes the home screen as Android does after install().
     */
    public static ActivityController<LauncherActivity> startLauncher() {
        startHosts(install());
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }
}
