/*
 * Screen for scanning a QR code, built on the library's reader base activity, which is given this
 * app's layout and view ids through the getter overrides. After a code is read, the OK button
 * reads "OK"; after a retry, it reads "Cancel". System bars are hidden once the base class has
 * created the screen.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.os.Bundle;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.qrcodereader.QRCodeReaderBaseActivity;
import com.quavotro.lib.ui.UtilUI;

public class QRCodeReaderActivity extends QRCodeReaderBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilUI.hideSystemBars(this);
    }

    @Override
    public void onQRCodeRead(String result) {
        super.onQRCodeRead(result);
        // Relabels the OK button after the base class has handled the read result.
        btnOK.setText(R.string.gl_ok);
    }

    @Override
    public void onQRCodeRetry() {
        super.onQRCodeRetry();
        btnOK.setText(R.string.gl_cancel);
    }

    @Override
    public int getIdBarcodePreview() {
        return R.id.ivBarcodePreview;
    }

    @Override
    public int getIdBarcodeScanner() {
        return R.id.barcode_scanner;
    }

    @Override
    public int getIdButtonOK() {
        return R.id.btnOK;
    }

    @Override
    public int getIdButtonRetry() {
        return R.id.btnRetry;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_barcode;
    }
}
