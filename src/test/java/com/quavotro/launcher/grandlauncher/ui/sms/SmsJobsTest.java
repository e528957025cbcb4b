package com.quavotro.launcher.grandlauncher.ui.sms;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.LauncherHost.typeKeys;
import static com.quavotro.launcher.grandlauncher.ui.sms.SmsHost.openHub;
import static com.quavotro.launcher.grandlauncher.ui.sms.SmsHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The messages' jobs from the home screen's Messages button, or from what the radio delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    /** The reader after its list has loaded in the background. */
    private static SmsListActivity reader(Activity from) {
        SmsListActivity reader = start(from, SmsListActivity.class);
        idleUntil(() -> !text(reader, R.id.tvTitle).isEmpty());
        return reader;
    }

    @Test
    public void hubCountsUnreadAndOpensReceivedAndSent() {
        Application app = SmsHost.defaultSmsApp();
        SmsHost.inbox(app, "600100200", "Dzień dobry", 1000L);
        SmsHost.inbox(app, "600100300", "Obiad o 14", 2000L);
        DbMessages.add(app, "600100200", "Dziękuję", DbMessage.TYPE_SENT, 3000L);

        SmsActivity hub = openHub();

        assertEquals("Received   2 ", text(hub, R.id.btnReceived));
        tap(hub, R.id.btnReceived);
        assertEquals(DbMessage.TYPE_RECEIVED, shadowOf(hub).getNextStartedActivity()
                .getIntExtra("com.quavotro.intent.extra.type", -1));
        tap(hub, R.id.btnSent);
        assertEquals(DbMessage.TYPE_SENT, shadowOf(hub).getNextStartedActivity()
                .getIntExtra("com.quavotro.intent.extra.type", -1));
    }

    @Test
    public void readerShowsSenderDateAndTextMarksItReadAndReplies() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        DbContacts.add(app, "600100200", "Anna Nowak", null);
        SmsHost.inbox(app, "600100200", "Dzień dobry", System.currentTimeMillis());
        SmsActivity hub = openHub();
        tap(hub, R.id.btnReceived);

        SmsListActivity reader = reader(hub);

        assertEquals("from Anna Nowak", text(reader, R.id.tvTitle));
        assertEquals("Dzień dobry", text(reader, R.id.etList));
        assertFalse(text(reader, R.id.tvLabel).isEmpty());
        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED_UNREAD));
        tap(reader, R.id.btnReply);
        SendSmsActivity reply = start(reader, SendSmsActivity.class);
        assertEquals("Message Anna Nowak", text(reply, R.id.tvHeader));
    }

    @Test
    public void newMessageToTypedNumberIsSentAndStoredAsSent() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        SmsActivity hub = openHub();
        tap(hub, R.id.btnSend);
        // No contacts yet: the number keypad opens.
        EnterNumberActivity keypad = start(hub, EnterNumberActivity.class);
        typeKeys(keypad, "6001");
        tap(keypad, R.id.btnCall);
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent,
                shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        SendSmsActivity compose = start(hub, SendSmsActivity.class);
        typeKeys(compose, "hi");

        tap(compose, R.id.btnSend);
        answer(compose, InfoActivity.class, "Yes");

        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
        assertEquals("6001", sent.getDestinationAddress());
        assertEquals("Hi", sent.getText());
        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_SENT));
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        DbMessage stored = DbMessages.getList(app, DbMessage.TYPE_SENT).get(0);
        assertEquals("6001", stored.getNumber());
        assertEquals("Hi", stored.getText());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void deliveredSmsIsStoredNotifiedWakesAndRaisesHomeCounter() {
        Application app = SmsHost.defaultSmsApp();
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED_UNREAD));

        app.sendBroadcast(SmsHost.smsDeliver(app, "600100200", "Dzień dobry"));
        shadowOf(Looper.getMainLooper()).idle();

        DbMessage stored = DbMessages.getList(app, DbMessage.TYPE_RECEIVED_UNREAD).get(0);
        assertEquals("600100200", stored.getNumber());
        assertEquals("Dzień dobry", stored.getText());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(151);
        assertEquals("channel_id_messages_v1", notification.getChannelId());
        assertEquals("Message from 600100200", shadowOf(notification).getContentTitle().toString());
        assertEquals("Dzień dobry", shadowOf(notification).getContentText().toString());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(" 1 ", text(launcher, R.id.tvCounterSms));

        // A longer text is cut to 20 characters in the notification.
        app.sendBroadcast(SmsHost.smsDeliver(app, "600100200", "Proszę oddzwonić jutro rano"));
        shadowOf(Looper.getMainLooper()).idle();
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(151);
        assertEquals("Proszę oddzwonić jut..", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void updateMessageOffersInstallInsteadOfReply() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        SmsHost.inbox(app, UtilContacts.NUMBER_APP_UPDATE, "Nowa wersja", 1000L);
        SmsActivity hub = openHub();
        tap(hub, R.id.btnReceived);
        SmsListActivity reader = reader(hub);
        assertEquals("Install", text(reader, R.id.btnReply));
        assertFalse(reader.findViewById(R.id.btnOptions).isShown());
        // Offline, the update check says so instead of starting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        tap(reader, R.id.btnReply);

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertTrue(started == null || !SendSmsActivity.class.getName().equals(started.getComponent().getClassName()));
    }
}
