/*
 * Lets the user pick a color and returns it to the caller as an activity result. onCreate sets the
 * window to RGBA_8888, inflates the layout, reads type, initial color and title from the intent,
 * and then init wires the picker, the old and new color panels, and both buttons. The new panel
 * follows the picker on each color change. OK increments the custom-colors version in preferences
 * and returns the type and the picker's current color. Cancel finishes without setting a result.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.github.danielnilsson9.colorpickerview.view.ColorPanelView;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView.OnColorChangedListener;

public class ColorPickerActivity extends BaseActivity implements OnColorChangedListener, View.OnClickListener {

    private ColorPickerView mColorPickerView;
    private ColorPanelView mOldColorPanelView;
    private ColorPanelView mNewColorPanelView;
    private Button mOkButton;
    private Button mCancelButton;

    /**
     * Echoed back unchanged in the result, so the caller can tell which color setting was picked.
     */
    private String colorType;
    private String title;
    private int color;

    public static final int REQUEST_CODE_PICK_COLOR = 6333;

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_TITLE = "title";

    /**
     * Needs setContentView and loadFromIntent to run first, because it looks up views in the
     * layout and uses title and color.
     */
    private void init() {
        tvHeader.setText(title);

        mColorPickerView = findViewById(R.id.colorpickerview__color_picker_view);
        mOldColorPanelView = findViewById(R.id.colorpickerview__color_panel_old);
        mNewColorPanelView = findViewById(R.id.colorpickerview__color_panel_new);
        mOkButton = findViewById(R.id.btnOK);
        mCancelButton = findViewById(R.id.btnCancel);

        ((LinearLayout) mOldColorPanelView.getParent()).setPadding(
                mColorPickerView.getPaddingLeft(), 0,
                mColorPickerView.getPaddingRight(), 0);

        mColorPickerView.setOnColorChangedListener(this);
        int shownColor = this.color;
        // Example: 0x00336699 with no alpha is shown in the picker as 0xFF336699.
        if (Color.alpha(this.color) == 0) {
            // If color has no alpha channel, set it.
            shownColor = this.color | 0xff000000;
        }
        mColorPickerView.setColor(shownColor, true);

        // The old panel gets the color exactly as received, even when the picker was given an
        // opaque copy.
        mOldColorPanelView.setColor(this.color);

        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * A missing color extra falls back to black, and a missing type or title leaves that field
     * null.
     */
    private void loadFromIntent(Intent intent) {
        colorType = intent.getStringExtra(EXTRA_TYPE);
        color = intent.getIntExtra(EXTRA_COLOR, Color.BLACK);
        title = intent.getStringExtra(EXTRA_TITLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK:
                // The preference counter is bumped before the result is built, so it changes on
                // every confirmed pick.
                pref.setVersionCustomColors(pref.getVersionCustomColors() + 1);
                // The color is read from the picker itself, not from the last onColorChanged
                // value.
                color = mColorPickerView.getColor();
                Intent intentResult = new Intent();
                intentResult.putExtra(EXTRA_TYPE, colorType);
                intentResult.putExtra(EXTRA_COLOR, color);
                setResult(RESULT_OK, intentResult);
                finish();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public void onColorChanged(int color) {
        mNewColorPanelView.setColor(mColorPickerView.getColor());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_color_picker);
        loadFromIntent(getIntent());
        init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fields are updated, but init is not run again, so the views keep showing the earlier
        // title and colors.
        loadFromIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();
        super.onResume();
    }

    @Override
    public void onUpdateCustomLang() {
        // Applies the custom-language texts to the OK and Cancel buttons that init looked up.
        super.onUpdateCustomLang();
        setTextCustom(mOkButton, R.string.gl_ok);
        setTextCustom(mCancelButton, R.string.gl_cancel);
    }
}
