package com.quavotro.grandsms.mms;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.typeKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.klinker.android.send_message.MmsFileProvider;
import com.klinker.android.send_message.Transaction;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SendSmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsListActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsHost;
import com.quavotro.lib.utils.android.UtilFileAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * An MMS arriving (the operator's WAP push, then the download through the MMS service) and an MMS
 * sent from the compose screen, with the MMS service's answers handed back as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsJobsTest.ShadowHandlerResultReceiver.class)
public class MmsJobsTest {

    /**
     * android.os.ResultReceiver as Android runs it: send() posts the result to the receiver's
     * handler (Robolectric's own shadow calls onReceiveResult on the sending thread).
     */
    @Implements(ResultReceiver.class)
    public static class ShadowHandlerResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            handler.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    from(int.class, resultCode), from(Bundle.class, resultData)));
        }
    }

    private static final byte[] FROM = "600100200/TYPE=PLMN".getBytes(StandardCharsets.US_ASCII);

    private static void text(ByteArrayOutputStream out, String value) {
        out.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
    }

    private static void uintvar(ByteArrayOutputStream out, int value, int last) {
        if (value >= 128) {
            uintvar(out, value >> 7, 0x80);
        }
        out.write(last | (value & 0x7F));
    }

    /** The operator's m-notification-ind (OMA MMS encapsulation): an MMS waits at this URL. */
    private static byte[] notificationInd(String location) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{(byte) 0x8C, (byte) 0x82}); // message type
        pdu.write(0x98);
        text(pdu, "T1"); // transaction id
        pdu.writeBytes(new byte[]{(byte) 0x8D, (byte) 0x92}); // MMS 1.2
        pdu.writeBytes(new byte[]{(byte) 0x89, (byte) (FROM.length + 2), (byte) 0x80});
        text(pdu, new String(FROM, StandardCharsets.US_ASCII)); // from
        pdu.writeBytes(new byte[]{(byte) 0x8A, (byte) 0x80}); // personal
        pdu.writeBytes(new byte[]{(byte) 0x8E, 0x02, 0x10, 0x00}); // size
        pdu.writeBytes(new byte[]{(byte) 0x88, 0x04, (byte) 0x81, 0x02, 0x0E, 0x10}); // expiry in 1 h
        pdu.write(0x83);
        text(pdu, location); // content location
        return pdu.toByteArray();
    }

    /** The MMSC's m-retrieve-conf: a text and a PNG image. */
    private static byte[] retrieveConf(String message, byte[] png) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{(byte) 0x8C, (byte) 0x84});
        pdu.write(0x98);
        text(pdu, "T1");
        pdu.writeBytes(new byte[]{(byte) 0x8D, (byte) 0x92});
        pdu.writeBytes(new byte[]{(byte) 0x85, 0x04, 0x65, 0x00, 0x00, 0x00}); // date
        pdu.writeBytes(new byte[]{(byte) 0x89, (byte) (FROM.length + 2), (byte) 0x80});
        text(pdu, new String(FROM, StandardCharsets.US_ASCII));
        pdu.writeBytes(new byte[]{(byte) 0x84, (byte) 0xA3}); // multipart/mixed, then the body
        pdu.write(0x02);
        byte[] utf8 = message.getBytes(StandardCharsets.UTF_8);
        pdu.writeBytes(new byte[]{0x04, (byte) utf8.length, 0x03, (byte) 0x83, (byte) 0x81, (byte) 0xEA}); // text/plain; utf-8
        pdu.writeBytes(utf8);
        pdu.write(0x01);
        uintvar(pdu, png.length, 0);
        pdu.write(0xA0); // image/png
        pdu.writeBytes(png);
        return pdu.toByteArray();
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * The MMS service, once the app asked it to fetch the waiting MMS: writes what it fetched from
     * the MMSC where the app asked, then answers.
     */
    static void mmsServiceDownloads(Application app, byte[] retrieveConf) throws Exception {
        idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams() != null);
        ShadowSmsManager.DownloadMultimediaMessageParams request =
                shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams();
        assertEquals("http://mmsc.example/1", request.getLocationUrl());
        Robolectric.setupContentProvider(MmsFileProvider.class, app.getPackageName() + ".MmsFileProvider");
        try (OutputStream out = app.getContentResolver().openOutputStream(request.getContentUri())) {
            out.write(retrieveConf);
        }
        request.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
    }

    @Test
    public void pushedMmsIsDownloadedStoredNotifiedAndAnnounced() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .setClassName(app, "com.android.mms.transaction.PushReceiver")
                .putExtra("data", notificationInd("http://mmsc.example/1"));

        app.sendBroadcast(push);
        mmsServiceDownloads(app, retrieveConf("Zdjęcie z wakacji", png()));
        idleUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() > 0);

        DbMessage mms = DbMessages.getList(app, DbMessage.TYPE_RECEIVED_UNREAD).get(0);
        assertEquals("600100200", mms.getNumber());
        assertEquals("Zdjęcie z wakacji", mms.getText());
        assertEquals(1, mms.getCountImages());
        assertEquals("Message from 600100200", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(151)).getContentTitle().toString());
        Predicate<Intent> announcing = broadcast -> "com.quavotro.lib.sms.action.SMS_RECEIVED".equals(broadcast.getAction());
        idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(announcing));
        Intent announced = shadowOf(app).getBroadcastIntents().stream().filter(announcing).findFirst().get();
        assertEquals("600100200", announced.getStringExtra("com.quavotro.intent.extra.phone_number"));
    }

    @Test
    public void mmsWithImageIsSentAndItsResultEndsTheComposeScreen() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        // On Orange Polska's network: klinker's APN list gives its MMSC.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("26003");
        Intent share = new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:600100200"))
                .putExtra(Intent.EXTRA_STREAM, SmsHost.image(app));
        SendSmsActivity compose = Robolectric.buildActivity(SendSmsActivity.class, share).setup().get();
        typeKeys(compose, "hi");

        tap(compose, R.id.btnSend);
        answer(compose, InfoActivity.class, "Yes");
        ShadowSmsManager sim1 = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        idleUntil(() -> sim1.getLastSentMultimediaMessageParams() != null);
        ShadowSmsManager.SendMultimediaMessageParams sent = sim1.getLastSentMultimediaMessageParams();
        assertNotNull(sent.getContentUri());
        assertEquals("http://mms.orange.pl", Transaction.settings.getMmsc());
        // Android's CloseGuard tells of each descriptor that was opened and never closed.
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(leak -> Arrays.stream(leak.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(UtilFileAndroid.class.getName()))));
        assertNull(ShadowToast.getTextOfLatestToast());

        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        DbMessage stored = DbMessages.getList(app, DbMessage.TYPE_SENT).get(0);
        assertEquals("600100200", stored.getNumber());
        assertEquals("Hi", stored.getText());
        assertEquals(1, stored.getCountImages());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(compose.isFinishing());
    }

    /** An MMS whose notification arrived while it could not be fetched: waiting on the MMSC. */
    private static void waitingMms(Application app) throws Exception {
        PduPersister.getPduPersister(app).persist(new PduParser(notificationInd("http://mmsc.example/1")).parse(),
                Uri.parse("content://mms/inbox"), true, false, null, -1);
    }

    @Test
    public void readerFetchesWaitingMmsOnMobileDataShowsItsImageAndSavesIt() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        waitingMms(app);
        SmsActivity hub = SmsHost.openHub();
        tap(hub, R.id.btnReceived);
        SmsListActivity reader = SmsHost.start(hub, SmsListActivity.class);
        mmsServiceDownloads(app, retrieveConf("Zdjęcie z wakacji", png()));
        ImageView photo = reader.findViewById(R.id.ivPhoto);
        idleUntil(() -> photo.getDrawable() != null);

        assertTrue(photo.isShown());
        assertEquals("Zdjęcie z wakacji", LauncherHost.text(reader, R.id.tvTextMMS));
        tap(reader, R.id.btnOptions);
        answer(reader, ListActivity.class, "Save to Gallery");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        try (Cursor saved = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, saved.getCount());
        }
    }

    @Test
    public void withoutMobileDataReaderOnlyHintsOnce() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        waitingMms(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        SmsActivity hub = SmsHost.openHub();
        tap(hub, R.id.btnReceived);
        SmsListActivity reader = SmsHost.start(hub, SmsListActivity.class);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("TURN ON MOBILE DATA TO DOWNLOAD MMS", ShadowToast.getTextOfLatestToast());
        reader.updateControls();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams());
    }
}
