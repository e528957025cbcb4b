package com.quavotro.launcher.grandlauncher.ui.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;

/**
 * On-screen keyboard of layout_keyboard_full: letter keys, the non-ASCII letters of the keyboard
 * language, digit keys, space, remove, cancel and send. The typed text is held in message and
 * reported through onKeyboardTextChanged; subclasses show it. With the system keyboard option the
 * on-screen keys are hidden and etList takes the text from the system keyboard.
 */
public abstract class KeyboardBaseActivity extends SpeechBaseActivity {
    /**
     * Keys shown: the ASCII letters, the non-ASCII letters of the keyboard language, or digits.
     */
    public enum KeyboardMode {
        Letters, LettersNonAscii, Digits
    }

    /**
     * Case of the letter keys.
     */
    public enum ModeLetters {
        Small, Capital
    }

    private static final String LETTERS_ASCII = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LETTERS_NON_ASCII_PL = "ĄĆĘŁŃÓŚŹŻ";
    private static final String DIGITS_AND_CHARS = "1234567890.,?!";
    private static final int MAX_TEXT_LEN_DEFAULT = 160;
    private static final int[] IDS_LETTERS = {
            R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF, R.id.btnG,
            R.id.btnH, R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL, R.id.btnM, R.id.btnN,
            R.id.btnO, R.id.btnP, R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT, R.id.btnU,
            R.id.btnV, R.id.btnW, R.id.btnX, R.id.btnY, R.id.btnZ
    };
    /**
     * Keys of the digits mode, labelled in order with DIGITS_AND_CHARS.
     */
    private static final int[] IDS_DIGITS = {
            R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
            R.id.btn8, R.id.btn9, R.id.btn0, R.id.btnDot, R.id.btnComma, R.id.btnQuestion,
            R.id.btnExclamation
    };

    protected EditText etList;
    protected Button btnSend;
    protected Button btnSpace;
    protected Button btnDigits;
    protected Button btnLetters;
    protected Button btnLettersNonAscii;
    private Button btnCancel;
    private Button btnRemove;
    /**
     * True when the keyboard language is Polish; its non-ASCII letters then have their own mode.
     */
    protected boolean isLangPoland;
    /**
     * ASCII form of the selected name, set by the search screens.
     */
    protected String nameAscii;

    private String lettersNonAscii = "";
    private boolean allowedModeLettersNonAscii = true;
    private KeyboardMode keyboardMode = KeyboardMode.Letters;
    private ModeLetters modeLetters = ModeLetters.Capital;
    private boolean capsLock;
    private int maxTextLen = MAX_TEXT_LEN_DEFAULT;

    private String getKeyboardText() {
        return message == null ? "" : message;
    }

