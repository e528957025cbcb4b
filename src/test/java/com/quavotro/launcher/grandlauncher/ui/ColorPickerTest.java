package com.quavotro.launcher.grandlauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.Screens;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsEditActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsHeaderActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The colour picker, from the colour settings (Options, Settings, View, Colors, Edit).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedColourComesBackToTheColourSettingsWithItsType() {
        LauncherActivity home = Screens.home();
        OptionsActivity options = Screens.tapTo(home, R.id.btnLock, OptionsActivity.class);
        SettingsActivity settings = Screens.tapTo(options, R.id.btnSettings, SettingsActivity.class);
        SettingsViewActivity view = Screens.tapTo(settings, R.id.btnWindowsCalls, SettingsViewActivity.class);
        SettingsColorsActivity colors = Screens.tapTo(view, R.id.btnColors, SettingsColorsActivity.class);
        SettingsColorsEditActivity edit = Screens.tapTo(colors, R.id.btnEdit, SettingsColorsEditActivity.class);
        SettingsColorsHeaderActivity header = Screens.tapTo(edit, R.id.btnColorHeader, SettingsColorsHeaderActivity.class);
        int before = new LocalPreferences(app).getColorHeaderText();

        ColorPickerActivity picker = Screens.tapTo(header, R.id.btnColorHeaderText, ColorPickerActivity.class);
        assertEquals(TypeColor.HeaderText.name(), picker.getIntent().getStringExtra(ColorPickerActivity.EXTRA_TYPE));
        ColorPickerView square = picker.findViewById(R.id.colorpickerview__color_picker_view);
        long now = SystemClock.uptimeMillis();
        square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        int picked = square.getColor();
        Screens.tap(picker, R.id.btnOK);
        Screens.back(picker);

        assertNotEquals(before, picked);
        assertEquals(picked, new LocalPreferences(app).getColorHeaderText());
        assertEquals(picked, ((TextView) header.findViewById(R.id.tvHeader)).getCurrentTextColor());
    }
}
