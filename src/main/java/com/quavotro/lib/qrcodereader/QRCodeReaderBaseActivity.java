/*
 * Hosts a QR-only camera scanner in an activity whose layout and view ids come from subclasses
 * through the abstract getters. A decoded text is stored in lastText, scanning is paused, feedback
 * is played and the subclass hook onQRCodeRead runs. The result goes back to the caller when the
 * OK button is pressed, or after a delay in auto-hide mode, as EXTRA_VALUE with RESULT_OK, or
 * RESULT_CANCELED when nothing was read. Retry clears the stored text, cancels any pending finish
 * and resumes the camera.
 */
package com.quavotro.lib.qrcodereader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;

public abstract class QRCodeReaderBaseActivity extends Activity {

    /**
     * The presence of this extra turns on auto-hide, and its long value is the delay in
     * milliseconds before finishing. For example, 1500 finishes 1.5 s after a read. If the extra
     * has no long value, getLongExtra falls back to 0 and the finish is posted with no delay.
     */
    public static final String EXTRA_AUTO_HIDE = "com.quavotro.extra.auto_hide";
    public static final String EXTRA_VALUE = "com.quavotro.extra.value";

    private static final String TAG = "QRCodeReaderBaseActivity";

    /**
     * Bound to the main looper; only delayed finishes are posted here, so the Retry handler's
     * removeCallbacksAndMessages(null) cancels a pending auto-finish.
     */
    private Handler handler;

    protected Button btnOK;
    protected Button btnRetry;
    protected ImageView ivBarcodePreview;
    /**
     * Null until a code is read and reset to null by Retry; it is both the value returned to the
     * caller and the duplicate guard in the callback.
     */
    protected String lastText;

    protected BeepManager beepManager;
    protected boolean modeAutoHide;
    protected long timeMillisAutoHide;
    protected DecoratedBarcodeView barcodeView;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Continuous decoding keeps reporting a code held in front of the camera, so text
            // equal to the stored one is dropped. After Retry sets lastText to null, the same code
            // is accepted again.
            if (result.getText() == null || result.getText().equals(lastText)) {
                // Prevent duplicate scans
                return;
            }

            showResult(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void finishQRCode() {
        Intent iData = new Intent();
        // A null or empty text gives RESULT_CANCELED, yet EXTRA_VALUE is still set to "", so the
        // caller always finds the extra.
        if (TextUtils.isEmpty(lastText)) {
            iData.putExtra(EXTRA_VALUE, "");
            setResult(Activity.RESULT_CANCELED, iData);
        } else {
            iData.putExtra(EXTRA_VALUE, lastText);
            setResult(Activity.RESULT_OK, iData);
        }
        finish();
    }

    /**
     * Runs finishQRCode on the main thread after timeMillisAutoHide; Retry can cancel it before it
     * fires.
     */
    private void finishQRCodeDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishQRCode();
            }
        }, timeMillisAutoHide);
    }

    /**
     * Fields change only when the extra is present, so an intent without it leaves the previous
     * auto-hide mode and delay in place.
     */
    private void getFromIntent(Intent iData) {
        if (iData.hasExtra(EXTRA_AUTO_HIDE)) {
            modeAutoHide = true;
            timeMillisAutoHide = iData.getLongExtra(EXTRA_AUTO_HIDE, 0);
        }
    }

    private void initBarcode() {
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);

        // Force sensor-based portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The decoder factory is installed before decodeContinuous starts, so decoding is limited
        // to QR codes from the first frame.
        DefaultDecoderFactory decoderConfig = new DefaultDecoderFactory(formats);
        barcodeView.getBarcodeView().setDecoderFactory(decoderConfig);

        // Start decoding with the callback wrapped for the decorated view
        barcodeView.decodeContinuous(callback);

        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);

        // Settings are read, changed and written back so the focus mode is the only setting
        // altered.
        CameraSettings cameraSettings = barcodeView.getBarcodeView().getCameraSettings();
        cameraSettings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        barcodeView.getBarcodeView().setCameraSettings(cameraSettings);

        barcodeView.getStatusView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        barcodeView.getStatusView().setTextAppearance(android.R.style.TextAppearance_Large);
        barcodeView.getStatusView().setTextColor(0xFFFFFFFF);
        barcodeView.setStatusText("");
    }

    private void showResult(final BarcodeResult result) {
        // All view changes, the beep and the hook run on the UI thread whatever thread delivers
        // the result. lastText is set before the hook runs, and the camera is paused before it, so
        // the hook sees the new text and no further scans arrive.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastText = result.getText();
                btnRetry.setVisibility(View.VISIBLE);
                beepManager.playBeepSoundAndVibrate();

                barcodeView.pause();

                onQRCodeRead(lastText);

                // In auto-hide mode the text is not shown in the status view because the activity
                // finishes after the delay.
                if (modeAutoHide) {
                    finishQRCodeDelayed();
                } else {
                    barcodeView.getStatusView().setText(lastText);
                }
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any scanning starts, because finishQRCodeDelayed and the Retry handler
        // both use it.
        handler = new Handler(Looper.getMainLooper());

        setContentView(getLayoutId());

        getFromIntent(getIntent());

        ivBarcodePreview = findViewById(getIdBarcodePreview());
        btnOK = findViewById(getIdButtonOK());
        btnRetry = findViewById(getIdButtonRetry());

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishQRCode();
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastText = null;
                handler.removeCallbacksAndMessages(null);
                barcodeView.getStatusView().setText("");

                btnRetry.setVisibility(View.GONE);
                ivBarcodePreview.setVisibility(View.GONE);

                barcodeView.resume();

                onQRCodeRetry();
            }
        });
        // Retry stays hidden until showResult makes it visible.
        btnRetry.setVisibility(View.GONE);

        // Must be looked up before initBarcode, which configures and starts it; the button
        // listeners use it only when clicked, so setting them up first is fine.
        barcodeView = findViewById(getIdBarcodeScanner());
        initBarcode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the activity's default handling runs only if the
        // view does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Each getter returns a resource id that onCreate passes to setContentView or findViewById;
     * the views must exist in that layout.
     */
    public abstract int getLayoutId();

    public abstract int getIdBarcodeScanner();

    public abstract int getIdBarcodePreview();

    public abstract int getIdButtonOK();

    public abstract int getIdButtonRetry();

    @Override
    public void onNewIntent(Intent iData) {
        super.onNewIntent(iData);

        // Re-reads only the auto-hide extras; scan state and lastText are left unchanged.
        getFromIntent(iData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in the foreground; onResume restarts it.
        barcodeView.pause();
    }

    /**
     * Subclass hook, called on the UI thread once per accepted code, after scanning has paused.
     */
    public void onQRCodeRead(String lastText) {
    }

    /**
     * Subclass hook, called after the Retry handler has cleared the state and resumed the camera.
     */
    public void onQRCodeRetry() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the camera even if a code was already read; lastText is kept, so that same code
        // is still ignored.
        barcodeView.resume();
    }

    /**
     * Starts a new decode with the result callback.
     */
    public void triggerScan(View view) {
        // The same callback runs, so its duplicate check still drops a code equal to lastText; the
        // view argument is not read.
        barcodeView.decodeSingle(callback);
    }
}
