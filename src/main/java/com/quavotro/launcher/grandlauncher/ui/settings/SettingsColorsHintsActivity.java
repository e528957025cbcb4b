/*
 * Colour editor for hints, covering text, edge and background. Each button opens the colour picker
 * for one TypeColor. When the picker finishes, the matching setter in pref stores the colour. The
 * whole window under rlMain is then repainted so the new hint colours show.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsHintsActivity extends SettingsColorsBaseActivity {

    private Button btnColorBackground;
    private Button btnColorEdge;
    private Button btnColorText;

    @Override
    public void init(String title) {
        super.init(title);

        btnColorText = findViewById(R.id.btnColorText);
        btnColorEdge = findViewById(R.id.btnColorEdge);
        btnColorBackground = findViewById(R.id.btnColorBackground);

        setOnClickListener(btnColorText);
        setOnClickListener(btnColorEdge);
        setOnClickListener(btnColorBackground);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.btnColorText) {
            showColorPicker(TypeColor.HintText);
        } else if (id == R.id.btnColorEdge) {
            showColorPicker(TypeColor.HintEdge);
        } else if (id == R.id.btnColorBackground) {
            showColorPicker(TypeColor.HintBackground);
        } else {
            // Any id not matched above, Back included, closes the screen.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor type, int selectedColor) {
        // The base handling runs before the colour is stored.
        super.onColorPickerFinished(type, selectedColor);

        switch (type) {
            case HintText:
                pref.setColorHintText(selectedColor);

                break;

            case HintBackground:
                pref.setColorHintBackground(selectedColor);
                break;

            case HintEdge:
                pref.setColorHintEdge(selectedColor);
                break;

            default:
                break;
        }

        // Runs after the switch for every type, including those it ignores, and repaints the views
        // under rlMain.
        updateColorsWindow(rlMain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_hints);
        // The header title here comes from the gl_text_field string.
        init(getStringCustom(R.string.gl_text_field));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnColorText, R.string.gl_text);
        setTextCustom(btnColorEdge, R.string.gl_edge);
        setTextCustom(btnColorBackground, R.string.gl_background);
    }
}
