/*
 * Shows the options menu and sends each button press to its action: the profiles list, the
 * purchase dialog, the password toggle, settings, about, a reset confirmation, or closing.
 * onResume reloads the password state from preferences and refreshes the password label, and
 * onStart hides the buy row once the license check passes. The password button switches between
 * states kept in isPasswordEnabled and isEditPasswordForOptions.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class OptionsActivity extends SpeechBaseActivity {
    private Button btnAbout;
    private Button btnBack;
    private Button btnBuy;
    private Button btnPassword;
    private Button btnProfiles;
    private Button btnReset;
    private Button btnSettings;
    private TableRow trBuy;

    private void init() {
        btnProfiles = findViewById(R.id.btnProfiles);

        trBuy = (TableRow) findViewById(R.id.tr1);
        btnBuy = (Button) findViewById(R.id.btnBuy);
        btnPassword = findViewById(R.id.btnPassword);

        // Called right after btnPassword is found, because updateButtonPassword does nothing while
        // the button is still null.
        updateButtonPassword();

        btnSettings = findViewById(R.id.btnSettings);
        btnAbout = findViewById(R.id.btnAbout);
        btnReset = findViewById(R.id.btnReset);
        btnBack = findViewById(R.id.btnBack);

        setOnClickListener(btnProfiles);

        setOnClickListener(btnBuy);
        setOnClickListener(btnPassword);
        setOnClickListener(btnSettings);
        setOnClickListener(btnReset);
        setOnClickListener(btnAbout);
        setOnClickListener(btnBack);

        // Custom strings replace the layout texts only when a custom language exists; otherwise
        // the layout's own texts stay.
        if (pref.isExistsCustomLang()) {
            setTextCustom(tvHeader, R.string.gl_options);

            setTextCustom(btnProfiles, R.string.gl_profiles);

            setTextCustom(btnBuy, R.string.gl_buy);
            setTextCustom(btnPassword, R.string.gl_password);
            setTextCustom(btnSettings, R.string.gl_settings);
            setTextCustom(btnReset, R.string.gl_reset);
            setTextCustom(btnAbout, R.string.gl_about);
            setTextCustom(btnBack, R.string.gl_back);
        }
    }

    private void showQuestionReset() {
        final String title = getStringCustom(R.string.gl_warning);
        final String message = getStringCustom(R.string.gl_warning_reset);
        final String button1 = getStringCustom(R.string.gl_yes);
        final String button2 = getStringCustom(R.string.gl_no);

        showQuestion(title, message, button1, button2, new Result() {
            @Override
            public boolean onResult(int resultCode, Object data) {
                // Only result code 1 resets. Preferences are cleared before resetApp runs, and a
                // toast reports whether resetApp returned true or false. Any other code does
                // nothing.
                if (resultCode == 1) {
                    pref.clear();

                    final boolean result = resetApp();

                    if (result) {
                        toast(getStringCustom(R.string.gl_action_success), true);
                    } else {
                        toast(getStringCustom(R.string.gl_action_failed), true);
                    }
                }

                return true;
            }
        });
    }

    private void showQuestionSetPassword(final Result result) {
        final String title = getStringCustom(R.string.gl_warning);
        final String message = getStringCustom(R.string.gl_question_set_password);
        final String button1 = getStringCustom(R.string.gl_yes);
        final String button2 = getStringCustom(R.string.gl_no);

        showQuestion(title, message, button1, button2, new Result() {
            @Override
            public boolean onResult(int resultCode, Object data) {
                // Passes the answer unchanged to the caller's Result and returns true whatever the
                // caller returns.
                result.onResult(resultCode, data);

                return true;
            }
        });
    }

    private void startActivityProfiles() {
        Intent intent = new Intent(this, ProfilesListActivity.class);

        startActivity(intent);
    }

    private void updateButtonPassword() {
        if (btnPassword != null) {
            // getLabelOption builds the label from the password string and the current
            // isPasswordEnabled state.
            final String value = getLabelOption(R.string.gl_password, isPasswordEnabled);

            btnPassword.setText(value);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 165 refreshes the password label; every result still reaches the base
        // class first.
        if (requestCode == 165) {
            updateButtonPassword();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btnProfiles) {
            startActivityProfiles();
        } else if (id == R.id.btnBuy) {
            showDialogTrial(this, false);
        } else if (id == R.id.btnPassword) {
            // When enabled, the password is removed and isEditPasswordForOptions is set, so a
            // later press skips the question and opens new-password entry directly. When disabled
            // and not yet editing, the question comes first, and only result code 1 sets the flag
            // and opens password entry.
            if (isPasswordEnabled) {
                removePasswordForOptions();
                updateButtonPassword();
                isEditPasswordForOptions = true;
            } else {
                if (isEditPasswordForOptions) {
                    startActivityPassword(BaseActivity.TypeResult.EnterNewPassword);
                } else {
                    showQuestionSetPassword(new Result() {
                        @Override
                        public boolean onResult(int resultCode, Object data) {
                            if (resultCode == 1) {
                                isEditPasswordForOptions = true;

                                startActivityPassword(BaseActivity.TypeResult.EnterNewPassword);
                            }

                            return false;
                        }
                    });
                }
            }
        } else if (id == R.id.btnSettings) {
            showSettings(this);
        } else if (id == R.id.btnReset) {
            showQuestionReset();
        } else if (id == R.id.btnAbout) {
            showAbout(this);
        } else {
            // Any other id, including btnBack, closes the activity.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_options);

        init();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Password state is reloaded on every resume so the label matches the stored values after
        // returning from another screen.
        isPasswordEnabled = pref.isPasswordForOptions();
        passwordForOptions = pref.getPasswordForOptions();

        updateButtonPassword();

        connectToGrandPhoneAndGrandSms();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buy row is visible only while isLicenseOK returns false.
        int visibility = isLicenseOK() ? View.GONE : View.VISIBLE;

        trBuy.setVisibility(visibility);
    }

    @Override
    public void removePasswordForOptions() {
        super.removePasswordForOptions();
    }
}
