package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import com.quavotro.stubs.audio.ShadowRingerAudioManager;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

/**
 * The functions of the home screen's slots. Slots 2 (btnFlashlight), 4 (btnLock) and 5 (btnSilent)
 * hold Flashlight, Options and Silent on a fresh install; other functions are stored in a slot as
 * the slot editor stores them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRingerAudioManager.class)
public class HomeFunctionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void putInSlot2(String function) {
        new LocalPreferences(app).setMenuValue(0, 2, function);
    }

    private void putShortcutInSlot2(String packageName) {
        putInSlot2("id/btnShortcut");
        new LocalPreferences(app).setAppShortcut(packageName, 0, 2);
    }

    @Test
    public void appShortcutOpensItsApp() throws Exception {
        ComponentName bravo = Screens.installApp("org.example.bravo", "Bravo");
        putShortcutInSlot2("org.example.bravo");
        LauncherActivity home = Screens.home();
        assertEquals("BRAVO", text(home, R.id.btnFlashlight));

        assertEquals(bravo, Screens.tap(home, R.id.btnFlashlight).getComponent());
    }

    @Test
    public void shortcutToTheSmsAppMarksTheSystemMessagesRead() throws Exception {
        Screens.installApp("com.android.messaging", "Messages");
        putShortcutInSlot2("com.android.messaging");
        LauncherActivity home = Screens.home();

        Screens.tap(home, R.id.btnFlashlight);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues read = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(Telephony.Sms.CONTENT_URI, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(1, (int) read.getAsInteger(Telephony.Sms.READ));
    }

    @Test
    public void shortcutToAnAppNoLongerInstalledIsDropped() {
        putShortcutInSlot2("org.example.gone");
        LauncherActivity home = Screens.home();

        assertNull(new LocalPreferences(app).getAppShortcut(0, 2));
        assertNull(Screens.tap(home, R.id.btnFlashlight));
        assertEquals(app.getString(R.string.gl_application_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsOfAShortcutsAppShowOnItsButtonAndClearWhenItOpens() throws Exception {
        Screens.installApp("org.example.bravo", "Bravo");
        putShortcutInSlot2("org.example.bravo");
        NotificationHandlerService listener = Robolectric.buildService(NotificationHandlerService.class).create().get();
        listener.onListenerConnected(); // the user allowed the launcher to read notifications
        ShadowNotificationListenerService notifications = Shadow.extract(listener);
        notifications.addActiveNotification("org.example.bravo", 1, new Notification());
        notifications.addActiveNotification("org.example.bravo", 2, new Notification());
        notifications.addActiveNotification("org.example.other", 3, new Notification());
        LauncherActivity home = Screens.home();
        assertEquals(" 2 ", text(home, R.id.tvCounterFlashlight));

        Screens.tap(home, R.id.btnFlashlight);
        assertEquals(1, listener.getActiveNotifications().length);
        listener.onListenerDisconnected();
    }

    @Test
    public void contactShortcutCallsTheContact() {
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        putInSlot2("id/btnShortcutContact");
        new LocalPreferences(app).setShortcutContactPhoneNumber("+48600100200", 0, 2);
        LauncherActivity home = Screens.home();

        Intent call = Screens.tap(home, R.id.btnFlashlight);
        assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("tel:%2B48600100200", call.getDataString());
    }

    @Test
    public void helpWithoutAHelpNumberAsksForAContact() {
        putInSlot2("id/btnHelp");
        LauncherActivity home = Screens.home();

        assertNull(Screens.tap(home, R.id.btnFlashlight));
        assertEquals(app.getString(R.string.gl_add_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentTurnsTheRingerOffAndOn() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        LauncherActivity home = Screens.home();

        Screens.tap(home, R.id.btnSilent);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(home.findViewById(R.id.btnSilent).isSelected());
        Screens.tap(home, R.id.btnSilent);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void silentWithoutDoNotDisturbAccessOpensItsSettings() {
        LauncherActivity home = Screens.home();

        Intent settings = Screens.tap(home, R.id.btnSilent);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", back);
        LauncherActivity home = Screens.home();

        Screens.tap(home, R.id.btnFlashlight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(home.findViewById(R.id.btnFlashlight).isSelected());
        Screens.tap(home, R.id.btnFlashlight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashlightWithoutAFlashIsNotSupported() {
        LauncherActivity home = Screens.home();

        Screens.tap(home, R.id.btnFlashlight);
        assertEquals(app.getString(R.string.gl_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitOpensTheDefaultAppsSettingsWhileTheLauncherIsTheDialer() {
        putInSlot2("id/btnExit");
        LauncherActivity home = Screens.home();
        assertNull(Screens.tap(home, R.id.btnFlashlight));

        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, Screens.tap(home, R.id.btnFlashlight).getAction());
    }
}
