package com.quavotro.launcher.grandlauncher.ui.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.stubs.telecom.TelecomHost;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone as the tests' user set it up, and the phone screens a test opens, closed after it.
 */
public final class PhoneHost {
    private static final List<ActivityController<?>> SHOWN = new ArrayList<>();

    private PhoneHost() {
    }

    /** Installed, made the phone app (dialer role) and granted the phone permissions. */
    public static Application phoneApp() {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TelecomHost.holdDialerRole(app);
        return app;
    }

    /** A call as Telecom writes it to the call log. */
    public static void logCall(Context app, String number, long date, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = LauncherHost.show(screen, intent);
        SHOWN.add(controller);
        return controller.get();
    }

    /** At the end of a test the screens still shown close, as Android closes them. */
    public static void closeScreens() {
        for (ActivityController<?> controller : SHOWN) {
            controller.pause().stop().destroy();
        }
        SHOWN.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Phone slot of the home screen opens the phone menu. */
    public static PhoneActivity openPhone() {
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        LauncherHost.tap(launcher, R.id.btnPhone);
        return start(PhoneActivity.class, LauncherHost.started(launcher));
    }
}
