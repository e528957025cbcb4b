package com.quavotro.launcher.grandlauncher.ui;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.Screens;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The options screen: from the Options slot, the battery held 5 s, or three quick Backs.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean isOptions(Intent intent) {
        return intent != null && OptionsActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void optionsOpenFromTheOptionsSlotTheBatteryHeldAndThreeBacks() {
        LauncherActivity home = Screens.home();
        assertTrue(isOptions(Screens.tap(home, R.id.btnLock)));

        View battery = home.findViewById(R.id.ivBattery);
        touch(battery, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        touch(battery, MotionEvent.ACTION_UP);
        assertNull(shadowOf(home).getNextStartedActivity());
        touch(battery, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertTrue(isOptions(shadowOf(home).getNextStartedActivity()));

        for (int i = 0; i < 3; i++) {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(isOptions(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void passwordIsSetOnTheKeypadAndRemoved() {
        LauncherActivity home = Screens.home();
        OptionsActivity options = Screens.tapTo(home, R.id.btnLock, OptionsActivity.class);
        assertEquals(app.getString(R.string.gl_password) + " : " + app.getString(R.string.gl_no), text(options, R.id.btnPassword));

        InfoActivity question = Screens.tapTo(options, R.id.btnPassword, InfoActivity.class);
        Screens.tap(question, R.id.btnOK);
        EnterNumberActivity keypad = Screens.open(options, Screens.back(question), EnterNumberActivity.class);
        Screens.tap(keypad, R.id.btn1);
        Screens.tap(keypad, R.id.btn9);
        assertEquals("19", text(keypad, R.id.etPhoneNumber));
        Screens.tap(keypad, R.id.btnCall);
        Screens.back(keypad);
        LocalPreferences pref = new LocalPreferences(app);
        assertEquals("19", pref.getPasswordForOptions());
        assertEquals(app.getString(R.string.gl_password) + " : " + app.getString(R.string.gl_yes), text(options, R.id.btnPassword));

        Screens.tap(options, R.id.btnPassword);
        assertFalse(pref.isPasswordForOptions());
        assertEquals(app.getString(R.string.gl_password) + " : " + app.getString(R.string.gl_no), text(options, R.id.btnPassword));
    }

    @Test
    public void settingsAboutAndBuyOpenTheirScreens() {
        LauncherActivity home = Screens.home();
        OptionsActivity options = Screens.tapTo(home, R.id.btnLock, OptionsActivity.class);

        assertEquals(SettingsActivity.class.getName(), Screens.tap(options, R.id.btnSettings).getComponent().getClassName());
        InfoActivity about = Screens.tapTo(options, R.id.btnAbout, InfoActivity.class);
        assertEquals(app.getString(R.string.gl_about), text(about, R.id.tvHeader));

        assertEquals(View.VISIBLE, options.findViewById(R.id.tr1).getVisibility());
        InfoActivity buy = Screens.tapTo(options, R.id.btnBuy, InfoActivity.class);
        assertEquals(app.getString(R.string.gl_license), text(buy, R.id.tvHeader));
    }

    @Test
    public void resetClearsTheSettingsAndTheAppsData() {
        new LocalPreferences(app).setPasswordForOptions("19");
        LauncherActivity home = Screens.home();
        OptionsActivity options = Screens.tapTo(home, R.id.btnLock, OptionsActivity.class);
        InfoActivity question = Screens.tapTo(options, R.id.btnReset, InfoActivity.class);

        Screens.tap(question, R.id.btnOK);
        Screens.back(question);
        assertFalse(new LocalPreferences(app).isPasswordForOptions());
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }
}
