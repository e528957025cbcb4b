package com.quavotro.launcher.grandlauncher.ui.settings;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.LangItem;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ColorPickerActivity;
import com.quavotro.launcher.grandlauncher.ui.OptionsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNameActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.security.android.Permissions;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

/**
 * Each settings job from the launcher's start: Options slot, Options, Settings, the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The home screen past the privacy policy, then Options slot, Options, Settings.
     */
    public static SettingsActivity openSettings() {
        OptionsActivity options = click(LauncherHost.startHome(), R.id.btnLock, OptionsActivity.class);
        return click(options, R.id.btnSettings, SettingsActivity.class);
    }

    /**
     * Clicks the view and starts the screen the click started, as Android would. Other screens
     * here are taken as requests for a result (request, pick), so the last screen started is it.
     */
    static <T extends Activity> T click(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return LauncherHost.start(screen, shadowOf(from).getNextStartedActivity());
    }

    /**
     * Clicks the view and returns the request it started for a result.
     */
    static ShadowActivity.IntentForResult request(Activity from, int id) {
        from.findViewById(id).performClick();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        return started;
    }

    /**
     * Answers a question (InfoActivity, request 160) with its Yes button.
     */
    static void answerYes(Activity activity) {
        ShadowActivity.IntentForResult question = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InfoActivity.class.getName(), question.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(question.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Opens the colour picker with the button, moves it to color, presses OK and hands the
     * picker's result back as Android does.
     */
    public static void pick(Activity screen, int id, int color) {
        ShadowActivity.IntentForResult request = request(screen, id);
        assertEquals(ColorPickerActivity.REQUEST_CODE_PICK_COLOR, request.requestCode);
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, request.intent).setup().get();
        ((ColorPickerView) picker.findViewById(R.id.colorpickerview__color_picker_view)).setColor(color, true);
        picker.findViewById(R.id.btnOK).performClick();
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * The user leaves the screen and comes back to it.
     */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    static LocalPreferences pref() {
        return new LocalPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void coloursArePickedStoredAndShownAtOnce() {
        SettingsViewActivity view = click(openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        SettingsColorsActivity colors = click(view, R.id.btnColors, SettingsColorsActivity.class);
        SettingsColorsEditActivity edit = click(colors, R.id.btnEdit, SettingsColorsEditActivity.class);

        SettingsColorsHeaderActivity header = click(edit, R.id.btnColorHeader, SettingsColorsHeaderActivity.class);
        pick(header, R.id.btnColorHeaderText, 0xFF112233);
        assertEquals(0xFF112233, pref().getColorHeaderText());
        assertEquals(0xFF112233, ((TextView) header.findViewById(R.id.tvHeader)).getCurrentTextColor());
        resume(edit);
        assertEquals(0xFF112233, ((TextView) edit.findViewById(R.id.tvHeader)).getCurrentTextColor());

        SettingsColorsWindowActivity window = click(edit, R.id.btnColorWindow, SettingsColorsWindowActivity.class);
        pick(window, R.id.btnColorWindowBackgroundTop, 0xFF445566);
        assertEquals(0xFF445566, pref().getColorWindowBackgroundTop());
        int[] gradient = ((GradientDrawable) window.findViewById(R.id.rlMain).getBackground()).getColors();
        assertEquals(0xFF445566, gradient[0]);

        SettingsColorsButtonActivity button = click(edit, R.id.btnColorsButton, SettingsColorsButtonActivity.class);
        pick(button, R.id.btnColorText, 0xFF778899);
        assertEquals(0xFF778899, pref().getColorTextButton());
        assertEquals(0xFF778899, ((Button) button.findViewById(R.id.btnBack)).getCurrentTextColor());

        pick(click(edit, R.id.btnColorsTextField, SettingsColorsTextFieldActivity.class), R.id.btnColorText, 0xFF010203);
        assertEquals(0xFF010203, pref().getColorEditTextText());
        pick(click(edit, R.id.btnColorsNotifications, SettingsColorsNotificationsActivity.class), R.id.btnColorBackground, 0xFF040506);
        assertEquals(0xFF040506, pref().getColorNotificationBackground());
        pick(click(edit, R.id.btnColorsHints, SettingsColorsHintsActivity.class), R.id.btnColorEdge, 0xFF070809);
        assertEquals(0xFF070809, pref().getColorHintEdge());

        pick(edit, R.id.btnColorsIcons, 0xFFABCDEF);
        assertEquals(0xFFABCDEF, pref().getColorForIconButton());
        assertTrue(pref().hasFlagMainMenuRefresh());
    }

    @Test
    public void coloursExportResetAndImport() {
        SettingsViewActivity view = click(openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        SettingsColorsActivity colors = click(view, R.id.btnColors, SettingsColorsActivity.class);
        SettingsColorsEditActivity edit = click(colors, R.id.btnEdit, SettingsColorsEditActivity.class);
        pick(click(edit, R.id.btnColorHeader, SettingsColorsHeaderActivity.class), R.id.btnColorHeaderBackground, 0xFF102030);

        colors.findViewById(R.id.btnExport).performClick();
        assertTrue(new java.io.File(colors.getPathToConfigFile("colors.json")).exists());

        colors.findViewById(R.id.btnDefaults).performClick();
        answerYes(colors);
        assertEquals(0xFF0F3B58, pref().getColorHeaderBackground());
        assertEquals(LauncherActivity.class.getName(), shadowOf(colors).getNextStartedActivity().getComponent().getClassName());

        colors.findViewById(R.id.btnImport).performClick();
        answerYes(colors);
        assertEquals(0xFF102030, pref().getColorHeaderBackground());
        assertTrue(pref().isExistsCustomColors());
    }

    @Test
    public void languageLabelEditedShowsOnEveryScreen() {
        SettingsActivity settings = openSettings();
        SettingsLanguageActivity language = click(settings, R.id.btnLanguage, SettingsLanguageActivity.class);
        SettingsLanguageEditActivity edit = click(language, R.id.btnEdit, SettingsLanguageEditActivity.class);

        edit.findViewById(R.id.btnSearch).performClick();
        ((SearchView) edit.findViewById(R.id.svLang)).setQuery("back", false);
        ListView list = edit.findViewById(R.id.lvLang);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LangItem item = (LangItem) list.getAdapter().getItem(i);
            assertTrue(item.getValue().toLowerCase().contains("back"));
            if (item.getName().equals("gl_back")) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        EditText rename = edit.findViewById(R.id.etRename);
        assertEquals("Back", rename.getText().toString());
        rename.setText("Return");
        edit.findViewById(R.id.btnSaveRename).performClick();

        assertEquals("Return", pref().getStringCustom(R.string.gl_back));
        assertEquals("Return", text(edit, R.id.btnBack));
        // Leaving the edit screen makes the edits a custom language.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(edit);
        resume(settings);
        assertEquals("Return", text(settings, R.id.btnBack));
        SettingsSoundActivity sound = click(settings, R.id.btnSound, SettingsSoundActivity.class);
        assertEquals("Return", text(click(sound, R.id.btnVolume, SettingsVolumeActivity.class), R.id.btnBack));
        SettingsViewActivity view = click(settings, R.id.btnWindowsCalls, SettingsViewActivity.class);
        assertEquals("Return", text(click(view, R.id.btnCalls, SettingsViewCallsActivity.class), R.id.btnBack));
    }

    @Test
    public void languageExportResetAndImport() {
        SettingsLanguageActivity language = click(openSettings(), R.id.btnLanguage, SettingsLanguageActivity.class);
        pref().setCustomLangLabel(R.string.gl_language, "Mowa");

        language.findViewById(R.id.btnExport).performClick();
        language.findViewById(R.id.btnDefaults).performClick();
        answerYes(language);
        assertEquals("Language", text(language, R.id.tvHeader));

        language.findViewById(R.id.btnImport).performClick();
        answerYes(language);
        assertEquals("Mowa", pref().getStringCustom(R.string.gl_language));
        assertEquals("Mowa", text(language, R.id.tvHeader));
    }

    @Test
    public void soundOptionsAndCustomVolume() {
        SettingsSoundActivity sound = click(openSettings(), R.id.btnSound, SettingsSoundActivity.class);
        sound.findViewById(R.id.btnRingtone).performClick();
        sound.findViewById(R.id.btnSoundMessages).performClick();
        sound.findViewById(R.id.btnSpeakerDuringCall).performClick();
        assertFalse(pref().isForceSoundRingtone());
        assertFalse(pref().isForceSoundMessages());
        assertTrue(pref().isSpeakerDuringCallOn());
        assertEquals("Ringtone : No", text(sound, R.id.btnRingtone));

        SettingsVolumeActivity volume = click(sound, R.id.btnVolume, SettingsVolumeActivity.class);
        assertEquals(View.GONE, volume.findViewById(R.id.tr3).getVisibility());
        volume.findViewById(R.id.btnVolumeSystem).performClick();
        assertFalse(pref().isEnabledVolumeSystem());
        assertEquals(View.VISIBLE, volume.findViewById(R.id.tr3).getVisibility());
        volume.findViewById(R.id.btnVolumeUp).performClick();
        assertEquals(80, pref().getLevelVolume());
        assertEquals("Volume : 80%", text(volume, R.id.btnVolume));
        AudioManager audio = (AudioManager) volume.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(Math.round(max * 0.8f), audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void viewOptionsAndFontScale() {
        SettingsViewActivity view = click(openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        view.findViewById(R.id.btnAlwaysOnTop).performClick();
        view.findViewById(R.id.btnFullScreen).performClick();
        view.findViewById(R.id.btnKeyboardType).performClick();
        view.findViewById(R.id.btnBatteryNumeric).performClick();
        assertTrue(pref().isAlwaysOnTop());
        assertFalse(pref().isFullScreen());
        assertTrue(pref().isKeyboardTypeSystem());
        assertFalse(pref().isBatteryNumeric());

        view.findViewById(R.id.btnContactPhotos).performClick();
        assertFalse(pref().isContactPhotos());
        view.findViewById(R.id.btnContactPhotos).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        view.onRequestPermissionsResult(shadowOf(view).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(pref().isContactPhotos());

        SettingsFontScaleActivity font = click(view, R.id.btnFontSize, SettingsFontScaleActivity.class);
        font.findViewById(R.id.btnFontScaleUp).performClick();
        assertEquals(1.05f, pref().getFontScale(0f), 0.001f);
        assertTrue(pref().isFlagRestartActivity("LauncherActivity"));
        font = click(view, R.id.btnFontSize, SettingsFontScaleActivity.class);
        assertEquals(1.05f, font.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals("Scale : 1.05", text(font, R.id.tvFontScale));
    }

    @Test
    public void voiceKeepsItsFlags() {
        SettingsSoundActivity sound = click(openSettings(), R.id.btnSound, SettingsSoundActivity.class);
        SettingsVoiceActivity voice = click(sound, R.id.btnVoice, SettingsVoiceActivity.class);
        voice.findViewById(R.id.btnVoiceMenu).performClick();
        voice.findViewById(R.id.btnVoiceIncomingCalls).performClick();
        assertTrue(pref().isEnabledVoiceForUI());
        assertFalse(pref().isEnabledVoiceIncomingCalls());
        assertEquals("Menu : Yes", text(voice, R.id.btnVoiceMenu));

        voice.findViewById(R.id.btnVoiceSettingsTts).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(voice).getNextStartedActivity().getAction());
    }

    @Test
    public void defaultAppsThroughTheRoles() {
        SettingsDefaultsActivity defaults = click(openSettings(), R.id.btnDefaults, SettingsDefaultsActivity.class);
        assertEquals(InfoActivity.class.getName(), shadowOf(defaults).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("Phone : No", text(defaults, R.id.btnPhoneApp));

        ShadowActivity.IntentForResult role = request(defaults, R.id.btnPhoneApp);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        ShadowRoleManager roles = Shadow.extract(defaults.getSystemService(RoleManager.class));
        roles.addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(defaults.getSystemService(TelecomManager.class)).setDefaultDialerPackage(defaults.getPackageName());
        shadowOf(defaults).receiveResult(role.intent, Activity.RESULT_OK, null);
        assertEquals(Permissions.REQUEST_PERMISSIONS_PHONE, shadowOf(defaults).getLastRequestedPermission().requestCode);

        role = request(defaults, R.id.btnMessagesApp);
        assertEquals(RoleManager.ROLE_SMS, role.intent.getStringExtra("android.intent.extra.ROLE_NAME"));
        roles.addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(defaults).receiveResult(role.intent, Activity.RESULT_OK, null);

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, request(defaults, R.id.btnNotifications).intent.getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request(defaults, R.id.btnDrawOnTop).intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        defaults.findViewById(R.id.btnHomeScreenApp).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(defaults).getNextStartedActivity().getAction());
        LauncherHost.holdRole(RoleManager.ROLE_HOME);
        Settings.Secure.putString(defaults.getContentResolver(), "enabled_notification_listeners",
                defaults.getPackageName() + "/com.quavotro.launcher.grandlauncher.NotificationHandlerService");

        resume(defaults);
        assertEquals("Home screen : Yes", text(defaults, R.id.btnHomeScreenApp));
        assertEquals("Phone : Yes", text(defaults, R.id.btnPhoneApp));
        assertEquals("Notifications : Yes", text(defaults, R.id.btnNotifications));
        assertEquals("Messages : Yes", text(defaults, R.id.btnMessagesApp));
        assertEquals("Draw over other apps : Yes", text(defaults, R.id.btnDrawOnTop));
    }

    @Test
    public void otherOptionsAndMyNumber() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        SettingsOthersActivity others = click(openSettings(), R.id.btnOthers, SettingsOthersActivity.class);
        for (int id : new int[]{R.id.btnSensorProximity, R.id.btnVibra, R.id.btnShowOptions, R.id.btnLockScreen, R.id.btnRejectCalls}) {
            others.findViewById(id).performClick();
        }
        LocalPreferences pref = pref();
        assertFalse(pref.isEnabledSensorProximity());
        assertFalse(pref.isVibra());
        assertFalse(pref.isShowOptions());
        assertFalse(pref.isLockScreenOn());
        assertFalse(pref.isEnabledRejectNextCalls());
        assertEquals("Proximity sensor : No", text(others, R.id.btnSensorProximity));

        ShadowActivity.IntentForResult number = request(others, R.id.btnShowPhoneNumber);
        assertEquals(EnterNumberActivity.class.getName(), number.intent.getComponent().getClassName());
        shadowOf(others).receiveResult(number.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavotro.intent.extra.phone_number", "600700800"));
        assertEquals("600700800", pref().getMyPhoneNumber());
        assertTrue(pref().isVisiblePhoneNumber());
    }

    @Test
    public void cancelOnTheMyNumberKeypadKeepsTheNumber() {
        pref().setMyPhoneNumber("600700800");
        SettingsOthersActivity others = click(openSettings(), R.id.btnOthers, SettingsOthersActivity.class);
        ShadowActivity.IntentForResult number = request(others, R.id.btnShowPhoneNumber);
        EnterNumberActivity keypad = Robolectric.buildActivity(EnterNumberActivity.class, number.intent).setup().get();
        keypad.findViewById(R.id.btnCancel).performClick();
        shadowOf(others).receiveResult(number.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        assertEquals("600700800", pref().getMyPhoneNumber());
    }

    @Test
    public void locationByGuardianAndCommands() {
        SettingsLocationActivity location = click(openSettings(), R.id.btnLocation, SettingsLocationActivity.class);

        ShadowActivity.IntentForResult contacts = request(location, R.id.btnLocationGuardian);
        assertEquals(ContactsListActivity.class.getName(), contacts.intent.getComponent().getClassName());
        shadowOf(location).receiveResult(contacts.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavotro.intent.extra.phone_number", "500600700"));
        assertEquals("500600700", pref().getPhoneNumberGuardian());

        location.findViewById(R.id.btnLocationEnabled).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location.onRequestPermissionsResult(shadowOf(location).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        answerYes(location);
        ShadowActivity.IntentForResult password = shadowOf(location).getNextStartedActivityForResult();
        assertEquals(EnterNumberActivity.class.getName(), password.intent.getComponent().getClassName());
        shadowOf(location).receiveResult(password.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.quavotro.intent.extra.phone_number", "1234")
                .putExtra("com.quavotro.intent.extra.type_result", password.intent.getIntExtra("com.quavotro.intent.extra.type_result", -1)));
        assertEquals("1234", pref().getPasswordForOptions());
        assertTrue(pref().isLocationEnabled());

        SettingsLocationCommandsActivity commands = click(location, R.id.btnLocationCommands, SettingsLocationCommandsActivity.class);
        ShadowActivity.IntentForResult gps = request(commands, R.id.btnLocationCommandGps);
        assertEquals(EnterNameActivity.class.getName(), gps.intent.getComponent().getClassName());
        shadowOf(commands).receiveResult(gps.intent, Activity.RESULT_OK, new Intent().putExtra("com.quavotro.intent.extra.name", "WHERE"));
        assertEquals("WHERE", pref().getLocationCommandGps());
        assertTrue(text(commands, R.id.btnLocationCommandGps).contains("WHERE"));
    }
}
