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
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the device and the user have done before the messages are used: the app holds the SMS role
 * and the permissions it asked for, and SIM cards are in; and what the user does on the app's own
 * screens (a choice in a list, an answer to a question).
 */
public final class SmsHost {

    private SmsHost() {
    }

    /** Installed, made the default SMS app and granted what it asked for, with one SIM (id 1). */
    public static Application defaultSmsApp() {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.POST_NOTIFICATIONS);
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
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
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        tap(launcher, R.id.btnSms);
        Intent hub = null;
        for (Intent next; (next = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            hub = next;
        }
        return Robolectric.buildActivity(SmsActivity.class, hub).setup().get();
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last tap started, once the background work it waits for has ended. */
    public static <T extends Activity> T start(Activity from, Class<T> cls) {
        for (int i = 0; i < 100 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            pause();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", started: " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets background threads run, then what they posted to the main thread. */
    public static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the question the screen asked: Yes (OK) or No. */
    public static void answer(Activity asking, boolean yes) {
        Intent question = shadowOf(asking).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, question).setup().get();
        tap(info, yes ? R.id.btnOK : R.id.btnCancel);
        shadowOf(asking).receiveResult(question, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks the row with this label in the list the screen showed. */
    public static void choose(Activity asking, String label) {
        Intent list = shadowOf(asking).getNextStartedActivity();
        ListActivity screen = Robolectric.buildActivity(ListActivity.class, list).setup().get();
        for (int row = 1; screen.findViewById(row) != null; row++) {
            Button button = screen.findViewById(row);
            if (button.getText().toString().equals(label)) {
                tap(screen, row);
                shadowOf(asking).receiveResult(list, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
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
