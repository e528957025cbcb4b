/*
 * Fits the colour settings into the import, export and reset flow of SettingsImportExportActivity.
 * It supplies the current colour configuration, the colors.json file path, the header text and the
 * screen that opens for editing. An imported config is wrapped in CustomColors and saved, and a
 * reset restores defaults, repaints and returns to the launcher's main menu.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.core.CustomConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.CustomColors;

public class SettingsColorsActivity extends SettingsImportExportActivity {

    private static final String TAG = "SettingsColorsActivity";

    @Override
    public boolean applyImportFromFile(CustomConfig customConfig) {
        // The return value is whatever the save call reports.
        return pref.setCustomColors(new CustomColors(customConfig));
    }

    @Override
    public void applyResetToDefaults() {
        pref.setColorsDefault();
        // The force flag and the header-icon flag are set before updateColors so that the repaint
        // applies the restored defaults.
        forceUpdateColors = true;
        pref.setFlagColorHeaderIconsUpdated();
        updateColors();
        startActivityMainMenu(LauncherActivity.class);
    }

    @Override
    public CustomConfig getCustomConfig() {
        return pref.getCustomColors();
    }

    @Override
    public String getHeaderText() {
        return getStringCustom(R.string.gl_colors);
    }

    @Override
    public String getPathToFile() {
        return getPathToConfigFile("colors.json");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Connects to the phone and SMS companions before the base class's resume logic runs.
        connectToGrandPhoneAndGrandSms();
        super.onResume();
    }

    @Override
    public void startActivityEdit() {
        startActivity(new Intent(getApplicationContext(), SettingsColorsEditActivity.class));
    }
}
