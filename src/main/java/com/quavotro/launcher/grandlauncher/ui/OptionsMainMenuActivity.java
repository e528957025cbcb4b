/*
 * Shows a menu of three options plus a cancel button and reports the chosen option back to the
 * calling screen. onCreate inflates the layout, then init binds the buttons and routes their
 * clicks through the base class's setOnClickListener. onUpdateCustomLang fills their labels from
 * custom-language strings. onClick maps the clicked view id to an index (0 change name, 1
 * features, 2 sizes), stores it in the result intent and finishes. A cancel click sets no result
 * in this class.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

/**
 * Menu screen that reports the chosen option to its caller as an int extra under
 * "com.quavotro.intent.extra.index".
 */
public class OptionsMainMenuActivity extends SpeechBaseActivity {

    private Button btnCancel, btnChangeName, btnSizes, btnFeatures;

    @Override
    public void onUpdateCustomLang() {
        setTextCustom(tvHeader, R.string.gl_edit_button);
        setTextCustom(btnChangeName, R.string.gl_change_name);
        setTextCustom(btnFeatures, R.string.gl_features);
        setTextCustom(btnSizes, R.string.gl_sizes);
        setTextCustom(btnCancel, R.string.gl_cancel);
    }

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout;
     * tvHeader is a base-class field that onUpdateCustomLang also writes.
     */
    private void init() {
        tvHeader = findViewById(R.id.tvHeader);
        btnChangeName = findViewById(R.id.btnChangeName);
        btnFeatures = findViewById(R.id.btnFeatures);
        // The sizes button uses the btnLayouts id, which is the id onClick checks to return index
        // 2.
        btnSizes = findViewById(R.id.btnLayouts);
        btnCancel = findViewById(R.id.btnCancel);

        setOnClickListener(btnChangeName);
        setOnClickListener(btnFeatures);
        setOnClickListener(btnSizes);
        setOnClickListener(btnCancel);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();

        Intent intent = new Intent();
        if (id == R.id.btnChangeName) {
            intent.putExtra("com.quavotro.intent.extra.index", 0);
            setResult(RESULT_OK, intent);
        } else if (id == R.id.btnFeatures) {
            intent.putExtra("com.quavotro.intent.extra.index", 1);
            setResult(RESULT_OK, intent);
        } else if (id == R.id.btnLayouts) {
            intent.putExtra("com.quavotro.intent.extra.index", 2);
            setResult(RESULT_OK, intent);
        }
        // Runs for every click, cancel included, so the screen always closes after one tap.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_options_main_menu);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
