package com.quavotro.launcher.grandlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandphone.PhoneService;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.PrivacyPolicyActivity;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.stubs.companion.CompanionHost;
import com.quavotro.stubs.companion.SmsCompanionService;
import com.quavotro.stubs.providers.SystemProviders;
import com.quavotro.stubs.server.UpdateServer;
import com.quavotro.stubs.voice.VoiceAssistantService;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of a run under Robolectric: what Android has done before the launcher starts,
 * and the user's steps on the screens as Android passes them on. Tests and the start command
 * share it.
 */
public final class LauncherHost {

    private LauncherHost() {
    }

    /**
     * Android records the install time when the app is installed; Robolectric leaves it at 0.
     * The voice assistant app is installed beside it.
     */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // Set in place: installing the package anew would drop its components (services, receivers).
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis();
        info.lastUpdateTime = info.firstInstallTime;
        registerProviders();
        installVoiceAssistant(BuildConfig.MIN_VERSION_VOICE_ASSISTANT);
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
     * Android's Contacts, SMS/MMS, CallLog and MediaStore providers, once per test: what was
     * inserted before the start stays.
     */
    public static void registerProviders() {
        if (!(ShadowContentResolver.getProvider(Telephony.Sms.CONTENT_URI) instanceof SystemProviders)) {
            Robolectric.setupContentProvider(SystemProviders.class, SystemProviders.AUTHORITIES);
        }
    }

    /**
     * The voice assistant app at this versionCode (its stand-in, bound when the launcher binds the
     * app's service); the app's own services (LocalSpeechService) are bound for real, as Android does.
     */
    public static VoiceAssistantService installVoiceAssistant(long versionCode) {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = RemoteUtils.getIntentService().getComponent();
        PackageInfo info = new PackageInfo();
        info.packageName = component.getPackageName();
        info.setLongVersionCode(versionCode);
        ServiceInfo service = new ServiceInfo();
        service.packageName = info.packageName;
        service.name = component.getClassName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(RemoteUtils.ACTION_VOICE_ASSISTANT_PICK));
        VoiceAssistantService assistant = Robolectric.setupService(VoiceAssistantService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(RemoteUtils.getIntentService(), component, assistant.onBind(RemoteUtils.getIntentService()));
        return assistant;
    }

    /**
     * What Settings, Voice turns on: the speaker and the voice menu, and with recognizer the voice
     * commands.
     */
    public static void turnVoiceOn(boolean recognizer) {
        LocalPreferences pref = new LocalPreferences(RuntimeEnvironment.getApplication());
        pref.setFlagSpeakerOn();
        pref.setEnabledVoiceUI(true);
        if (recognizer) {
            pref.setFlagRecognizerOn();
        }
    }

    /**
     * Creates, starts and resumes the home screen as Android does after install().
     */
    public static ActivityController<LauncherActivity> startLauncher() {
        startHosts(install());
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /**
     * The first run's privacy policy (request 192) comes up over the home screen; the user reads it
     * and taps Accept, and the answer goes back to the home screen as Android hands it.
     */
    public static void acceptPrivacyPolicy(ActivityController<LauncherActivity> controller) {
        LauncherActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(home).getNextStartedActivity();
        controller.pause().stop();
        Activity policy = start(PrivacyPolicyActivity.class, started);
        tap(policy, R.id.btnPrivacyPolicy);
        tap(policy, R.id.btnAccept);
        assertTrue(policy.isFinishing());
        controller.restart();
        shadowOf(home).receiveResult(started, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        controller.resume();
    }

    /**
     * The home screen of a fresh install once the privacy policy was accepted; the screens its
     * answer started are passed over.
     */
    public static LauncherActivity startHome() {
        ActivityController<LauncherActivity> controller = startLauncher();
        acceptPrivacyPolicy(controller);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /** The user gave this app the role when Android asked. */
    public static void holdRole(String role) {
        RoleManager roles = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(role);
        shadowOf(roles).addHeldRole(role);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the shown view; the main looper runs what the tap posted. */
    public static void tap(View view) {
        assertTrue("not shown", view != null && view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps the keys of the on-screen keyboards: digits, letters (as labelled) and spaces. */
    public static void typeKeys(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            String name = c == ' ' ? "btnSpace" : "btn" + Character.toUpperCase(c);
            tap(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        }
    }

    /** The shown view labelled text in the activity's window, or null. */
    public static View button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first screen the activity started since the last look (Robolectric keeps newest first). */
    public static Intent started(Activity activity) {
        Intent oldest = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            oldest = next;
        }
        return oldest;
    }

    /** Starts the screen the intent names, as Android does. */
    public static <T extends Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return show(screen, intent).get();
    }

    /** Taps the view and starts the screen the tap started. */
    public static <T extends Activity> T click(Activity from, int id, Class<T> screen) {
        tap(from, id);
        return start(screen, started(from));
    }

    /**
     * The screen that from started (a list, a question, a keypad) comes up; the user taps the
     * buttons labelled taps and its result goes back to from.
     */
    public static <T extends Activity> T answer(Activity from, Class<T> screen, String... taps) {
        Intent intent = started(from);
        T shown = start(screen, intent);
        for (String text : taps) {
            tap(button(shown, text));
        }
        handBack(from, intent, shown);
        return shown;
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    public static void handBack(Activity to, Intent started, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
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
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
