package com.quavotro.launcher.grandlauncher.ui.core;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.oem.R;

/**
 * The views of layout_keyboard_phone, found in the given root. The star and hash keys start hidden;
 * btnChars switches to the characters (star, hash and "+" on the 0 key) and back through
 * switchMode. The tones keyboard of a call has no call key.
 */
public class PhoneKeyboard {
    public final TextView tvHeader;
    public final EditText etPhoneNumber;
    public final Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;
    public final Button btnStar, btnHash, btnChars, btnCancel, btnCall, btnRemove;
    private boolean modeChars;

    public PhoneKeyboard(View root, boolean isKeyboardTones) {
        tvHeader = root.findViewById(R.id.tvHeader);
        etPhoneNumber = root.findViewById(R.id.etPhoneNumber);
        btn0 = root.findViewById(R.id.btn0);
        btn1 = root.findViewById(R.id.btn1);
        btn2 = root.findViewById(R.id.btn2);
        btn3 = root.findViewById(R.id.btn3);
        btn4 = root.findViewById(R.id.btn4);
        btn5 = root.findViewById(R.id.btn5);
        btn6 = root.findViewById(R.id.btn6);
        btn7 = root.findViewById(R.id.btn7);
        btn8 = root.findViewById(R.id.btn8);
        btn9 = root.findViewById(R.id.btn9);
        btnStar = root.findViewById(R.id.btnStar);
        btnHash = root.findViewById(R.id.btnHash);
        btnChars = root.findViewById(R.id.btnChars);
        btnCancel = root.findViewById(R.id.btnCancel);
        btnCall = root.findViewById(R.id.btnCall);
        btnRemove = root.findViewById(R.id.btnRemove);

        showChars(false);
        if (isKeyboardTones) {
            btnCall.setVisibility(View.GONE);
        }
    }

    private void showChars(boolean show) {
        modeChars = show;
        btnStar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        btnHash.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        btn0.setText(show ? "+" : "0");
    }

    /**
     * Switches between the digits and the characters.
     */
    public void switchMode() {
        showChars(!modeChars);
    }
}
