/*
 * Shows whether this app holds each of five system defaults or permissions: home screen, phone,
 * messages, notification access and drawing on top. Each button sends the user to where that
 * setting can be changed. Every label is rebuilt from the live system state in updateControls,
 * which onResume calls each time the screen returns, so changes made in system settings appear on
 * return. When pref.isFirstRun(11) holds, an info dialog is shown with request code 195, and
 * onActivityResult answers that code with a toast. finish always reports RESULT_OK to the caller.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

public class SettingsDefaultsActivity extends SpeechBaseActivity {

    private Button btnHomeScreenApp;
    private Button btnPhoneApp;
    private Button btnMessagesApp;
    private Button btnDrawOnTop;
    private Button btnNotifications;
    private Button btnBack;

    /**
     * Read only in onResume, where it is cleared before checkOtherLaunchers runs, so each time it
     * is set the check happens once.
     */
    private boolean canCheckOtherLaunchers;

    TableRow trNotifications;
    TableRow trOverlay;

    /**
     * Each updateButton method asks the system for the current state and passes it, with the
     * option's string, to getLabelOption, so the label reflects that state.
     */
    private void updateButtonDrawOnTop() {
        boolean isGranted = UtilSystemAndroid.canDrawScreenOverlay(this);
        String label = getLabelOption(R.string.gl_draw_on_top, isGranted);
        btnDrawOnTop.setText(label);
    }

    private void updateButtonHomeScreenApp() {
        boolean isSet = UtilSystemAndroid.isDefaultLauncher(this, getPackageName());
        String label = getLabelOption(R.string.gl_home_screen, isSet);
        btnHomeScreenApp.setText(label);
    }

    private void updateButtonMessagesApp() {
        // The SMS role is checked through the roleManager held by the base class.
        boolean isSet = UtilSystemAndroid.isRoleSMS(this, roleManager);
        String label = getLabelOption(R.string.gl_messages, isSet);
        btnMessagesApp.setText(label);
    }

    private void updateButtonNotifications() {
        boolean isSet = isNotificationsServiceEnabled();
        String label = getLabelOption(R.string.gl_notifications, isSet);
        btnNotifications.setText(label);
    }

    private void updateButtonPhoneApp() {
        boolean isSet = UtilSystemAndroid.isDefaultDialerApp(this, getPackageName());
        String label = getLabelOption(R.string.gl_phone, isSet);
        btnPhoneApp.setText(label);
    }

    @Override
    public void finish() {
        // Set on every exit path, including the back button and the fallback branch in onClick.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 195 is the code onResume passes to showInfo with the first-run dialog; other request
        // codes get no toast here.
        if (requestCode == 195) {
            toast(R.string.gl_set_defaults_settings, false);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnHomeScreenApp) {
            UtilSystemAndroid.showSettingsDefaultLauncher(this);
        } else if (id == R.id.btnPhoneApp) {
            // When this app is already the dialer, the default-apps settings open with code 166 so
            // the choice can be changed; otherwise the app asks to become the dialer.
            if (isDefaultDialer()) {
                UtilSystemAndroid.showSettingsDefaultApps(this, 166);
            } else {
                setDefaultDialer();
            }
        } else if (id == R.id.btnMessagesApp) {
            // Same pattern for messages, using the SMS role and code 154.
            if (UtilSystemAndroid.isRoleSMS(this, roleManager)) {
                UtilSystemAndroid.showSettingsDefaultApps(this, 154);
            } else {
                setDefaultSmsApp();
            }
        } else if (id == R.id.btnNotifications) {
            isAccessToNotificationsAllowed(true, true);
        } else if (id == R.id.btnDrawOnTop) {
            canDrawOverlay(this, true);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_defaults);

        btnHomeScreenApp = findViewById(R.id.btnHomeScreenApp);
        setOnClickListener(btnHomeScreenApp);
        btnPhoneApp = findViewById(R.id.btnPhoneApp);
        setOnClickListener(btnPhoneApp);
        btnMessagesApp = findViewById(R.id.btnMessagesApp);
        setOnClickListener(btnMessagesApp);
        btnNotifications = findViewById(R.id.btnNotifications);
        setOnClickListener(btnNotifications);
        btnDrawOnTop = findViewById(R.id.btnDrawOnTop);
        setOnClickListener(btnDrawOnTop);
        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);

        trNotifications = findViewById(R.id.trNotifications);
        trOverlay = findViewById(R.id.trOverlay);

        // Both rows are forced visible whatever the layout declares.
        trNotifications.setVisibility(View.VISIBLE);
        trOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (canCheckOtherLaunchers) {
            canCheckOtherLaunchers = false;
            checkOtherLaunchers();
        }

        // When the first-run check keyed 11 passes, an info dialog explains this screen.
        if (pref.isFirstRun(11)) {
            showInfo(
                    getStringCustom(R.string.gl_info),
                    getStringCustom(R.string.gl_info_defaults_settings),
                    195
            );
        }

        // Runs on every resume, after the first-run dialog is requested, so the labels pick up
        // changes the user made in system settings while away.
        updateControls();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(tvHeader, R.string.gl_defaults);
        setTextCustom(btnBack, R.string.gl_back);
    }

    /**
     * Extends the base refresh with the five labels; called from onResume.
     */
    @Override
    public void updateControls() {
        super.updateControls();
        updateButtonHomeScreenApp();
        updateButtonPhoneApp();
        updateButtonMessagesApp();
        updateButtonNotifications();
        updateButtonDrawOnTop();
    }
}
