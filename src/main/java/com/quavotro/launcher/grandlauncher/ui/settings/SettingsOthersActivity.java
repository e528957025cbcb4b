/*
 * Shows the miscellaneous on/off options and toggles them on tap. Each option's state lives in a
 * flag inherited from the base activity. A tap flips the flag, saves it through pref and rewrites
 * the button through getLabelOption, and onResume rewrites every label from the flags. Sensor
 * toggles are refused with a toast when the device lacks the sensor. Turning the phone-number
 * display on goes through a number-entry screen, and its result under request code 7448 decides
 * whether the number is shown.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.utils.core.UtilString;

public class SettingsOthersActivity extends SpeechBaseActivity {
    private Button btnBack;
    private Button btnSensorProximity;
    private Button btnSensorAccelerometer;
    private Button btnVibra;
    private Button btnShowPhoneNumber;
    private Button btnShowOptions;
    private Button btnLockScreen;
    private Button btnRejectCalls;

    /**
     * Called only while the number is shown, so it turns display off and clears the stored number;
     * switching on never passes through here.
     */
    private void runButtonShowPhoneNumber() {
        isVisiblePhoneNumber = !isVisiblePhoneNumber;
        pref.setShowPhoneNumber(isVisiblePhoneNumber);
        if (!isVisiblePhoneNumber) {
            pref.setMyPhoneNumber("");
        }
        updateButtonShowPhoneNumber();
    }

    private void updateButtonAccelerometer() {
        // The sensor reads as on only when it is both enabled and present, so an enabled flag
        // saved on a device without the sensor still shows off.
        boolean isEnabled = isEnabledSensorAccelerometer && isExistsSensorAccelerometer;
        String option = getLabelOption(R.string.gl_sensor_accelerometer, isEnabled);
        btnSensorAccelerometer.setText(option);
    }

    private void updateButtonLockScreen() {
        String option = getLabelOption(R.string.gl_lock_screen, isLockScreenOn);
        btnLockScreen.setText(option);
    }

    private void updateButtonProximitySensor() {
        boolean isEnabled = isEnabledSensorProximity && isExistsSensorProximity;
        String option = getLabelOption(R.string.gl_sensor_proximity, isEnabled);
        btnSensorProximity.setText(option);
    }

    private void updateButtonRejectCalls() {
        String option = getLabelOption(R.string.gl_reject_calls, isRejectCalls);
        btnRejectCalls.setText(option);
    }

    private void updateButtonShowOptions() {
        String option = getLabelOption(R.string.gl_show_options, isShowOptions);
        btnShowOptions.setText(option);
    }

    private void updateButtonShowPhoneNumber() {
        String option = getLabelOption(R.string.gl_show_phone_number, isVisiblePhoneNumber);
        btnShowPhoneNumber.setText(option);
    }

    private void updateButtonVibra() {
        String option = getLabelOption(R.string.gl_vibration, isVibra);
        btnVibra.setText(option);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the number-entry request started in onClick is handled; any other
        // result leaves every setting as it was.
        if ((requestCode != 7448) || (resultCode != RESULT_OK)) {
            return;
        }

        String phoneNumber = data.getStringExtra("com.quavotro.intent.extra.phone_number");
        // The number is stored whether or not it is valid, and validity alone decides whether it
        // is shown. An empty result hides the number without a toast, while a non-empty invalid
        // one hides it and shows the invalid-value toast.
        pref.setMyPhoneNumber(phoneNumber);

        boolean isValid = UtilString.isValidPhoneNumber(phoneNumber);
        isVisiblePhoneNumber = isValid;
        pref.setShowPhoneNumber(isValid);

        showMyPhoneNumber(phoneNumber);
        updateButtonShowPhoneNumber();

        if (!isValid && !TextUtils.isEmpty(phoneNumber)) {
            toast(getStringCustom(R.string.gl_invalid_value), true);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        final int id = view.getId();
        if (id == R.id.btnSensorProximity) {
            // Without the sensor, the flag is left unchanged and nothing is saved.
            if (!isExistsSensorProximity) {
                toast(getStringCustom(R.string.gl_not_supported), true);
                return;
            }
            isEnabledSensorProximity = !isEnabledSensorProximity;
            updateButtonProximitySensor();
            pref.setEnabledSensorProximity(isEnabledSensorProximity);

        } else if (id == R.id.btnSensorAccelerometer) {
            if (!isExistsSensorAccelerometer) {
                toast(getStringCustom(R.string.gl_not_supported), true);
                return;
            }
            isEnabledSensorAccelerometer = !isEnabledSensorAccelerometer;
            updateButtonAccelerometer();
            pref.setEnabledSensorAccelerometer(isEnabledSensorAccelerometer);

        } else if (id == R.id.btnVibra) {
            isVibra = !isVibra;
            updateButtonVibra();
            pref.setVibra(isVibra);
            if (isVibra) {
                vibrateClick();
            }

        } else if (id == R.id.btnShowOptions) {
            isShowOptions = !isShowOptions;
            pref.setShowOptions(isShowOptions);
            updateButtonShowOptions();

        } else if (id == R.id.btnLockScreen) {
            isLockScreenOn = !isLockScreenOn;
            pref.setLockScreenOn(isLockScreenOn);
            updateButtonLockScreen();

        } else if (id == R.id.btnRejectCalls) {
            isRejectCalls = !isRejectCalls;
            pref.setEnabledRejectNextCalls(isRejectCalls);
            updateButtonRejectCalls();

        } else if (id == R.id.btnShowPhoneNumber) {
            // Switching off happens at once. Switching on opens the number-entry screen,
            // pre-filled with the number from PhoneInfo or, when that is empty, the stored one,
            // and the change is applied in onActivityResult.
            if (isVisiblePhoneNumber) {
                runButtonShowPhoneNumber();
            } else {
                String phoneNumber = PhoneInfo.phoneNumber;
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = pref.getMyPhoneNumber();
                }
                startActivityEnterNumberForResults(this, 7448, BaseActivity.TypeResult.SetMyPhoneNumber.getValue(), -1L, -1, phoneNumber, -1, null);
            }

        } else {
            // Any other clicked id, including btnBack, closes the screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_others);

        btnSensorProximity = findViewById(R.id.btnSensorProximity);
        setOnClickListener(btnSensorProximity);

        btnVibra = findViewById(R.id.btnVibra);
        setOnClickListener(btnVibra);

        btnSensorAccelerometer = findViewById(R.id.btnSensorAccelerometer);
        btnShowPhoneNumber = findViewById(R.id.btnShowPhoneNumber);
        btnShowOptions = findViewById(R.id.btnShowOptions);
        btnLockScreen = findViewById(R.id.btnLockScreen);
        btnRejectCalls = findViewById(R.id.btnRejectCalls);
        setOnClickListener(btnSensorAccelerometer);
        setOnClickListener(btnShowPhoneNumber);
        setOnClickListener(btnShowOptions);
        setOnClickListener(btnLockScreen);
        setOnClickListener(btnRejectCalls);

        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        // Labels are rebuilt from the flags after super.onResume on every resume, not only once at
        // creation.
        super.onResume();

        updateButtonProximitySensor();
        updateButtonAccelerometer();
        updateButtonVibra();
        updateButtonShowPhoneNumber();
        updateButtonShowOptions();
        updateButtonLockScreen();
        updateButtonRejectCalls();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        // Only the header and back button take their text from the custom language here; the
        // option buttons are labelled through getLabelOption.
        setTextCustom(tvHeader, R.string.gl_others);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
