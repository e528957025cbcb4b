/*
 * Settings screen for choosing between the system volume and the launcher's own volume level,
 * which moves in steps of 10 between 10 and 100. The volume level, the system-volume flag and the
 * preferences object are inherited state that every handler here reads and writes. Clicks first
 * change that state, then persist it through pref, apply it with setVolumeLevel, and finally
 * refresh the button labels. On every resume the labels and row visibility are rebuilt from the
 * same state.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.utils.android.UtilAudio;

public class SettingsVolumeActivity extends SpeechBaseActivity {
    /**
     * Shows the current level, and re-applies it when tapped.
     */
    private Button btnVolume;
    private Button btnVolumeUp;
    private Button btnVolumeDown;
    private Button btnVolumeSystem;
    private Button btnBack;

    /**
     * Rows holding the custom-volume controls, hidden while the system volume is in use.
     */
    private TableRow tr2;
    private TableRow tr3;
    private TableRow tr4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_volume);
        init();
    }

    @Override
    public void onResume() {
        // Called before the base class resumes, so the connection is requested ahead of any
        // base-class resume work.
        connectToGrandPhoneAndGrandSms();

        super.onResume();
        // Refreshes labels and row visibility each time the screen comes back to the foreground.
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(tvHeader, R.string.gl_volume);
        setTextCustom(btnBack, R.string.gl_back);
    }

    private void init() {
        tr2 = findViewById(R.id.tr2);
        tr3 = findViewById(R.id.tr3);
        tr4 = findViewById(R.id.tr4);
        btnVolume = findViewById(R.id.btnVolume);
        btnVolumeUp = findViewById(R.id.btnVolumeUp);
        btnVolumeDown = findViewById(R.id.btnVolumeDown);
        btnVolumeSystem = findViewById(R.id.btnVolumeSystem);
        btnBack = findViewById(R.id.btnBack);

        // Every button sends its clicks to onClick below, which dispatches on the view id.
        setOnClickListener(btnVolume);
        setOnClickListener(btnVolumeUp);
        setOnClickListener(btnVolumeDown);
        setOnClickListener(btnVolumeSystem);
        setOnClickListener(btnBack);
    }

    private void setButtonsVisibility(boolean visible) {
        tr2.setVisibility(visible ? View.VISIBLE : View.GONE);
        tr3.setVisibility(visible ? View.VISIBLE : View.GONE);
        tr4.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateButtonSystem() {
        // Both buttons get the on/off label here, but updateButtons calls updateButtonVolume next
        // and overwrites btnVolume, so this order is what leaves btnVolume showing the level.
        String text = getLabelOption(R.string.gl_system, isEnabledVolumeSystem);
        btnVolumeSystem.setText(text);
        btnVolume.setText(text);
    }

    private void updateButtonVolume() {
        String text = getStringCustom(R.string.gl_volume);
        // Builds the label from the inherited level, for example 70 gives "<volume> : 70%".
        btnVolume.setText(text + " : " + levelVolume + "%");
    }

    private void updateButtons() {
        updateButtonSystem();
        updateButtonVolume();

        // The custom rows are visible only when the system volume is off.
        boolean custom = !isEnabledVolumeSystem;
        setButtonsVisibility(custom);
    }

    //==============================================================================================
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if (id == R.id.btnVolume) {
            setVolumeLevel(levelVolume, true, false);
        } else if (id == R.id.btnVolumeUp) {
            // Under Do Not Disturb the level is left unchanged and an info message is shown
            // instead.
            if (UtilAudio.isDoNotDisturb(this)) {
                showInfoDoNotDisturb();
                return;
            }
            if (levelVolume < 100) {
                // Capped at 100, so 95 becomes 100 rather than 105.
                levelVolume = Math.min(100, levelVolume + 10);
                setVolumeLevel(levelVolume, true, false);
                pref.setLevelVolume(levelVolume);
                updateButtonVolume();
            }
        } else if (id == R.id.btnVolumeDown) {
            if (UtilAudio.isDoNotDisturb(this)) {
                showInfoDoNotDisturb();
                return;
            }
            // 10 is the floor: 15 drops to 10, and at 10 nothing happens.
            if (levelVolume > 10) {
                levelVolume = Math.max(10, levelVolume - 10);
                setVolumeLevel(levelVolume, true, false);
                pref.setLevelVolume(levelVolume);
                updateButtonVolume();
            }
        } else if (id == R.id.btnVolumeSystem) {
            isEnabledVolumeSystem = !isEnabledVolumeSystem;
            pref.setEnabledVolumeSystem(isEnabledVolumeSystem);
            // Switching to the custom volume re-applies the stored level right away.
            if (!isEnabledVolumeSystem) {
                setVolumeLevel(levelVolume, true, false);
            }
            updateButtons();

            resumeRecognizer(false);

        } else {
            // Any other id, including btnBack, closes the screen.
            finish();
        }
    }
//==================================================================================================
}
