package com.quavotro.launcher.grandlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.quavotro.stubs.server.UpdateServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
     * Creates, starts and resumes the home screen as Android does after install().
     */
    public static ActivityController<LauncherActivity> startLauncher() {
        install();
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /**
     * Starts the stand-in update, licence and feedback server and points the app's hosts at it
     * (SimpleHttp reads "com.quavotro.host.<host>"). This app is the licensed package.
     */
    public static UpdateServer startUpdateServer() throws IOException {
        UpdateServer server = new UpdateServer(RuntimeEnvironment.getApplication().getPackageName());
        System.setProperty("com.quavotro.host.updates.example", server.getUrl());
        System.setProperty("com.quavotro.host.launcher.example", server.getUrl());
        return server;
    }

    /**
     * Runs the main looper until the condition holds, while background tasks and the stand-in
     * servers work on their own threads; fails after 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }
}
