package com.quavotro.launcher.grandlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Telephony;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandphone.PhoneService;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.stubs.companion.CompanionHost;
import com.quavotro.stubs.companion.SmsCompanionService;
import com.quavotro.stubs.providers.SystemProviders;
import com.quavotro.stubs.server.UpdateServer;
import com.quavotro.stubs.voice.VoiceAssistantService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
     * Creates, starts and resumes the home screen as Android does after install().
     */
    public static ActivityController<LauncherActivity> startLauncher() {
        startHosts(install());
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
