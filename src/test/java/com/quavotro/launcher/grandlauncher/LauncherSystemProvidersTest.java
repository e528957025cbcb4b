package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;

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
        ContentResolver resolver = app.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, "Anna Nowak").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "600100200").build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, "600100200");
        sms.put(Telephony.Sms.BODY, "Dzień dobry");
        sms.put(Telephony.Sms.DATE, 1000L);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "600100200");
        call.put(CallLog.Calls.DATE, 2000L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        call.put(CallLog.Calls.NEW, 1);
        resolver.insert(CallLog.Calls.CONTENT_URI, call);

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
