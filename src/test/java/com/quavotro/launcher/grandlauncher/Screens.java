package com.quavotro.launcher.grandlauncher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Walks the screens as a user and Android would: the home screen past the privacy policy, the
 * screen a tap opened, and a closed screen's result handed back to the one that asked for it.
 */
public final class Screens {

    private static final HashMap<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static final HashMap<Activity, Activity> parents = new HashMap<>();
    private static final HashMap<Activity, Intent> requests = new HashMap<>();

    private Screens() {
    }

    /**
     * The home screen of a fresh install, once the privacy policy (request 192) was accepted.
     */
    public static LauncherActivity home() {
        controllers.clear();
        parents.clear();
        requests.clear();
        ActivityController<LauncherActivity> controller = LauncherHost.startLauncher();
        LauncherActivity home = controller.get();
        controllers.put(home, controller);
        LauncherHost.acceptPrivacyPolicy(controller);
        idle();
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /**
     * Installs an app (its APK file and a launcher activity) as the package manager lists it, and
     * returns its launch component.
     */
    public static ComponentName installApp(String packageName, String label) throws IOException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        apk.createNewFile();
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        return main;
    }

    /** Runs the posted and delayed work of the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the work of a background thread (a loader) has come back. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the view and returns the intent of the screen it started, or null. */
    public static Intent tap(Activity activity, int viewId) {
        shadowOf(activity).clearNextStartedActivities();
        View view = activity.findViewById(viewId);
        assertNotNull(view);
        view.performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Long-presses the view and returns the intent of the screen it started, or null. */
    public static Intent longPress(Activity activity, int viewId) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(viewId).performLongClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen that from started with intent; from goes to the background. */
    public static <T extends Activity> T open(Activity from, Intent intent, Class<T> screen) {
        controllers.get(from).pause().stop();
        ActivityController<T> controller = LauncherHost.show(screen, intent);
        T opened = controller.get();
        controllers.put(opened, controller);
        parents.put(opened, from);
        requests.put(opened, intent);
        idle();
        return opened;
    }

    /** Taps the view and opens the screen it started. */
    public static <T extends Activity> T tapTo(Activity activity, int viewId, Class<T> screen) {
        return open(activity, tap(activity, viewId), screen);
    }

    /**
     * Returns to the screen that started the finished one, handing it the result; returns the
     * intent of the screen that the result started, or null.
     */
    public static Intent back(Activity closed) {
        assertTrue(closed.isFinishing());
        Activity parent = parents.remove(closed);
        controllers.remove(closed).pause().stop().destroy();
        shadowOf(parent).clearNextStartedActivities();
        controllers.get(parent).restart();
        shadowOf(parent).receiveResult(requests.remove(closed), shadowOf(closed).getResultCode(),
                shadowOf(closed).getResultIntent());
        controllers.get(parent).resume();
        idle();
        return shadowOf(parent).getNextStartedActivity();
    }
}
