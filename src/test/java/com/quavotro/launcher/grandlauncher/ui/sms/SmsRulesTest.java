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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.BlockedListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the messages' jobs rest on: the SMS role, deleting, drafts, the password, the SIM, what
 * a send refuses or reports, and a blocked sender.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {

    /** SENDTO smsto:number, as another app or the contacts app asks the default SMS app. */
    private static SendSmsActivity compose(String number) {
        return Robolectric.buildActivity(SendSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))).setup().get();
    }

    @Test
    public void withoutSmsRoleMessagesAsksForItAndOpensWhenGranted() {
        Application app = LauncherHost.install();
        SmsHost.grantSms(app);
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        shadowOf(launcher).clearNextStartedActivities();

        tap(launcher, R.id.btnSms);
        Intent ask = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, ask.getAction());
        assertEquals(RoleManager.ROLE_SMS, ask.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(launcher).receiveResult(ask, Activity.RESULT_OK, null);

        assertEquals(SmsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnReceivedDeletesAllReceivedAndKeepsSent() {
        Application app = SmsHost.defaultSmsApp();
        SmsHost.inbox(app, "600100200", "Dzień dobry", 1000L);
        DbMessages.add(app, "600100200", "Dziękuję", DbMessage.TYPE_SENT, 2000L);
        DbMessages.add(app, "600100300", "Wczoraj", DbMessage.TYPE_RECEIVED, 500L);
        SmsActivity hub = openHub();

        hub.findViewById(R.id.btnReceived).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(hub, ListActivity.class, "Delete all");
        answer(hub, InfoActivity.class, "Yes");

        assertEquals(0, DbMessages.getCount(hub, DbMessage.TYPE_RECEIVED));
        assertEquals(1, DbMessages.getCount(hub, DbMessage.TYPE_SENT));
        assertEquals("Received", text(hub, R.id.btnReceived));
        tap(hub, R.id.btnReceived);
        assertEquals("No messages", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void draftKeptWhenLeavingComposeIsOfferedBySend() {
        SmsHost.defaultSmsApp();
        ActivityController<SendSmsActivity> leaving = Robolectric.buildActivity(SendSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:600100200"))).setup();
        typeKeys(leaving.get(), "hi");
        leaving.pause().stop();

        SmsActivity hub = openHub();
        assertEquals("Send   1 ", text(hub, R.id.btnSend));
        tap(hub, R.id.btnSend);

        SendSmsActivity compose = start(hub, SendSmsActivity.class);
        assertEquals("Hi", text(compose, R.id.etList));
        assertEquals("600100200", compose.getIntent().getStringExtra("com.quavotro.intent.extra.phone_number"));
    }

    @Test
    public void blockedListOpensOnlyAfterTheOptionsPassword() {
        Application app = SmsHost.defaultSmsApp();
        LocalPreferences pref = new LocalPreferences(app);
        pref.setPhoneBlocked("600100200");
        pref.setPasswordForOptions("1234");
        SmsActivity hub = openHub();
        assertTrue(hub.findViewById(R.id.btnBlocked).isShown());

        tap(hub, R.id.btnBlocked);
        EnterNumberActivity password = start(hub, EnterNumberActivity.class);
        typeKeys(password, "1234");
        tap(password, R.id.btnCall);
        shadowOf(hub).receiveResult(password.getIntent(), shadowOf(password).getResultCode(),
                shadowOf(password).getResultIntent());

        start(hub, BlockedListActivity.class);
    }

    @Test
    public void withTwoSimsTheChosenOneSendsTheMessage() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        SmsHost.sims(app, "Orange", "Play");
        SmsActivity hub = openHub();
        assertTrue(hub.findViewById(R.id.btnSmsSim).isShown());

        tap(hub, R.id.btnSmsSim);
        answer(hub, ListActivity.class, "SIM 2 \u2014 Play");
        assertTrue(start(hub, InfoActivity.class).getIntent().getStringExtra("com.quavotro.intent.extra.data")
                .endsWith("SIM 2 \u2014 Play"));
        SendSmsActivity compose = compose("600100200");
        typeKeys(compose, "hi");
        tap(compose, R.id.btnSend);
        answer(compose, InfoActivity.class, "Yes");

        ShadowSmsManager sim2 = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(2));
        assertEquals("Hi", sim2.getLastSentTextMessageParams().getText());
        assertNull(shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1)).getLastSentTextMessageParams());
    }

    @Test
    public void emptyMessageIsRefusedBeforeAsking() {
        SmsHost.defaultSmsApp();
        SendSmsActivity compose = compose("600100200");

        tap(compose, R.id.btnSend);

        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(compose).getNextStartedActivity());
    }

    @Test
    public void messageWithoutNumberIsRefusedAtSend() {
        Application app = SmsHost.defaultSmsApp();
        SendSmsActivity compose = compose("");
        // No number: the contact picker opens; the user leaves it without a choice.
        Intent picker = shadowOf(compose).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(compose).receiveResult(picker, Activity.RESULT_CANCELED, null);
        typeKeys(compose, "hi");

        tap(compose, R.id.btnSend);
        answer(compose, InfoActivity.class, "Yes");

        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1)).getLastSentTextMessageParams());
    }

    @Test
    public void longTextGoesInPartsAndAFailedPartIsReported() throws Exception {
        Application app = SmsHost.defaultSmsApp();
        String longText = "Dzień dobry! ".repeat(20);
        SendSmsActivity compose = Robolectric.buildActivity(SendSmsActivity.class, new Intent()
                .putExtra("com.quavotro.intent.extra.phone_number", "600100200")
                .putExtra("com.quavotro.intent.extra.message", longText)).setup().get();

        tap(compose, R.id.btnSend);
        answer(compose, InfoActivity.class, "Yes");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(app.getSystemService(SmsManager.class)
                .createForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals(longText, String.join("", sent.getParts()));
        assertTrue(sent.getParts().size() > 1);
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(compose.isFinishing());
        for (int i = 1; i < sent.getParts().size(); i++) {
            sent.getSentIntents().get(i).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Message not sent (1)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_SENT));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compose).getResultCode());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void smsFromBlockedSenderIsDropped() {
        Application app = SmsHost.defaultSmsApp();
        new LocalPreferences(app).setPhoneBlocked("600100200");

        app.sendBroadcast(SmsHost.smsDeliver(app, "600100200", "Reklama"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.quavotro.lib.sms.action.SMS_RECEIVED".equals(broadcast.getAction()));
        }
    }

    @Test
    public void readerDeletesShownMessageAndClosesWhenNoneIsLeft() {
        Application app = SmsHost.defaultSmsApp();
        SmsHost.inbox(app, "600100200", "Dzień dobry", 1000L);
        SmsActivity hub = openHub();
        tap(hub, R.id.btnReceived);
        SmsListActivity reader = start(hub, SmsListActivity.class);
        idleUntil(() -> "Delete".equals(text(reader, R.id.btnCancel)));

        tap(reader, R.id.btnCancel);
        answer(reader, InfoActivity.class, "Yes");
        idleUntil(reader::isFinishing);

        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void sentMessageIsForwardedThroughTheContactPicker() {
        Application app = SmsHost.defaultSmsApp();
        DbMessages.add(app, "600100200", "Dziękuję", DbMessage.TYPE_SENT, 2000L);
        SmsActivity hub = openHub();
        tap(hub, R.id.btnSent);
        SmsListActivity reader = start(hub, SmsListActivity.class);
        idleUntil(() -> "Send".equals(text(reader, R.id.btnReply)));

        tap(reader, R.id.btnReply);

        Intent picker = shadowOf(reader).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(BaseActivity.TypeResult.SmsForward.getValue(),
                picker.getIntExtra("com.quavotro.intent.extra.type_result", -1));
        assertEquals("Dziękuję", picker.getStringExtra("com.quavotro.intent.extra.message"));
    }
}
