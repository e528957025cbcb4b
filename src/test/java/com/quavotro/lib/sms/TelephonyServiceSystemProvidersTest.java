package com.quavotro.lib.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app writes to Android's providers is what its counts and lookups read back.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephonyServiceSystemProvidersTest {
    private Application app;

    @Before
    public void setUp() {
        app = LauncherHost.install();
    }

    @Test
    public void readMessagesAndSeenCallsLeaveTheUnreadCounts() {
        DbMessages.add(app, "600100200", "Hi", DbMessage.TYPE_RECEIVED_UNREAD, 1000L);
        DbPhoneCalls.add(app, DbCore.TYPE_MISSED_UNSEEN, "600100200", 2000L, true);

        TelephonyService.updateSystemSmsRead(app, -1);
        DbPhoneCalls.getList(app, false, null).get(0).setSeen(app);

        assertEquals(0, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED_UNREAD));
        assertEquals(1, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED));
        assertEquals(0, DbPhoneCalls.getCount(app, DbCore.TYPE_MISSED_UNSEEN));
        assertEquals(DbCore.TYPE_MISSED, DbPhoneCalls.getList(app, false, null).get(0).type);
    }

    @Test
    public void renamedContactIsFoundByItsNumberUntilDeleted() {
        DbContact contact = DbContacts.add(app, "600-100-200", "Anna", null);

        DbContacts.setContactName(app, contact, "Anna Nowak");

        assertEquals("Anna Nowak", DbContacts.getByPhoneNumber(app, "+48600100200", "+48").getName());
        assertEquals(1, DbContacts.getCount(app));
        DbContacts.delete(app, contact);
        assertEquals(0, DbContacts.getCount(app));
        assertNull(DbContacts.getByPhoneNumber(app, "600100200", null));
    }
}
