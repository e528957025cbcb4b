/*
 * Top-level settings menu. onCreate sets the layout and then calls init, which looks up the seven
 * buttons and registers this activity as their click handler through the inherited
 * setOnClickListener. The layout must be set before init, or the lookups have no views to find.
 * onClick routes each button id to its settings sub-screen, and onUpdateCustomLang relabels the
 * header and the buttons with the custom language strings.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class SettingsActivity extends SpeechBaseActivity {

    private Button btnBack;
    private Button btnDefaults;
    private Button btnLanguage;
    private Button btnLocation;
    private Button btnOthers;
    private Button btnSound;
    private Button btnWindowsCalls;

    /**
     * Runs after setContentView. Each button found here is also relabelled in onUpdateCustomLang,
     * so a button added here needs a label there as well.
     */
    private void init() {
        btnDefaults = findViewById(R.id.btnDefaults);
        btnLocation = findViewById(R.id.btnLocation);
        btnLanguage = findViewById(R.id.btnLanguage);
        btnSound = findViewById(R.id.btnSound);
        btnWindowsCalls = findViewById(R.id.btnWindowsCalls);
        btnOthers = findViewById(R.id.btnOthers);
        btnBack = findViewById(R.id.btnBack);

        setOnClickListener(btnDefaults);
        setOnClickListener(btnLocation);
        setOnClickListener(btnLanguage);
        setOnClickListener(btnSound);
        setOnClickListener(btnWindowsCalls);
        setOnClickListener(btnOthers);
        setOnClickListener(btnBack);
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first, and the routing below runs after it.
        super.onClick(v);
        int id = v.getId();

        if (id == R.id.btnDefaults) {
            startActivity(new Intent(getApplicationContext(), SettingsDefaultsActivity.class));
        } else if (id == R.id.btnLocation) {
            startActivity(new Intent(getApplicationContext(), SettingsLocationActivity.class));
        } else if (id == R.id.btnLanguage) {
            startActivity(new Intent(getApplicationContext(), SettingsLanguageActivity.class));
        } else if (id == R.id.btnSound) {
            startActivity(new Intent(getApplicationContext(), SettingsSoundActivity.class));
        } else if (id == R.id.btnWindowsCalls) {
            // The button stored as btnWindowsCalls opens SettingsViewActivity, and its label uses
            // gl_view.
            startActivity(new Intent(getApplicationContext(), SettingsViewActivity.class));
        } else if (id == R.id.btnOthers) {
            startActivity(new Intent(getApplicationContext(), SettingsOthersActivity.class));
        } else {
            // Any id not matched above, btnBack included, closes the screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);

        init();
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the base class's resume handling.
        super.onResume();
    }

    @Override
    public void onUpdateCustomLang() {
        // tvHeader is inherited, and this screen only sets its text.
        setTextCustom(tvHeader, R.string.gl_settings);
        setTextCustom(btnDefaults, R.string.gl_defaults);
        setTextCustom(btnLocation, R.string.gl_location);
        setTextCustom(btnLanguage, R.string.gl_language);
        setTextCustom(btnSound, R.string.gl_sound);
        setTextCustom(btnWindowsCalls, R.string.gl_view);
        setTextCustom(btnOthers, R.string.gl_others);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
