/*
 * Lets the user change the app's font scale in steps of 0.05 between 0.5 and 2.0, or reset it to
 * 1.0. Each change goes through runSetFontScale. It applies the scale through the base class and
 * stores it in pref, removing the entry at exactly 1.0. It then raises restart flags for other
 * screens, refreshes this activity and posts a label update to the handler. The label shows the
 * scale with two decimals and a dot separator.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.MyApplication;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

import java.util.Locale;

public class SettingsFontScaleActivity extends SpeechBaseActivity {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2.0f;
    /**
     * Each tap moves the scale by this amount; for example 1.00 becomes 1.05, and 1.98 becomes
     * 2.03, which is then clamped to 2.0.
     */
    private static final float STEP_SCALE = 0.05f;

    private TextView tvFontScale;
    private Button btnFontScaleUp;
    private Button btnFontScaleDown;
    private Button btnDefault;
    private Button btnBack;

    private Toast toast;

    /**
     * Static wrapper used by the posted Runnable in runSetFontScale to update the label of the
     * given instance.
     */
    public static void refreshFontScaleLabel(SettingsFontScaleActivity activity) {
        activity.updateFontScaleLabel();
    }

    private void init() {
        tvFontScale = findViewById(R.id.tvFontScale);
        updateFontScaleLabel();

        btnFontScaleUp = findViewById(R.id.btnFontScaleUp);
        btnFontScaleDown = findViewById(R.id.btnFontScaleDown);
        btnDefault = findViewById(R.id.btnDefault);
        btnBack = findViewById(R.id.btnBack);

        setOnClickListener(btnFontScaleUp);
        setOnClickListener(btnFontScaleDown);
        setOnClickListener(btnDefault);
        setOnClickListener(btnBack);
    }

    /**
     * Raises the main-menu refresh flag, the static restart flag in MyApplication and a per-name
     * restart flag for four activities, so the change is flagged to screens beyond this one.
     */
    private void setFlagRestartActivities() {
        pref.setFlagMainMenuRefresh();
        MyApplication.canRestartMainActivity = true;
        pref.setFlagRestartActivity("LauncherActivity");
        pref.setFlagRestartActivity("SettingsActivity");
        pref.setFlagRestartActivity("SettingsViewActivity");
        pref.setFlagRestartActivity("OptionsActivity");
    }

    private void updateFontScaleLabel() {
        // The comma replace keeps the separator a dot in locales that format decimals with a
        // comma, so 1,25 shows as 1.25.
        String label = getStringCustom(R.string.gl_scale)
                + " : " + String.format(Locale.getDefault(), "%.2f", fontScale).replace(",", ".");
        tvFontScale.setText(label);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnFontScaleUp) {
            // At the maximum the tap does nothing; otherwise the step is added and the result
            // capped at MAX_SCALE.
            if (fontScale < MAX_SCALE) {
                fontScale += STEP_SCALE;
                fontScale = Math.min(MAX_SCALE, fontScale);
                runSetFontScale(fontScale);
            }
        } else if (id == R.id.btnFontScaleDown) {
            // Mirror of the up case, floored at MIN_SCALE; at 0.5 the tap does nothing.
            if (fontScale > MIN_SCALE) {
                fontScale -= STEP_SCALE;
                fontScale = Math.max(MIN_SCALE, fontScale);
                runSetFontScale(fontScale);
            }
        } else if (id == R.id.btnDefault) {
            fontScale = 1.0f;
            runSetFontScale(fontScale);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_font_scale);

        init();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();
        super.onResume();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        setTextCustom(tvHeader, R.string.gl_font_size);
        updateFontScaleLabel();
        setTextCustom(btnFontScaleUp, R.string.gl_greater);
        setTextCustom(btnFontScaleDown, R.string.gl_smaller);
        setTextCustom(btnDefault, R.string.gl_default);
        setTextCustom(btnBack, R.string.gl_back);
    }

    public void runSetFontScale(float scale) {
        super.setFontScale(scale);

        // Exactly 1.0 removes the stored value instead of saving it.
        if (scale == 1.0f) {
            pref.removeFontScale();
        } else {
            pref.setFontScale(fontScale);
        }

        setFlagRestartActivities();
        refreshActivity(true);

        // Posted rather than called directly, so the label update runs as a later message on the
        // handler after the current click handling finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Update the displayed font scale value
                refreshFontScaleLabel(SettingsFontScaleActivity.this);
            }
        });
    }
}
