package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * What Android's providers hold before the start shows on the home screen's counters and in the
 * lists the app's screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSystemProvidersTest {

    @Test
    public void contactMessageAndMissedCallShowAfterStart() throws Exception {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.READ_CALL_LOG);
        ContactsTestSteps.insertContact(app, "Anna Nowak", "600100200");
        SmsHost.inbox(app, "600100200", "Dzień dobry", 1000L);
        PhoneHost.logCall(app, "600100200", 2000L, CallLog.Calls.MISSED_TYPE);

        LauncherActivity launcher = LauncherHost.startLauncher().get();

        assertEquals(" 1 ", text(launcher, R.id.tvCounterPhone));
        assertEquals(" 1 ", text(launcher, R.id.tvCounterSms));
        DbMessage message = DbMessages.getList(launcher, DbMessage.TYPE_RECEIVED).get(0);
        assertEquals("Dzień dobry", message.getText());
        assertEquals(DbMessage.TYPE_RECEIVED_UNREAD, message.getType());
        DbPhoneCall missed = DbPhoneCalls.getList(launcher, true, new ArrayList<>()).get(0);
        assertEquals(DbCore.TYPE_MISSED_UNSEEN, missed.type);
        assertEquals("600100200", missed.number);
        ArrayList<DbContact> contacts = new ArrayList<>();
        DbContacts.runLoadContacts(launcher, contacts, "+48", false, new ArrayList<>());
        assertEquals("Anna Nowak", contacts.get(0).getName());
        assertEquals("Anna Nowak", DbContacts.getByPhoneNumber(launcher, "+48600100200", "+48").getName());
    }
}
