/*
 * Base for the colour sub-screens. A subclass sets its layout in onCreate and then calls init with
 * a title, which wires the Back button and sets the header to the custom "colours" string plus the
 * title. For example, "Colors" and "Button" give "Colors : Button". Back closes the screen.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class SettingsColorsBaseActivity extends SpeechBaseActivity {

    private Button btnBack;

    public void init(String title) {
        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);

        String header = getStringCustom(R.string.gl_colors);
        // tvHeader is inherited, so this must run after the subclass has set its layout.
        tvHeader.setText(header + " : " + title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.btnBack) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnBack, R.string.gl_back);
    }
}