    private static boolean isKey(int[] ids, int id) {
        for (int idKey : ids) {
            if (idKey == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the row of each key when none of its views is left and shows it again with its keys.
     */
    private void updateRows(int[] ids) {
        for (int id : ids) {
            final ViewGroup row = (ViewGroup) findViewById(id).getParent();
            boolean rowVisible = false;
            for (int i = 0; i < row.getChildCount(); i++) {
                rowVisible |= row.getChildAt(i).getVisibility() != View.GONE;
            }
            row.setVisibility(rowVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the keys of the given mode and the one mode button that leads on: letters, then the
     * non-ASCII letters when allowed and the language has them, then digits, then letters again.
     * With the system keyboard only the mode is kept.
     */
    private void applyKeyboard(KeyboardMode mode, boolean turnSpace) {
        keyboardMode = mode;
        if (isKeyboardTypeSystem) {
            return;
        }
        if (mode == KeyboardMode.Digits) {
            goneLetters();
            showDigits(turnSpace);
        } else {
            goneDigits();
            showLetters(mode == KeyboardMode.LettersNonAscii, turnSpace);
        }
        final boolean nextNonAscii = mode == KeyboardMode.Letters && allowedModeLettersNonAscii
                && !lettersNonAscii.isEmpty();
        btnLetters.setVisibility(mode == KeyboardMode.Digits ? View.VISIBLE : View.GONE);
        btnLettersNonAscii.setVisibility(nextNonAscii ? View.VISIBLE : View.GONE);
        btnDigits.setVisibility(mode != KeyboardMode.Digits && !nextNonAscii ? View.VISIBLE : View.GONE);
        onKeyboardModeChanged(mode);
    }

    /**
     * Sets the texts of the letter keys in the current case.
     */
    private void updateLetters(boolean nonAscii) {
        final String letters = nonAscii ? lettersNonAscii : LETTERS_ASCII;
        final Locale locale = Locale.getDefault();
        for (int i = 0; i < IDS_LETTERS.length; i++) {
            final Button button = findViewById(IDS_LETTERS[i]);
            if (i < letters.length()) {
                final String letter = String.valueOf(letters.charAt(i));
                button.setText(modeLetters == ModeLetters.Capital ? letter.toUpperCase(locale) : letter.toLowerCase(locale));
            }
        }
    }

    /**
     * Without caps lock, sentence capitalization makes the first letter of each sentence capital
     * and the others small.
     */
    private void updateModeLettersForText(String text) {
        if (capsLock || !isSentenceCapitalizationEnabled()) {
            return;
        }
        final String trimmed = text.trim();
        final boolean sentenceStart = trimmed.isEmpty() || (text.endsWith(" ")
                && ".!?".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0);
        setModeLetters(sentenceStart ? ModeLetters.Capital : ModeLetters.Small);
    }

    /**
     * Text longer than the limit is cut to it and onKeyboardTextLimit is called.
     */
    private void changeKeyboardText(String text) {
        if (isTextTooLong(text)) {
            text = text.substring(0, maxTextLen);
            onKeyboardTextLimit(text.length(), maxTextLen);
        }
        message = text;
        updateModeLettersForText(text);
        onKeyboardTextChanged(text);
    }

    private void removeLastCharFromText() {
        changeKeyboardText(removeLastChar(getKeyboardText()));
    }

    /**
     * Finds the keyboard views of layout_keyboard_full and sets the keyboard up: the on-screen
     * keys, or, with the system keyboard option, etList for the system keyboard. Call after
     * setContentView.
     */
    public void createControls() {
        etList = findViewById(R.id.etList);
        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);
        btnRemove = findViewById(R.id.btnRemove);
        btnSpace = findViewById(R.id.btnSpace);
        btnDigits = findViewById(R.id.btnDigits);
        btnLetters = findViewById(R.id.btnLetters);
        btnLettersNonAscii = findViewById(R.id.btnLettersNonAscii);

        setOnClickListener(btnSend);
        setOnClickListener(btnCancel);
        setKeyboardLang();

        if (isKeyboardTypeSystem) {
            btnSpace.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnDigits.setVisibility(View.GONE);
            btnLetters.setVisibility(View.GONE);
            btnLettersNonAscii.setVisibility(View.GONE);
            goneLetters();
            goneDigits();
            etList.setOnClickListener(v -> showKeyboardSystem());
            etList.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The subclasses write the reported text back; that change is not reported again.
                    final String text = s.toString();
                    if (!text.equals(getKeyboardText())) {
                        changeKeyboardText(text);
                    }
                }
            });
        } else {
            // The on-screen keys type; etList only shows the text.
            etList.setKeyListener(null);
            for (int id : IDS_LETTERS) {
                final View key = findViewById(id);
                setOnClickListener(key);
                setOnLongClickListener(key);
            }
            for (int id : IDS_DIGITS) {
                setOnClickListener(findViewById(id));
            }
            setOnClickListener(btnSpace);
            setOnClickListener(btnRemove);
            setOnClickListener(btnDigits);
            setOnClickListener(btnLetters);
            setOnClickListener(btnLettersNonAscii);
            setKeyboard(keyboardMode);
        }
        // Shows a text given before, e.g. from the intent.
        changeKeyboardText(getKeyboardText());
    }

    public DbContact findContactByPhoneNumber(String phoneNumber) {
        return UtilContacts.getContactByNumber(this, phoneNumber);
    }

    public void goneDigits() {
        for (int id : IDS_DIGITS) {
            findViewById(id).setVisibility(View.GONE);
        }
        updateRows(IDS_DIGITS);
    }

    public void goneLetters() {
        for (int id : IDS_LETTERS) {
            findViewById(id).setVisibility(View.GONE);
        }
        updateRows(IDS_LETTERS);
    }

    public boolean isKeyboardModeLetters() {
        return keyboardMode == KeyboardMode.Letters;
    }

    public boolean isKeyboardModeLettersNonAscii() {
        return keyboardMode == KeyboardMode.LettersNonAscii;
    }

    public boolean isPermissionMmsGranted() {
        return Permissions.isPermissionsGranted(this, Permissions.permissionsToArray(getPermissionsMms()));
    }

    /**
     * False here: without caps lock the case of the letter keys changes only when the user toggles
     * it.
     */
    public boolean isSentenceCapitalizationEnabled() {
        return false;
    }

    public boolean isTextTooLong(String pText) {
        return maxTextLen >= 0 && pText != null && pText.length() > maxTextLen;
    }

    /**
     * Keys, mode buttons, cancel and send. Every key types its label.
     */
    @Override
    public boolean onButtonClick(Button button) {
        final boolean result = super.onButtonClick(button);
        final int id = button.getId();
        if (id == R.id.btnSend) {
            onButtonClickSend();
        } else if (id == R.id.btnCancel) {
            onButtonClickCancel();
        } else if (id == R.id.btnRemove) {
            removeLastCharFromText();
        } else if (id == R.id.btnDigits) {
            setKeyboard(KeyboardMode.Digits);
        } else if (id == R.id.btnLetters) {
            switchModeLetters(true);
        } else if (id == R.id.btnLettersNonAscii) {
            setKeyboard(KeyboardMode.LettersNonAscii);
        } else if (id == R.id.btnSpace) {
            onButtonClickKeyboard(id, " ");
        } else if (isKey(IDS_LETTERS, id) || isKey(IDS_DIGITS, id)) {
            onButtonClickKeyboard(id, button.getText().toString());
        }
        return result;
    }

    public void onButtonClickCancel() {
        finish();
    }

    /**
     * Appends the key's text to the typed text unless that makes it too long.
     */
    public void onButtonClickKeyboard(int id, String text) {
        final String current = getKeyboardText();
        final String newText = current + text;
        if (isTextTooLong(newText)) {
            onKeyboardTextLimit(current.length(), maxTextLen);
            return;
        }
        changeKeyboardText(newText);
    }

    /**
     * Accepts the send only when some text was typed.
     */
    public boolean onButtonClickSend() {
        if (UtilString.isEmpty(message)) {
            toast(R.string.gl_invalid_value, false);
            return false;
        }
        return true;
    }

    /**
     * A long press on a letter key toggles the case: capital letters turn caps lock off, small ones
     * turn it on.
     */
    @Override
    public boolean onButtonLongClick(Button button) {
        if (!isKeyboardTypeSystem && isKey(IDS_LETTERS, button.getId())) {
            setCapsLock(modeLetters != ModeLetters.Capital);
            return true;
        }
        return super.onButtonLongClick(button);
    }

    /**
     * Called after the keyboard switched to another mode.
     */
    public void onKeyboardModeChanged(@NonNull KeyboardMode kbdCurrentMode) {
    }

    /**
     * Called when typed text reached the limit; filteredTextLen is the length kept.
     */
    public void onKeyboardTextLimit(int filteredTextLen, int maxLen) {
    }

    /**
     * A hardware key types its character and delete removes the last one, as the on-screen keys do.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isKeyboardTypeSystem) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                removeLastCharFromText();
                return true;
            }
            final int c = event.getUnicodeChar();
            if (c != 0 && !Character.isISOControl(c)) {
                onButtonClickKeyboard(0, String.valueOf((char) c));
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnCancel, R.string.gl_cancel);
        setTextCustom(btnSend, R.string.gl_ok);
    }

    public void setAllowedModeLettersNonAscii(boolean allowed) {
        allowedModeLettersNonAscii = allowed;
        if (!allowed && keyboardMode == KeyboardMode.LettersNonAscii) {
            setKeyboard(KeyboardMode.Letters);
        }
    }

    /**
     * With caps lock the letter keys stay capital; without it they are small until toggled again.
     */
    public void setCapsLock(boolean on) {
        capsLock = on;
        setModeLetters(on ? ModeLetters.Capital : ModeLetters.Small);
    }

    public void setKeyboard(KeyboardMode mode) {
        applyKeyboard(mode, true);
    }

    /**
     * Takes the keyboard language from the device language: Polish adds its non-ASCII letters.
     */
    public void setKeyboardLang() {
        isLangPoland = "pl".equals(Locale.getDefault().getLanguage());
        lettersNonAscii = isLangPoland ? LETTERS_NON_ASCII_PL : "";
    }

    /**
     * Maximum length of the typed text; -1 for no limit.
     */
    public void setMaxTextLen(int maxTextLen) {
        this.maxTextLen = maxTextLen;
    }

    public void setModeLetters(ModeLetters mode) {
        modeLetters = mode;
        if (!isKeyboardTypeSystem && keyboardMode != KeyboardMode.Digits) {
            updateLetters(keyboardMode == KeyboardMode.LettersNonAscii);
        }
    }

    /**
     * Replaces the typed text.
     */
    public void setText(String text) {
        changeKeyboardText(text == null ? "" : text);
    }

    /**
     * Shows the digit keys; turnSpace shows the space key, otherwise it is hidden.
     */
    public void showDigits(boolean turnSpace) {
        for (int i = 0; i < IDS_DIGITS.length; i++) {
            final Button button = findViewById(IDS_DIGITS[i]);
            button.setText(String.valueOf(DIGITS_AND_CHARS.charAt(i)));
            button.setVisibility(View.VISIBLE);
        }
        updateRows(IDS_DIGITS);
        btnSpace.setVisibility(turnSpace ? View.VISIBLE : View.GONE);
    }

    public void showKeyboardSystem() {
        etList.requestFocus();
        UtilSystemAndroid.showKeyboard(this, etList);
    }

    /**
     * Shows the letter keys, the ASCII letters or the non-ASCII letters of the keyboard language;
     * turnSpace shows the space key, otherwise it is hidden.
     */
    public void showLetters(boolean nonAscii, boolean turnSpace) {
        updateLetters(nonAscii);
        final int count = nonAscii ? lettersNonAscii.length() : LETTERS_ASCII.length();
        for (int i = 0; i < IDS_LETTERS.length; i++) {
            // Keys beyond the letters of the set keep their place in the grid.
            findViewById(IDS_LETTERS[i]).setVisibility(i < count ? View.VISIBLE : View.INVISIBLE);
        }
        updateRows(IDS_LETTERS);
        btnSpace.setVisibility(turnSpace ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches from digits or the non-ASCII letters back to the letters.
     */
    public void switchModeLetters(boolean turnSpace) {
        applyKeyboard(KeyboardMode.Letters, turnSpace);
    }
}
