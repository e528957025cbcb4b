/*
 * Colour menu screen. Six of its buttons open sub-screens for header, window, button, text field,
 * notification and hint colours. The Icons button instead opens the colour picker directly on this
 * screen. When that picker finishes, the icon colour is stored, the main menu is flagged for
 * refresh, the buttons are repainted and the new colours are sent to the phone and SMS companions.
 * onUpdateCustomLang relabels the header and all eight buttons.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsEditActivity extends SpeechBaseActivity {

    private Button btnButton;
    private Button btnBack;
    private Button btnColorsIcons;
    private Button btnHeader;
    private Button btnHints;
    private Button btnNotifications;
    private Button btnTextFields;
    private Button btnWindow;

    /**
     * Runs after setContentView in onCreate. A button added here also needs a label in
     * onUpdateCustomLang.
     */
    private void init() {
        btnHeader = findViewById(R.id.btnColorHeader);
        btnWindow = findViewById(R.id.btnColorWindow);
        btnButton = findViewById(R.id.btnColorsButton);
        btnColorsIcons = findViewById(R.id.btnColorsIcons);
        btnTextFields = findViewById(R.id.btnColorsTextField);
        btnNotifications = findViewById(R.id.btnColorsNotifications);
        btnHints = findViewById(R.id.btnColorsHints);
        btnBack = findViewById(R.id.btnBack);

        setOnClickListener(btnHeader);
        setOnClickListener(btnWindow);
        setOnClickListener(btnButton);
        setOnClickListener(btnColorsIcons);
        setOnClickListener(btnTextFields);
        setOnClickListener(btnNotifications);
        setOnClickListener(btnHints);
        setOnClickListener(btnBack);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if (id == R.id.btnColorHeader) {
            startActivity(new Intent(this, SettingsColorsHeaderActivity.class));
        } else if (id == R.id.btnColorWindow) {
            startActivity(new Intent(this, SettingsColorsWindowActivity.class));
        } else if (id == R.id.btnColorsButton) {
            startActivity(new Intent(this, SettingsColorsButtonActivity.class));
        } else if (id == R.id.btnColorsIcons) {
            // Icons is the only colour picked from this screen, so its result is handled in
            // onColorPickerFinished below.
            showColorPicker(TypeColor.Icons);
        } else if (id == R.id.btnColorsTextField) {
            startActivity(new Intent(this, SettingsColorsTextFieldActivity.class));
        } else if (id == R.id.btnColorsNotifications) {
            startActivity(new Intent(this, SettingsColorsNotificationsActivity.class));
        } else if (id == R.id.btnColorsHints) {
            startActivity(new Intent(this, SettingsColorsHintsActivity.class));
        } else {
            // Any id not matched above, Back included, closes the screen.
            finish();
        }
    }

    @Override
    public void onColorChanged(TypeColor type) {
        // Adds nothing beyond the base class's handling.
        super.onColorChanged(type);
    }

    @Override
    public void onColorPickerFinished(TypeColor type, int selectedColor) {
        // The base handling runs before the switch.
        super.onColorPickerFinished(type, selectedColor);

        switch (type) {
            case Icons:
                // Store the colour, set the refresh flag so the main menu redraws with it, repaint
                // this screen's buttons, then push the colours to the companions.
                pref.setColorForIconButton(selectedColor);
                pref.setFlagMainMenuRefresh();
                updateColorsButtons(true);
                updateCustomColorsGrandPhoneAndSms();
                break;

            // Other colour types reaching this screen are left to the base handling only.
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_edit);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(tvHeader, R.string.gl_colors);
        setTextCustom(btnHeader, R.string.gl_header);
        setTextCustom(btnWindow, R.string.gl_window);
        setTextCustom(btnButton, R.string.gl_button);
        setTextCustom(btnColorsIcons, R.string.gl_icons);
        setTextCustom(btnTextFields, R.string.gl_text_field);
        setTextCustom(btnNotifications, R.string.gl_notifications);
        setTextCustom(btnHints, R.string.gl_hints);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
