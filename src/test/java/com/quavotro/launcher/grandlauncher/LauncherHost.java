package com.quavotro.launcher.grandlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandphone.PhoneService;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.stubs.companion.CompanionHost;
import com.quavotro.stubs.companion.SmsCompanionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            info.firstInstallTime = System.currentTimeMillis();
            info.lastUpdateTime = info.firstInstallTime;
            shadowOf(app.getPackageManager()).installPackage(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /**
     * The device's own services and the stand-ins from stubs/host: each registers here. Android's
     * battery service keeps the sticky ACTION_BATTERY_CHANGED (Robolectric sends none): 80%, unplugged.
     */
    public static void startHosts(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        startCompanions(app);
    }

    /**
     * The companion apps at their minimum versions: Grand Phone is this tree's own PhoneService,
     * Grand SMS the stand-in from stubs/host.
     */
    public static void startCompanions(Application app) {
        CompanionHost.start(app, GrandPhone.getIntentService(), new PhoneService(), BuildConfig.MIN_VERSION_CODE_GRAND_PHONE);
        CompanionHost.start(app, GrandSMS.getIntentService(), new SmsCompanionService(), BuildConfig.MIN_VERSION_CODE_GRAND_SMS);
    }

    /**
     * Creates, starts and resumes the home screen as Android does after install().
     */
    public static ActivityController<LauncherActivity> startLauncher() {
        startHosts(install());
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }
}
