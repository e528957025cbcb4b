/*
 * Shows a dialog-style info screen whose texts and buttons are chosen by an integer request code
 * from the launching intent, or by the package installer's result when the intent carries the
 * install-update action. onCreate and onNewIntent both run getFromIntent to fill the title, text,
 * label and request fields. applyFromIntent then posts a UI pass that sets texts and button
 * visibility, and onResume repeats that pass. In request 158 the screen adds license or trial
 * details and an update button, and a tap sequence on the info text draws a device-info QR code;
 * from that QR panel a camera scan can import an offline license. Installer results pass through
 * installConfirmation and closeInstallWait, which onPostResume consumes to open the installer's
 * confirmation screen and close this one.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavotro.installer.core.License;
import com.quavotro.installer.core.UpdateTask;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.license.QRCodeData;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.QRCodeReaderActivity;
import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.security.core.Sha1;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;
import com.quavotro.lib.utils.core.UtilString;

public class InfoActivity extends SpeechBaseActivity {

    /**
     * Title, text and labels are filled by getFromIntent and read by applyFromIntent; an empty
     * title or text leaves the layout's own value in place.
     */
    private String titleFromIntent;
    private String textFromIntent;
    /**
     * For request 160 this holds an array string whose first two entries label OK and Cancel; for
     * request 196 it is the plain OK label.
     */
    private String labelsFromIntent;
    /**
     * Selects the branch in applyFromIntent and onClick; it is replaced by the intent's type extra
     * (-1 when absent) or set to 196 for every installer result.
     */
    private int request = 157;
    /**
     * When true, onPostResume finishes the activity.
     */
    private boolean closeInstallWait;
    /**
     * Set only from a successful installer result; on OK the main menu is started unless this
     * equals the voice assistant package name.
     */
    private String packageNameInstall;
    /**
     * Pending confirmation intent from the installer; onPostResume starts it at most once and
     * clears it.
     */
    private android.content.Intent installConfirmation;
    /**
     * One-shot flag from the intent: in request 158 it triggers a single initUpdate, then it is
     * reset.
     */
    private boolean canInitUpdate;

    private TextView tvHeader;
    private TextView tvInfo;
    private Button btnOK;
    private Button btnCancel;
    private Button btnUpdate;

    private UtilUI ui;

    private RelativeLayout rlQRCode;
    private Button btnQRCodeScan;
    private Button btnQRCodeCancel;
    private View layoutQRCodeDeviceInfo;
    private ImageView ivQrCodeDeviceId;
    /**
     * Counts quick taps on tvInfo; timeMillisQRCodeDeviceId holds the last tap time so that a gap
     * over 1000 ms restarts the count.
     */
    private int counterQrCode;
    private long timeMillisQRCodeDeviceId;
    private Button btnPrivacyPolicy;
    /**
     * The countdown toast, cancelled before the next one is shown so the toasts don't queue up.
     */
    private Toast toastQrCodeDeviceId;
    /**
     * Base info text captured on the first showLicenseInfo run, so later runs rebuild from it
     * instead of appending license lines twice.
     */
    private String text;

    /**
     * Matched in onActivityResult for the QR reader screen.
     */
    private static final int REQUEST_CODE_QRCODE_READER = 6565;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Restores the saved installer intent so that getFromIntent reads the same installer
        // result again after recreation.
        if (savedInstanceState != null) {
            android.content.Intent saved = savedInstanceState.getParcelable(
                    "info_install_result"
            );
            if (saved != null) {
                setIntent(saved);
            }
        }

        // Runs before super.onCreate; for installer intents it loads preferences itself when pref
        // is still null.
        getFromIntent(getIntent());
        if (savedInstanceState != null && installConfirmation != null) {
            // Po odtworzeniu aktywnosci nie otwieraj ponownie ekranu potwierdzenia.
            installConfirmation = null;
            closeInstallWait = true;
        }

        // Only request 160 turns the trial permission check off; request is already read from the
        // intent at this point.
        canCheckPermissionsTrial = request != 160;

        super.onCreate(savedInstanceState);
        // Built after super.onCreate and uses pref.
        ui = new UtilUI(this, pref);

        setContentView(R.layout.layout_dialog_info);

        // init must run before applyFromIntent, because the posted runnable reads the view fields
        // that init assigns.
        init();

        applyFromIntent();
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps onSaveInstanceState saving the latest installer
        // result, not the first intent.
        setIntent(intent);
        getFromIntent(intent);
        applyFromIntent();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        android.content.Intent current = getIntent();
        // Only installer-result intents are saved; other requests are read again from getIntent
        // when the activity is recreated.
        if ("com.quavotro.launcher.grandlauncher.oem.ACTION_INSTALL_UPDATE".equals(current.getAction())) {
            outState.putParcelable("info_install_result", current);
        }
    }

    private void getFromIntent(android.content.Intent intent) {
        if ("com.quavotro.launcher.grandlauncher.oem.ACTION_INSTALL_UPDATE".equals(intent.getAction())) {
            // Wyczysc zaleglosci z poprzedniej obslugi wyniku instalatora przed przetworzeniem nowej intencji.
            installConfirmation = null;
            closeInstallWait = false;
            packageNameInstall = null;

            if (pref == null) {
                initPreferences();
            }

            android.os.Bundle extras = intent.getExtras();
            // With missing extras an empty bundle is used, so the status falls back to
            // STATUS_FAILURE and the error branch runs.
            if (extras == null) {
                Log.w("InfoActivity", "Instalator nie przekazał danych wyniku instalacji");
                extras = new android.os.Bundle();
            }

            int status = extras.getInt(
                    android.content.pm.PackageInstaller.EXTRA_STATUS,
                    android.content.pm.PackageInstaller.STATUS_FAILURE
            );

            String statusMessage = extras.getString(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i("InfoActivity", "Wynik instalacji APK: status=" + status + ", komunikat=" + statusMessage);

            // Every outcome sets request 196, so applyFromIntent shows only OK with
            // labelsFromIntent. For example, STATUS_SUCCESS gives the success text and the OK
            // label.
            switch (status) {
                case android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // Instalator wymaga potwierdzenia uzytkownika; ekran potwierdzenia otwierany jest w onPostResume.
                    titleFromIntent = getStringCustom(R.string.gl_update);
                    textFromIntent = getStringCustom(R.string.gl_please_wait);
                    labelsFromIntent = getStringCustom(R.string.gl_cancel);
                    request = 196;

                    // The confirmation intent is not started here; onPostResume does it once the
                    // activity is resumed.
                    installConfirmation = (android.content.Intent) extras.get(android.content.Intent.EXTRA_INTENT);
                    // With no confirmation intent the dialog stays open with the error text and
                    // OK, and onPostResume has nothing to start.
                    if (installConfirmation == null) {
                        Log.e("InfoActivity", "Instalator nie przekazał intencji potwierdzenia aktualizacji");
                        textFromIntent = getStringCustom(R.string.gl_error_install_failed);
                        labelsFromIntent = getStringCustom(R.string.gl_ok);
                    }
                    break;
                case android.content.pm.PackageInstaller.STATUS_SUCCESS:
                    hidePleaseWait();
                    titleFromIntent = getStringCustom(R.string.gl_info);
                    textFromIntent = getStringCustom(R.string.gl_install_success);
                    labelsFromIntent = getStringCustom(R.string.gl_ok);
                    // The package name is kept only when the installer supplied it; onClick uses
                    // it to decide whether to open the main menu.
                    if (extras.containsKey(android.content.pm.PackageInstaller.EXTRA_PACKAGE_NAME)) {
                        packageNameInstall = extras.getString(android.content.pm.PackageInstaller.EXTRA_PACKAGE_NAME);
                    }
                    request = 196;
                    break;
                // Any status other than pending or success lands here, and the raw status is
                // appended; a status of 3, for example, shows "... (status:3)".
                default:
                    hidePleaseWait();
                    toast(getStringCustom(R.string.gl_error_install_failed), true);
                    titleFromIntent = getStringCustom(R.string.gl_error);
                    textFromIntent = getStringCustom(R.string.gl_error_install_failed) +
                            "\n (status:" + status + ")";
                    labelsFromIntent = getStringCustom(R.string.gl_ok);
                    request = 196;
                    break;
            }
        } else {
            // For plain intents every field comes from extras. A missing type gives -1, which
            // matches no case in applyFromIntent, so only the title and text are applied.
            titleFromIntent = intent.getStringExtra("com.quavotro.intent.extra.title");
            textFromIntent = intent.getStringExtra("com.quavotro.intent.extra.data");
            labelsFromIntent = intent.getStringExtra("com.quavotro.intent.extra.value");
            request = intent.getIntExtra("com.quavotro.intent.extra.type", -1);

            canInitUpdate = intent.getBooleanExtra("com.quavotro.intent.extra.init_update", false);
        }
    }

    private void init() {
        tvHeader = findViewById(R.id.tvHeader);
        tvInfo = findViewById(R.id.tvInfo);

        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        setOnClickListener(btnPrivacyPolicy);

        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        btnUpdate = findViewById(R.id.btnUpdate);

        rlQRCode = findViewById(R.id.rlQRCode);
        layoutQRCodeDeviceInfo = findViewById(R.id.layoutQRCodeDeviceInfo);
        // The image is looked up inside the device-info layout, not in the whole window.
        ivQrCodeDeviceId = layoutQRCodeDeviceInfo.findViewById(R.id.ivQRCodeDeviceId);
        // A long press switches the QR panel to a white background with black button text and
        // redraws the code with type 3, instead of type 2 from the tap sequence.
        ivQrCodeDeviceId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rlQRCode.setBackgroundColor(Color.WHITE);
                btnQRCodeScan.setTextColor(Color.BLACK);
                btnQRCodeCancel.setTextColor(Color.BLACK);

                toast("SERVICE MODE", true);

                showQRCodeDeviceInfo(3);
                return true;
            }
        });
        // Tapping the code closes the QR panel.
        ivQrCodeDeviceId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setModeQRCode(false);
            }
        });

        // The long-click handler above reads these buttons only when it fires, after init has
        // assigned them.
        btnQRCodeScan = findViewById(R.id.btnQRCodeScan);
        btnQRCodeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQRCodeReader();
            }
        });

        btnQRCodeCancel = findViewById(R.id.btnQRCodeCancel);
        btnQRCodeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setModeQRCode(false);
            }
        });

        setOnClickListener(btnUpdate);
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap sequence works only in request 158.
                if (request != 158) {
                    return;
                }

                // Example with taps under 1000 ms apart: tap 2 shows "3", tap 3 shows "2", tap 4
                // shows "1", and tap 5 resets the count and draws the type 2 code. A pause longer
                // than 1000 ms resets the count before the increment.
                if (UtilDate.isTimeElapsed(timeMillisQRCodeDeviceId, 1000)) {
                    counterQrCode = 0;
                }
                counterQrCode++;
                if (counterQrCode >= 5) {
                    counterQrCode = 0;
                    if (toastQrCodeDeviceId != null) {
                        toastQrCodeDeviceId.cancel();
                    }
                    showQRCodeDeviceInfo(2);
                } else if (counterQrCode >= 2) {
                    if (toastQrCodeDeviceId != null) {
                        toastQrCodeDeviceId.cancel();
                    }
                    toastQrCodeDeviceId = toast(String.valueOf(5 - counterQrCode), false);
                }
                // Stamped after every tap, including the one that opens the panel.
                timeMillisQRCodeDeviceId = System.currentTimeMillis();
            }
        });
        // If the layout starts with the QR panel visible, the other views are hidden to match it.
        if (rlQRCode.getVisibility() == View.VISIBLE) {
            setModeQRCode(true);
        }

        setOnClickListener(btnOK);
        setOnClickListener(btnCancel);
    }

    private boolean isModeAbout() {
        return request == 158;
    }

    private void applyFromIntent() {
        // Posted through the handler so that it runs on the UI thread after the current message;
        // both onCreate and onResume call it, so it can run more than once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!UtilString.isEmpty(titleFromIntent)) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(titleFromIntent);
                }
                if (!UtilString.isEmpty(textFromIntent)) {
                    tvInfo.setText(textFromIntent);
                }

                switch (request) {
                    case 157:
                    case 158:
                        // Request 157 shows only OK and hides Cancel. Request 158 adds Update,
                        // Back, Privacy policy and license info, and relabels OK as Help.
                        btnOK.setVisibility(View.VISIBLE);

                        if (request == 158) {
                            btnUpdate.setVisibility(View.VISIBLE);

                            showLicenseInfo(false);

                            // Reset before initUpdate runs, so later resumes don't start the
                            // update again.
                            if (canInitUpdate) {
                                canInitUpdate = false;
                                initUpdate(getLicenseKey(), true);
                            }
                        } else {
                            btnCancel.setVisibility(View.GONE);
                        }

                        if (request == 158) {
                            btnCancel.setVisibility(View.VISIBLE);
                            setTextCustom(btnCancel, R.string.gl_back);
                            setTextCustom(btnPrivacyPolicy, R.string.gl_privacy_policy);
                            btnPrivacyPolicy.setVisibility(View.VISIBLE);
                            btnOK.setText(getStringCustom(R.string.gl_help));
                        }

                        // Applied last, so the panel hides the buttons that were made visible just
                        // above.
                        if (rlQRCode != null && rlQRCode.getVisibility() == View.VISIBLE) {
                            setModeQRCode(true);
                        }
                        break;
                    case 160:
                        // Expects at least two entries: the first labels OK and the second labels
                        // Cancel.
                        final String[] labels = UtilString.parseArrayStr(labelsFromIntent);
                        btnOK.setText(labels[0]);
                        btnCancel.setText(labels[1]);

                        btnOK.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        break;
                    // Requests 193 and 195 keep the layout's OK label; only 196 replaces it.
                    case 193:
                    case 195:
                    case 196:
                        if (request == 196) {
                            btnOK.setText(labelsFromIntent);
                        }
                        btnOK.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (installConfirmation != null) {
            // Copied and cleared before starting, so that a later resume can't open the
            // confirmation a second time.
            android.content.Intent confirmation = installConfirmation;
            installConfirmation = null;

            try {
                startActivity(confirmation);
                // Set only after a successful start, so the check below closes this dialog right
                // away and leaves the installer screen in front.
                closeInstallWait = true;
            } catch (android.content.ActivityNotFoundException | SecurityException e) {
                Log.e("InfoActivity", "Nie udało się otworzyć potwierdzenia instalacji aktualizacji", e);
                textFromIntent = getStringCustom(R.string.gl_error_install_failed);
                labelsFromIntent = getStringCustom(R.string.gl_ok);
                applyFromIntent();
            }
        }

        if (closeInstallWait) {
            finish();
        }
    }

    @Override
    public void onPermissionsCameraGranted() {
        super.onPermissionsCameraGranted();
        // Continues the scan after the camera permission asked for in showQRCodeReader has been
        // granted.
        showActivityQRCoreReader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same UI pass again on every resume; it only sets texts and visibility, so
        // repeating it is harmless.
        applyFromIntent();
    }

    private void setModeQRCode(boolean enabled) {
        // The QR panel and the main views are mutually exclusive. Closing the panel makes all five
        // main views visible, whatever the request mode.
        rlQRCode.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            // Undoes the white background set by the long press.
            rlQRCode.setBackgroundColor(Color.TRANSPARENT);
        }

        tvInfo.setVisibility(enabled ? View.GONE : View.VISIBLE);
        btnPrivacyPolicy.setVisibility(enabled ? View.GONE : View.VISIBLE);
        btnUpdate.setVisibility(enabled ? View.GONE : View.VISIBLE);
        btnOK.setVisibility(enabled ? View.GONE : View.VISIBLE);
        btnCancel.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private boolean processLicenseOffline(String qrCode) {
        try {
            Preferences pref = new Preferences(this);
            // Parses the scanned JSON. Without a public key of its own, the data is checked
            // against the embedded key string instead.
            QRCodeData qrCodeData = QRCodeData.fromJson(qrCode);
            boolean valid = qrCodeData.hasKeyPublic() ? qrCodeData.isValid()
                    : qrCodeData.isValid("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDywfrhGB999/sSOvv3fVCd8BcaTm/nASVhs9g+G6n+z3a7HK9jLi/zv4BkIQdBBIw/5ZWAeTew60lq7C13PoYcF5lwR2pe+cCtB+6UXmZ1uXZUbXsjQCUAg696/Yl0U4thVGnr1H47/N/hxiO8g4VSjerAhl7zF9C6V0wnW33stQIDAQAB");
            // When the check fails, nothing is shown and the method still returns true.
            if (valid) {
                // Deszyfruj dane i przetworz wg wersji
                String data = qrCodeData.getData();

                if (qrCodeData.isEncrypted()) {
                    // The AES key is RSA-decrypted from the password with the local private key,
                    // and then it decrypts the payload.
                    pref.loadKeysRsaAes();
                    String keyAes = Security.decryptRSA(Preferences.keyRsaPrivateLocal, qrCodeData.getPassword());
                    data = Security.decryptAES(keyAes.getBytes(), data.getBytes());
                }

                if (qrCodeData.getVersion() == 1) {
                    // Uses the activity's deviceInfo field; any version other than 1 reports error
                    // 600.
                    parseQRCodeV1(deviceInfo, data, qrCodeData.getSignature());
                } else {
                    showError(getTextError(600, ""), "processLicenseOffline qrCode:" + qrCode);
                }
            }

            // True means no exception was thrown, not that a license was stored.
            return true;
        } catch (Throwable ex) {
            // Any Throwable, such as bad JSON or failed decryption, returns false, and
            // onActivityResult then shows the unexpected-error message.
            Log.e("QRCodeReaderActivity", "processLicenseOffline: ", ex);
        }
        return false;
    }

    private void parseQRCodeV1(UtilDeviceInfo deviceInfo, String data, String signature) {

        String package_1, deviceId, keySerial;

        // Data has the form "package;deviceId;keySerial", so "a.b;h;K" gives the package "a.b",
        // the device hash "h" and the key "K".
        String[] cp = UtilString.parseArrayStr(data, ";");
        package_1 = cp[0];
        deviceId = cp[1];
        keySerial = cp[2];

        License l = new License(this, getPackageName(), deviceInfo);
        // The stored license is deleted before any check, so a failed check leaves no license
        // behind.
        l.delete();
        if (getPackageName().equals(package_1)) {
            // The QR holds a SHA-1 hash of the device id, so the local id is hashed the same way
            // before comparing.
            String deviceIdFromDevice = Sha1.getHash(deviceInfo.getDeviceId(true));
            if (deviceId.equals(deviceIdFromDevice)) {

                l.setKeySerial(keySerial);
                l.setSignature(signature);
                l.setKeyPublic("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDywfrhGB999/sSOvv3fVCd8BcaTm/nASVhs9g+G6n+z3a7HK9jLi/zv4BkIQdBBIw/5ZWAeTew60lq7C13PoYcF5lwR2pe+cCtB+6UXmZ1uXZUbXsjQCUAg696/Yl0U4thVGnr1H47/N/hxiO8g4VSjerAhl7zF9C6V0wnW33stQIDAQAB");
                // The license is saved only after verification passes; then the panel closes and a
                // confirmation toast is shown.
                if (l.verify()) {
                    l.save();

                    setModeQRCode(false);
                    toast(getStringCustom(R.string.gl_key_license_valid), true);
                } else {
                    showError(getStringCustom(R.string.gl_key_license_verification_failed),
                            "parseQRCodeV1 data:" + data + ",signature:" + signature);
                }
            } else {
                showError(getStringCustom(R.string.gl_key_license_invalid),
                        "parseQRCodeV1 deviceId:" + deviceId + ", deviceIdFromDevice:" + deviceIdFromDevice);
            }
        } else {
            showError(getStringCustom(R.string.gl_key_license_invalid), "parseQRCodeV1 package:" + package_1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_QRCODE_READER:
                // An OK result without the value extra does nothing; any other result closes the
                // QR panel.
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("com.quavotro.extra.value")) {
                        String qrCode = data.getStringExtra("com.quavotro.extra.value");
                        boolean error = false;
                        if (!processLicenseOffline(qrCode)) {
                            error = true;
                        }
                        if (error) {
                            showError(getStringCustom(R.string.gl_unexpected_error), "qrCode:" + qrCode);
                        }
                    }
                } else {
                    setModeQRCode(false);
                }
                break;
        }
    }

    private void showQRCodeDeviceInfo(int typeMode) {
        try {
            // The device-info QR code needs the SMS role; without it the role-change dialog is
            // shown instead.
            if (!UtilSystemAndroid.isRoleSMS(this, roleManager)) {
                showDialogChangeSmsApp(this);
                return;
            }

            ui.updateScreenSize(this);
            // The square side is 90% of the shorter screen side; a 1080x2340 screen gives
            // 1080*90/100 = 972 px.
            int size = Math.min(ui.getScreenWidth(), ui.getScreenHeight());
            size = size * 90 / 100;

            UtilDeviceInfo deviceInfo = new UtilDeviceInfo(pref);
            // typeMode is 2 from the tap sequence and 3 from the long press.
            String value = deviceInfo.toString(typeMode, true);

            int width = size;
            int height = size;
            Bitmap bitmap;

            QRCodeWriter qrWriter = new QRCodeWriter();
            try {
                BitMatrix matrix = qrWriter.encode(value, BarcodeFormat.QR_CODE, width, height);
                // The bitmap uses the matrix's own size as returned by the encoder.
                int matrixWidth = matrix.getWidth();
                int matrixHeight = matrix.getHeight();
                int[] pixels = new int[matrixWidth * matrixHeight];
                for (int y = 0; y < matrixHeight; y++) {
                    int offset = y * matrixWidth;
                    for (int x = 0; x < matrixWidth; x++) {
                        // Pixels are stored row by row at y*width+x: black for set modules, white
                        // otherwise.
                        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
            } catch (WriterException e) {
                // Wrapped and then caught by the outer handler, which only logs it; the panel is
                // not opened.
                throw new RuntimeException("Failed to create QR image from text due to underlying exception", e);
            }

            ivQrCodeDeviceId.setImageBitmap(bitmap);

            // Opened only after the bitmap is set, so a failure leaves the panel closed.
            setModeQRCode(true);
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "showQRCodeDeviceInfo", ex);
        }
    }

    private void showActivityQRCoreReader() {
        android.content.Intent intent = new android.content.Intent(this, QRCodeReaderActivity.class);
        intent.putExtra("com.quavotro.extra.auto_hide", 1000L);
        // The result returns to onActivityResult under REQUEST_CODE_QRCODE_READER.
        startActivityForResult(intent, REQUEST_CODE_QRCODE_READER);
    }

    private void showQRCodeReader() {
        if (permissions.isGranted(Permissions.Permission.Camera)) {
            showActivityQRCoreReader();
        } else {
            // When permission is granted later, the flow resumes in onPermissionsCameraGranted.
            permissions.request(getPermissionsCamera(), 28);
        }
    }

    private void showLicenseInfo(boolean updateEnabled) {
        // Skipped when the activity is no longer present, because the callbacks can arrive late.
        if (!isExistsActivity()) {
            return;
        }

        // Trial data is refreshed before it is read by isTrialExpired and getTrialDaysLeftStr
        // below.
        initTrialOffline(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Captured once from the text applyFromIntent set, then used as the base for every
                // rebuild.
                if (UtilString.isEmpty(text)) {
                    text = tvInfo.getText().toString();
                }

                StringBuilder sb = new StringBuilder(text);
                // With a loaded key the formatted key is shown. Without one, the text shows either
                // a missing-permission note or the device id, the no-license line and the trial
                // state.
                boolean isKeySerialLoaded = loadLicense();
                if (isKeySerialLoaded) {
                    String keySerial = UpdateTask.formatKeySerial(getLicenseKey());

                    sb.append("\n\n");
                    sb.append(getStringCustom(R.string.gl_license_key));
                    sb.append(":\n ");
                    sb.append(keySerial);

                    tvInfo.setText(sb.toString());

                    btnUpdate.setText(getStringCustom(R.string.gl_update));
                } else {
                    if (!hasLicenseIdentityAccess()) {
                        btnUpdate.setText(getStringCustom(R.string.gl_license));

                        sb.append("\n\n");
                        sb.append(getStringCustom(R.string.gl_no_permissions));
                    } else {
                        btnUpdate.setText(getStringCustom(R.string.gl_license));

                        String deviceId = deviceInfo.getDeviceId(true);

                        sb.append("\n");
                        sb.append("IMEI : ");
                        // An empty device id is shown as the localized unknown text.
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = getStringCustom(R.string.gl_unknown);
                        }
                        sb.append(deviceId);

                        sb.append("\n\n");

                        sb.append(getStringCustom(R.string.gl_no_license));
                        sb.append("\n\n");
                        if (isTrialExpired()) {
                            sb.append(getStringCustom(R.string.gl_trial_expired));
                        } else {
                            sb.append(getTrialDaysLeftStr());
                        }
                    }
                }

                tvInfo.setText(sb.toString());

                // With an update available, the new-version line is appended unless the text
                // already ends with it, and the button becomes Install.
                if (updateEnabled) {
                    String version = getStringCustom(R.string.gl_new_version_available);
                    if (!tvInfo.getText().toString().endsWith(version)) {
                        tvInfo.append("\n\n");
                        tvInfo.append(version);
                    }

                    btnUpdate.setText(getStringCustom(R.string.gl_install));
                }
            }
        });
    }

    @Override
    public void runUpdateAvailableAbout(boolean enabled, String version, String[] changelog) {
        super.runUpdateAvailableAbout(enabled, version, changelog);
        // Update-available notices are handled here only in request 158.
        if (!isModeAbout()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLicenseInfo(true);
            }
        });
    }

    @Override
    public void onUpdateEnabled(String version, String[] changelog) {
        super.onUpdateEnabled(version, changelog);
        // Rebuilds the license text with the install label and the new-version line.
        showLicenseInfo(true);
    }

    @Override
    public void onUpdateUpToDate1() {
        super.onUpdateUpToDate1();
        // Rebuilds the license text without the update line.
        showLicenseInfo(false);
    }

    @Override
    public void onLicenseError(int eventType, String msg) {
        // Refreshes the text first; events 506 and 504 then open the serial-key entry, but only
        // while no temporary serial key has been sent.
        showLicenseInfo(false);

        if (!pref.isTmpSerialKeySent() && (eventType == 506 ||
                eventType == 504)) {
            startActivityEnterSerialKey(this);
        }
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        setTextCustom(btnQRCodeScan, R.string.gl_scan);
        setTextCustom(btnQRCodeCancel, R.string.gl_cancel);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.btnPrivacyPolicy) {
            // Without a network connection only a toast is shown. If the URL can't be opened, its
            // address is shown in a dialog instead.
            if (!UtilNetworkAndroid.isOnline(this)) {
                toast(R.string.gl_no_internet, true);
                return;
            }
            if (!UtilSystemAndroid.openUrl(this, getStringCustom(R.string.gl_privacy_policy), getUrlPrivacyPolicy())) {
                ui.showDialogInfo(getStringCustom(R.string.gl_privacy_policy), getUrlPrivacyPolicy(),
                        getStringCustom(R.string.gl_ok), null);
            }
        } else if (view.getId() == R.id.btnOK) {
            // In request 158 OK opens help and leaves the dialog open.
            if (request == 158) {
                openUrlHelp();
                return;
            }
            if (request == 196) {
                // After an installer result, OK opens the main menu unless the installed package
                // was the voice assistant.
                if (TextUtils.isEmpty(packageNameInstall) || !"com.quavotro.lib.voiceassistant".equals(packageNameInstall)) {
                    // Uruchom ekran glowny.
                    startActivityMainMenu(LauncherActivity.class);
                }
            }
            // All other requests return RESULT_OK and close.
            setResult(RESULT_OK);
            finish();
        } else if (view.getId() == R.id.btnCancel) {
            finish();
        } else if (view.getId() == R.id.btnUpdate) {
            // Update works only in request 158 and needs the SMS role; it starts a user-requested
            // update with false.
            if (request == 158) {
                if (!UtilSystemAndroid.isRoleSMS(this, roleManager)) {
                    showDialogChangeSmsApp(this);
                    return;
                }
                initUpdate(getLicenseKey(), false);
            }
        } else if (view.getId() == R.id.btnPleaseWaitCancel) {
            // Cancels a running update download.
            cancelDownloadUpdate();
        }
    }

    @Override
    public void onSpeakerTalkStart(String utteranceId) {
        super.onSpeakerTalkStart(utteranceId);
        // Utterance ids are compared with the decimal hash code of the localized text, so only an
        // utterance queued with that id matches.
        String tmpStr = String.valueOf(getStringCustom(R.string.gl_welcome).hashCode());
        // The welcome utterance starting closes this dialog on the UI thread.
        if (utteranceId.equals(tmpStr)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hidePleaseWait();
                    finish();
                }
            });
        }
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        super.onSpeakerTalkDone(utteranceId);
        String tmpStr = String.valueOf(getStringCustom(R.string.gl_action_success).hashCode());
        String tmpStr2 = String.valueOf(getStringCustom(R.string.gl_sent_success).hashCode());
        // The action-success utterance also closes any activity this one started with request code
        // 160; the sent-success utterance only closes this dialog.
        if (utteranceId.equals(tmpStr)) {
            hidePleaseWait();
            finishActivity(160);
            finish();
        } else if (utteranceId.equals(tmpStr2)) {
            hidePleaseWait();
            finish();
        }
    }

    @Override
    public void onSpeakerError(int errorCode, Object data) {
    }
}
