/*
 * Lets the user choose the three notification colours. Each of three buttons opens a colour picker
 * for its TypeColor. When the picker finishes, the chosen colour is written through the matching
 * pref setter and the preview under rlMain is redrawn. onCreate must set the layout before init
 * runs, because init looks the buttons up by id, and onUpdateCustomLang relies on those fields
 * when it relabels them.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;

public class SettingsColorsNotificationsActivity extends SettingsColorsBaseActivity {

    private Button btnColorText;
    private Button btnColorEdge;
    private Button btnColorBackground;

    @Override
    public void init(String sActionbarTitle) {
        super.init(sActionbarTitle);

        btnColorText = findViewById(R.id.btnColorText);
        btnColorEdge = findViewById(R.id.btnColorEdge);
        btnColorBackground = findViewById(R.id.btnColorBackground);
        // Registering through the base setOnClickListener delivers these clicks to onClick below.
        setOnClickListener(btnColorText);
        setOnClickListener(btnColorEdge);
        setOnClickListener(btnColorBackground);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnColorText) {
            showColorPicker(TypeColor.NotificationText);
        } else if (id == R.id.btnColorEdge) {
            showColorPicker(TypeColor.NotificationEdge);
        } else if (id == R.id.btnColorBackground) {
            showColorPicker(TypeColor.NotificationBackground);
        } else {
            // A click on any view whose id matches none of the three buttons closes the screen.
            finish();
        }
    }

    @Override
    public void onColorPickerFinished(TypeColor colorType, int newColor) {
        super.onColorPickerFinished(colorType, newColor);

        // Only the three notification types are stored; any other type falls to default and stores
        // nothing.
        switch (colorType) {
            case NotificationText:
                pref.setColorNotificationText(newColor);
                break;
            case NotificationBackground:
                pref.setColorNotificationsBackground(newColor);
                break;
            case NotificationEdge:
                pref.setColorNotificationEdge(newColor);
                break;
            default:
                break;
        }

        // Runs after the switch whatever the type, so the preview is redrawn even when nothing was
        // stored.
        updateColorsWindow(rlMain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_view_colors_notifications);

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
