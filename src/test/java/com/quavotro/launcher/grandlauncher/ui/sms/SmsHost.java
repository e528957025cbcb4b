package com.quavotro.launcher.grandlauncher.ui.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;

import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the device and the user have done before the messages are used: the app holds the SMS role
 * and the permissions it asked for, and SIM cards are in; what the radio delivers.
 */
public final class SmsHost {

    private SmsHost() {
    }

    /** The SMS permissions and notifications, as the user granted them when asked. */
    public static void grantSms(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Installed, made the default SMS app and granted the phone and SMS permissions it asked for. */
    public static Application smsApp() {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        grantSms(app);
        LauncherHost.holdRole(RoleManager.ROLE_SMS);
        return app;
    }

    /** The default SMS app (smsApp) with one SIM (id 1). */
    public static Application defaultSmsApp() {
        Application app = smsApp();
        sims(app, "Orange");
        // SmsManager keeps its instances for the whole run: the radio forgets earlier tests' work.
        shadowOf(SmsManager.getDefault()).clearLastDownloadedMultimediaMessageParams();
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentMultimediaMessageParams();
        return app;
    }

    /** The SIM cards in the device's slots, subscription ids 1, 2, ... */
    public static void sims(Application app, String... carriers) {
        SubscriptionInfo[] infos = new SubscriptionInfo[carriers.length];
        for (int i = 0; i < carriers.length; i++) {
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
                    .setDisplayName(carriers[i]).buildSubscriptionInfo();
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    /** An SMS in the inbox, as the phone's SMS storage keeps it; unread. */
    public static void inbox(Application app, String from, String text, long date) {
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, from);
        sms.put(Telephony.Sms.BODY, text);
        sms.put(Telephony.Sms.DATE, date);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /** The home screen, then a tap on Messages: the hub as the launcher opens it. */
    public static SmsActivity openHub() {
        return LauncherHost.click(LauncherHost.startLauncher().get(), R.id.btnSms, SmsActivity.class);
    }

    /** The screen the last tap started, once the background work it waits for has ended. */
    public static <T extends Activity> T start(Activity from, Class<T> cls) {
        LauncherHost.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return LauncherHost.start(cls, shadowOf(from).getNextStartedActivity());
    }

    /** An SMS_DELIVER as the radio hands it to the default SMS app: one GSM SMS-DELIVER PDU, UCS-2. */
    public static Intent smsDeliver(Application app, String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81); // unknown numbering
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[]{0x52, 0x40, 0x31, 0x21, 0x43, 0x65, 0x00}); // service centre time
        byte[] userData = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(userData.length);
        pdu.writeBytes(userData);
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClassName(app, LocalSmsReceiver.class.getName())
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** An image file the gallery or another app shares. */
    public static Uri image(Application app) throws IOException {
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
