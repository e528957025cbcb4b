/*
 * Colour editor for the screen header, covering text, background and icons. Each button opens the
 * colour picker for one TypeColor. When the picker finishes, the choice is stored in pref. Text
 * and background colours are also applied straight to this screen's own header, so the user sees
 * the result at once.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsHeaderActivity extends SettingsColorsBaseActivity {

    private Button btnBackgroundColor;
    private Button btnIcons;
    private Button btnTextColor;

    @Override
    public void init(String title) {
        super.init(title);

        btnTextColor = findViewById(R.id.btnColorHeaderText);
        btnBackgroundColor = findViewById(R.id.btnColorHeaderBackground);
        btnIcons = findViewById(R.id.btnColorHeaderIcons);

        setOnClickListener(btnTextColor);
        setOnClickListener(btnBackgroundColor);
        setOnClickListener(btnIcons);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.btnColorHeaderText) {
            showColorPicker(TypeColor.HeaderText);
        } else if (id == R.id.btnColorHeaderBackground) {
            showColorPicker(TypeColor.HeaderBackground);
        } else if (id == R.id.btnColorHeaderIcons) {
            showColorPicker(TypeColor.HeaderIcons);
        } else {
            // Any id not matched above, Back included, closes the screen.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor type, int selectedColor) {
        super.onColorPickerFinished(type, selectedColor);

        switch (type) {
            case HeaderText:
                pref.setColorHeaderText(selectedColor);
                // A live preview: the header on this screen takes the new text colour right away.
                tvHeader.setTextColor(selectedColor);
                break;

            case HeaderBackground:
                pref.setColorBackgroundHeader(selectedColor);
                tvHeader.setBackgroundColor(selectedColor);
                break;

            case HeaderIcons:
                // The icon colour is only stored, and nothing on this screen is repainted for it.
                pref.setColorHeaderIcons(selectedColor);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_header);
        init(getStringCustom(R.string.gl_header));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnTextColor, R.string.gl_text);
        setTextCustom(btnBackgroundColor, R.string.gl_background);
        setTextCustom(btnIcons, R.string.gl_icons);
    }
}
