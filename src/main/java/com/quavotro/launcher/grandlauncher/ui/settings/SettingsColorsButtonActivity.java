/*
 * Colour editor for buttons, opened from the colour menu. Each of the five buttons opens the
 * colour picker for one TypeColor. When the picker finishes, the matching colour setter in pref
 * stores the choice, and the buttons are then repainted so the change shows at once. init must
 * follow setContentView because it looks up the views in the layout.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsButtonActivity extends SettingsColorsBaseActivity {

    private Button btnBackgroundColorNormal;
    private Button btnBackgroundColorPressed;
    private Button btnBackgroundColorSelected;
    private Button btnColorEdge;
    private Button btnTextColor;

    @Override
    public void init(String title) {
        // The base init wires Back and builds the header, and the five colour buttons are added
        // after it.
        super.init(title);

        btnTextColor = findViewById(R.id.btnColorText);
        btnColorEdge = findViewById(R.id.btnColorEdge);
        btnBackgroundColorNormal = findViewById(R.id.btnColorBackgroundNormal);
        btnBackgroundColorPressed = findViewById(R.id.btnColorBackgroundPressed);
        btnBackgroundColorSelected = findViewById(R.id.btnColorBackgroundSelected);

        setOnClickListener(btnTextColor);
        setOnClickListener(btnColorEdge);
        setOnClickListener(btnBackgroundColorNormal);
        setOnClickListener(btnBackgroundColorPressed);
        setOnClickListener(btnBackgroundColorSelected);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.btnColorText) {
            showColorPicker(TypeColor.ButtonText);
        } else if (id == R.id.btnColorEdge) {
            showColorPicker(TypeColor.ButtonEdge);
        } else if (id == R.id.btnColorBackgroundNormal) {
            showColorPicker(TypeColor.ButtonBackgroundNormal);
        } else if (id == R.id.btnColorBackgroundPressed) {
            showColorPicker(TypeColor.ButtonBackgroundPressed);
        } else if (id == R.id.btnColorBackgroundSelected) {
            showColorPicker(TypeColor.ButtonBackgroundSelected);
        } else {
            // Any id not matched above, Back included, closes the screen. The base class's own
            // Back handling has already run by this point.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor type, int selectedColor) {
        // The base handling runs before the colour is stored.
        super.onColorPickerFinished(type, selectedColor);

        switch (type) {
            case ButtonText:
                pref.setColorButtonText(selectedColor);
                break;

            case ButtonEdge:
                pref.setColorButtonEdge(selectedColor);
                break;

            case ButtonBackgroundNormal:
                pref.setColorButtonBackgroundNormal(selectedColor);
                break;

            case ButtonBackgroundPressed:
                pref.setColorButtonBackgroundPressed(selectedColor);
                break;

            case ButtonBackgroundSelected:
                pref.setColorButtonBackgroundSelected(selectedColor);
                break;

            // This type is still stored when it arrives, though none of this screen's buttons
            // opens the picker for it.
            case ButtonBackgroundDisabled:
                pref.setColorButtonBackgroundDisabled(selectedColor);
                break;

            default:
                break;
        }

        // Repaints the buttons for every type, including ones the switch ignores.
        updateColorsButtons(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_button);
        // The title passes through the custom string lookup, so the header uses the user's
        // language text.
        init(getStringCustom(R.string.gl_button));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnTextColor, R.string.gl_text);
        setTextCustom(btnColorEdge, R.string.gl_edge);
        setTextCustom(btnBackgroundColorNormal, R.string.gl_normal);
        setTextCustom(btnBackgroundColorPressed, R.string.gl_pressed);
        setTextCustom(btnBackgroundColorSelected, R.string.gl_selected);
    }
}
