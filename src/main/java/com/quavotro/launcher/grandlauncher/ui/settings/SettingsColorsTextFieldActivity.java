/*
 * Lets the user choose text, edge and background colours for text fields. Each button opens a
 * colour picker for one EditText TypeColor. The picker's result is saved through the matching pref
 * setter, and then updateColorsEditText recolours the preview under rlMain. The layout is set in
 * onCreate before init so the id lookups find the buttons, and onUpdateCustomLang relabels those
 * same fields.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsTextFieldActivity extends SettingsColorsBaseActivity {

    private Button btnColorText;
    private Button btnColorBackground;
    private Button btnColorEdge;

    @Override
    public void init(String sActionbarTitle) {
        super.init(sActionbarTitle);

        btnColorText = findViewById(R.id.btnColorText);
        btnColorBackground = findViewById(R.id.btnColorBackground);
        btnColorEdge = findViewById(R.id.btnColorEdge);
        // The three buttons are registered through the base helper so their clicks come back to
        // onClick.
        setOnClickListener(btnColorText);
        setOnClickListener(btnColorBackground);
        setOnClickListener(btnColorEdge);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnColorText) {
            showColorPicker(TypeColor.EditTextText);
        } else if (id == R.id.btnColorEdge) {
            showColorPicker(TypeColor.EditTextEdge);
        } else if (id == R.id.btnColorBackground) {
            showColorPicker(TypeColor.EditTextBackground);
        } else {
            // Any clicked id other than the three colour buttons ends the activity.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor colorType, int newColor) {
        super.onColorPickerFinished(colorType, newColor);

        // Types outside the three EditText ones hit default, so nothing is saved for them.
        switch (colorType) {
            case EditTextText:
                pref.setColorEditTextText(newColor);
                break;
            case EditTextEdge:
                pref.setColorEditTextEdge(newColor);
                break;
            case EditTextBackground:
                pref.setColorEditTextBackground(newColor);
                break;
            default:
                break;
        }

        // Called after the switch on every finished pick, so the preview is refreshed even when no
        // setter ran.
        updateColorsEditText(rlMain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_text_field);

        init(getStringCustom(R.string.gl_text_field));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        setTextCustom(btnColorText, R.string.gl_text);
        setTextCustom(btnColorBackground, R.string.gl_background);
        setTextCustom(btnColorEdge, R.string.gl_edge);
    }
}
