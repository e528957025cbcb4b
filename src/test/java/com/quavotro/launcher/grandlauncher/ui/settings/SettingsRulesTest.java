package com.quavotro.launcher.grandlauncher.ui.settings;

import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.answerYes;
import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.click;
import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.openSettings;
import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.pref;
import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.request;
import static com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest.resume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The rules and error paths the settings jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private static SettingsColorsActivity openColors() {
        SettingsViewActivity view = click(openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        return click(view, R.id.btnColors, SettingsColorsActivity.class);
    }

    @Test
    public void importOfAMissingOrBadFileIsReported() throws IOException {
        SettingsColorsActivity colors = openColors();
        colors.findViewById(R.id.btnImport).performClick();
        assertEquals("The file does not exist (colors.json)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(colors).getNextStartedActivity());

        try (FileWriter writer = new FileWriter(new File(colors.getPathToConfigFile("colors.json")))) {
            writer.write("colours");
        }
        colors.findViewById(R.id.btnImport).performClick();
        answerYes(colors);
        assertTrue(ShadowToast.showedToast("Invalid file"));
        assertEquals("Action failed", ShadowToast.getTextOfLatestToast());
        assertFalse(pref().isExistsCustomColors());
    }

    @Test
    public void volumeStepsStayWithin10And100AndStopUnderDoNotDisturb() {
        SettingsSoundActivity sound = click(openSettings(), R.id.btnSound, SettingsSoundActivity.class);
        SettingsVolumeActivity volume = click(sound, R.id.btnVolume, SettingsVolumeActivity.class);
        volume.findViewById(R.id.btnVolumeSystem).performClick();
        for (int i = 0; i < 5; i++) {
            volume.findViewById(R.id.btnVolumeUp).performClick();
        }
        assertEquals(100, pref().getLevelVolume());
        for (int i = 0; i < 12; i++) {
            volume.findViewById(R.id.btnVolumeDown).performClick();
        }
        assertEquals(10, pref().getLevelVolume());

        NotificationManager notifications = (NotificationManager) volume.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ShadowActivity.IntentForResult info = request(volume, R.id.btnVolumeUp);
        assertEquals(InfoActivity.class.getName(), info.intent.getComponent().getClassName());
        assertEquals("Volume : Disabled", info.intent.getStringExtra("com.quavotro.intent.extra.data"));
        assertEquals(10, pref().getLevelVolume());
    }

    @Test
    public void fontScaleStaysWithinHalfAndDouble() {
        SettingsViewActivity view = click(openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        SettingsFontScaleActivity font = click(view, R.id.btnFontSize, SettingsFontScaleActivity.class);
        for (int i = 0; i < 25; i++) {
            font.findViewById(R.id.btnFontScaleUp).performClick();
        }
        assertEquals(2.0f, pref().getFontScale(0f), 0f);
        for (int i = 0; i < 35; i++) {
            font.findViewById(R.id.btnFontScaleDown).performClick();
        }
        assertEquals(0.5f, pref().getFontScale(0f), 0f);
        font.findViewById(R.id.btnDefault).performClick();
        assertFalse(pref().isExistsFontScale());
    }

    @Test
    public void locationNeedsAGuardianAndTogglesAtOnceWithAPassword() {
        SettingsLocationActivity location = click(openSettings(), R.id.btnLocation, SettingsLocationActivity.class);
        location.findViewById(R.id.btnLocationEnabled).performClick();
        assertEquals("Set a guardian first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(location).getLastRequestedPermission());

        pref().setPhoneNumberGuardian("500600700");
        pref().setPasswordForOptions("1234");
        shadowOf(location.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        resume(location);
        location.findViewById(R.id.btnLocationEnabled).performClick();
        assertTrue(pref().isLocationEnabled());
        assertNull(shadowOf(location).getNextStartedActivity());
    }

    @Test
    public void aLocationCommandInUseIsRefused() {
        SettingsLocationActivity location = click(openSettings(), R.id.btnLocation, SettingsLocationActivity.class);
        SettingsLocationCommandsActivity commands = click(location, R.id.btnLocationCommands, SettingsLocationCommandsActivity.class);
        ShadowActivity.IntentForResult wifi = request(commands, R.id.btnLocationCommandWiFi);
        shadowOf(commands).receiveResult(wifi.intent, Activity.RESULT_OK, new Intent().putExtra("com.quavotro.intent.extra.name", "?gps"));
        assertEquals("This value already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("?wifi", pref().getLocationCommandWiFi());
    }

    @Test
    public void missingSensorAndInvalidNumberAreRefused() {
        SettingsOthersActivity others = click(openSettings(), R.id.btnOthers, SettingsOthersActivity.class);
        others.findViewById(R.id.btnSensorProximity).performClick();
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(pref().isEnabledSensorProximity());

        ShadowActivity.IntentForResult number = request(others, R.id.btnShowPhoneNumber);
        shadowOf(others).receiveResult(number.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavotro.intent.extra.phone_number", "12"));
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertFalse(pref().isVisiblePhoneNumber());
    }
}
