package com.quavotro.launcher.grandlauncher.ui.core;

import static android.os.Looper.getMainLooper;
import static com.quavotro.launcher.grandlauncher.LauncherHost.holdRole;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.LauncherHost.typeKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.quavotro.installer.core.License;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.OptionsActivity;
import com.quavotro.launcher.grandlauncher.ui.QRCodeReaderActivity;
import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.security.core.Sha1;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.stubs.server.UpdateServer;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private UpdateServer server;

    @Before
    public void setUp() throws IOException {
        server = LauncherHost.startUpdateServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Home screen → Options slot → About (request 158).
     */
    static InfoActivity openAbout() {
        OptionsActivity options = LauncherHost.click(LauncherHost.startLauncher().get(), R.id.btnLock, OptionsActivity.class);
        options.findViewById(R.id.btnAbout).performClick();
        IntentForResult about = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(158, about.requestCode);
        return LauncherHost.start(InfoActivity.class, about.intent);
    }

    /**
     * About, then Update; the launcher holds the SMS role, which Update asks for.
     */
    static InfoActivity update() {
        InfoActivity info = openAbout();
        holdRole(RoleManager.ROLE_SMS);
        info.findViewById(R.id.btnUpdate).performClick();
        return info;
    }

    @Test
    public void aboutShowsVersionTrialAndLinks() {
        // The OEM device lets the launcher read its device id.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(true);
        InfoActivity info = openAbout();

        String about = text(info, R.id.tvInfo);
        assertTrue(about, about.startsWith("Grand Launcher\n5.4.346"));
        assertTrue(about, about.contains("No licence\n\n30 days"));
        assertEquals("Licence", text(info, R.id.btnUpdate));

        info.findViewById(R.id.btnOK).performClick();
        Intent help = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://launcher-vendor.example/?id=" + info.getPackageName(), help.getDataString());
        info.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent policy = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(info.getUrlPrivacyPolicy(), policy.getDataString());
        assertFalse(info.isFinishing());
    }

    @Test
    public void serialKeyGoesToLicenceServerAndWrongKeyIsRefused() throws Exception {
        InfoActivity info = update();
        // No licence is known for this device (504): the key is asked for.
        IntentForResult keyEntry = startedForResult(info, 161);
        Map<String, String> check = server.getRequests().get(0);
        assertEquals(info.getPackageName(), check.get("aid"));
        assertEquals("346", check.get("avc"));
        assertNotNull(check.get("did"));

        EnterNameActivity enter = Robolectric.buildActivity(EnterNameActivity.class, keyEntry.intent).setup().get();
        typeKeys(enter, "ABCDEFGHJKLMNPQR");
        assertEquals("ABCD-EFGH-JKLM-NPQR", text(enter, R.id.etList));
        enter.findViewById(R.id.btnSend).performClick();
        assertTrue(enter.isFinishing());
        shadowOf(info).receiveResult(keyEntry.intent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());

        LauncherHost.idleUntil(() -> server.getRequests().size() == 2 && !waiting(info));
        assertEquals("ABCDEFGHJKLMNPQR", server.getRequests().get(1).get("key"));
        // Refused (506): nothing is stored, the key is not asked for again.
        assertEquals("", License.getKeySerial(info));
        assertFalse(info.loadLicense());
        assertEquals("Licence", text(info, R.id.btnUpdate));
        for (IntentForResult started; (started = shadowOf(info).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(161, started.requestCode);
        }
    }

    @Test
    public void keyShorterThanFourGroupsIsNotSent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterNameActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type_result", BaseActivity.TypeResult.EnterKeySerial.getValue());
        EnterNameActivity enter = Robolectric.buildActivity(EnterNameActivity.class, intent).setup().get();
        typeKeys(enter, "ABCDE");
        assertEquals("ABCD-E", text(enter, R.id.etList));

        enter.findViewById(R.id.btnSend).performClick();
        assertFalse(enter.isFinishing());
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Five taps on About's text show this device's info as a QR code; Scan asks for the camera,
     * which the user allows, and opens the reader (request 6565).
     */
    private static IntentForResult openScanner(InfoActivity info) throws InterruptedException {
        holdRole(RoleManager.ROLE_SMS);
        for (int i = 0; i < 5; i++) {
            info.findViewById(R.id.tvInfo).performClick();
        }
        info.findViewById(R.id.btnQRCodeScan).performClick();
        ShadowActivity.PermissionsRequest camera = shadowOf(info).getLastRequestedPermission();
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        info.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return startedForResult(info, 6565);
    }

    @Test
    public void offlineLicenceQrSignedByAnotherKeyIsRefused() throws Throwable {
        InfoActivity info = openAbout();
        IntentForResult scan = openScanner(info);
        assertEquals(new UtilDeviceInfo(new Preferences(info)).toString(2, true), decode(info.findViewById(R.id.ivQRCodeDeviceId)));
        QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class, scan.intent).setup().get();

        // This device's licence, signed by a key that is not the vendor's.
        String[] keys = Security.generateKeysRsaAes(1024);
        String data = info.getPackageName() + ";" + Sha1.getHash(new UtilDeviceInfo(new Preferences(info)).getDeviceId(true))
                + ";ABCDEFGHJKLMNPQR";
        scanned(reader, qrCode(keys[1], Security.createSignature(keys[0], data), data));
        // The reader stays open for the 1000 ms About asks for.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(reader.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(reader.isFinishing());
        shadowOf(info).receiveResult(scan.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

        assertEquals("Licence key check failed", dialogMessage());
        assertEquals("", License.getKeySerial(info));
        assertFalse(info.loadLicense());
    }

    @Test
    public void qrOfAnotherDeviceOrNoLicenceIsRefused() throws Throwable {
        InfoActivity info = openAbout();
        IntentForResult scan = openScanner(info);
        String[] keys = Security.generateKeysRsaAes(1024);
        String data = info.getPackageName() + ";" + Sha1.getHash("another device") + ";ABCDEFGHJKLMNPQR";
        Intent read = new Intent().putExtra("com.quavotro.extra.value", qrCode(keys[1], Security.createSignature(keys[0], data), data));
        shadowOf(info).receiveResult(scan.intent, Activity.RESULT_OK, read);
        assertEquals("Invalid licence key", dialogMessage());

        read.putExtra("com.quavotro.extra.value", "https://example.org/not-a-licence");
        shadowOf(info).receiveResult(scan.intent, Activity.RESULT_OK, read);
        assertEquals("Unexpected error", dialogMessage());
        assertEquals("", License.getKeySerial(info));
    }

    private static String qrCode(String keyPublic, String signature, String data) {
        return "{\"k\":\"" + keyPublic + "\",\"s\":\"" + signature + "\",\"d\":\"" + data + "\",\"v\":1}";
    }

    /**
     * What zxing does when the camera finds a QR code: the text goes to the callback the reader
     * registered with its BarcodeView.
     */
    private static void scanned(QRCodeReaderActivity reader, String text) {
        // The device plays the reader's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BarcodeView view = ((DecoratedBarcodeView) reader.findViewById(R.id.barcode_scanner)).getBarcodeView();
        BarcodeCallback callback = ReflectionHelpers.getField(view, "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static String dialogMessage() {
        shadowOf(getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits for the screen started with that request code, passing over the other screens started.
     */
    static IntentForResult startedForResult(Activity activity, int requestCode) {
        IntentForResult[] started = new IntentForResult[1];
        LauncherHost.idleUntil(() -> {
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode == requestCode) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static boolean waiting(Activity activity) {
        return ((View) activity.findViewById(R.id.tvPleaseWait).getParent()).getVisibility() == View.VISIBLE;
    }
}
