package com.quavotro.launcher.grandlauncher.ui.phone;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.started;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.insertContact;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.logCall;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.openPhone;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsListActivityTest {

    @After
    public void close() {
        PhoneHost.closeScreens();
    }

    @Test
    public void showsEachCallWithItsCallerMarksMissedSeenAndCallsBack() throws Exception {
        Application app = phoneApp();
        insertContact(app, "Anna Nowak", "600100200");
        new LocalPreferences(app).setPhoneBlocked("700800900");
        logCall(app, "600100300", 1000L, CallLog.Calls.OUTGOING_TYPE);
        logCall(app, "700800900", 2000L, CallLog.Calls.INCOMING_TYPE);
        logCall(app, "600100200", 3000L, CallLog.Calls.MISSED_TYPE);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(InCallServiceImpl.NOTIFICATION_ID_MISSED_CALLS,
                new Notification.Builder(app, "missed_call_channel").setSmallIcon(R.drawable.ic_launcher).build());
        PhoneActivity phone = openPhone();

        tap(phone, R.id.btnCalls);
        CallsListActivity list = start(CallsListActivity.class, started(phone));
        idleUntil(() -> text(list, R.id.tvTitle).contains("Anna Nowak"));
        assertNull(shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_MISSED_CALLS));
        assertEquals(0, DbPhoneCalls.getCount(app, DbCore.TYPE_MISSED_UNSEEN));
        assertEquals(1, DbPhoneCalls.getCount(app, DbCore.TYPE_MISSED));

        assertEquals("from Anna Nowak", text(list, R.id.tvTitle));

        // The blocked caller's call is left out: the outgoing call comes next, and is the last.
        tap(list, R.id.btnNext);
        idleUntil(() -> text(list, R.id.btnContact).endsWith("Unknown\n600100300"));
        assertEquals("600100300", text(list, R.id.tvTitle));
        tap(list, R.id.btnContact);
        Intent dial = started(list);
        assertEquals(DialerActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals(Uri.parse("tel:600100300"), dial.getData());
    }

    @Test
    public void deletingTheLastCallClosesTheListAndThePhoneSaysNoCalls() throws Exception {
        Application app = phoneApp();
        logCall(app, "600100200", 1000L, CallLog.Calls.INCOMING_TYPE);
        PhoneActivity phone = openPhone();
        tap(phone, R.id.btnCalls);
        Intent calls = started(phone);
        CallsListActivity list = start(CallsListActivity.class, calls);
        idleUntil(() -> text(list, R.id.tvTitle).contains("600100200"));

        list.findViewById(R.id.btnContact).performLongClick();
        answer(list, ListActivity.class, "Delete");
        idleUntil(list::isFinishing);
        assertEquals(0, DbPhoneCalls.getCount(app));
        shadowOf(phone).receiveResult(calls, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("No calls", ShadowToast.getTextOfLatestToast());
    }
}
