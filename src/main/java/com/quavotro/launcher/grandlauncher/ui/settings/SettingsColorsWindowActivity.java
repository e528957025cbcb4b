/*
 * Lets the user choose the window text colour and two background colours, one for the top and one
 * for the bottom. Each button opens a colour picker for its TypeColor, and the picked colour goes
 * to the matching pref setter. updateColorsWindow then recolours the preview under rlMain. init
 * runs from onCreate after setContentView so the id lookups succeed, and the header comes from the
 * gl_window string.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsWindowActivity extends SettingsColorsBaseActivity {

    private Button btnColorText;
    /**
     * Opens the picker for WindowBackgroundTop and is labelled with gl_background1 in
     * onUpdateCustomLang.
     */
    private Button btnColorBackground1;
    /**
     * Opens the picker for WindowBackgroundBottom and is labelled with gl_background2.
     */
    private Button btnColorBackground2;

    @Override
    public void init(String sActionbarTitle) {
        super.init(sActionbarTitle);

        btnColorText = findViewById(R.id.btnColorWindowText);
        btnColorBackground1 = findViewById(R.id.btnColorWindowBackgroundTop);
        btnColorBackground2 = findViewById(R.id.btnColorWindowBackgroundBottom);
        setOnClickListener(btnColorText);
        setOnClickListener(btnColorBackground1);
        setOnClickListener(btnColorBackground2);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnColorWindowText) {
            showColorPicker(TypeColor.WindowText);
        } else if (id == R.id.btnColorWindowBackgroundTop) {
            showColorPicker(TypeColor.WindowBackgroundTop);
        } else if (id == R.id.btnColorWindowBackgroundBottom) {
            showColorPicker(TypeColor.WindowBackgroundBottom);
        } else {
            // Clicks on any view other than the three colour buttons finish the activity.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor colorType, int newColor) {
        super.onColorPickerFinished(colorType, newColor);

        // Unhandled colour types fall to default and store nothing.
        switch (colorType) {
            case WindowText:
                pref.setColorWindowText(newColor);
                break;
            case WindowBackgroundTop:
                pref.setColorWindowBackgroundTop(newColor);
                break;
            case WindowBackgroundBottom:
                pref.setColorWindowBackgroundBottom(newColor);
                break;
            default:
                break;
        }

        // Redraws the preview after the switch, even when nothing was stored.
        updateColorsWindow(rlMain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_window);

        init(getStringCustom(R.string.gl_window));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        setTextCustom(btnColorText, R.string.gl_text);
        setTextCustom(btnColorBackground1, R.string.gl_background1);
        setTextCustom(btnColorBackground2, R.string.gl_background2);
    }
}
