package com.quavotro.launcher.grandlauncher.ui.core;

import static com.quavotro.launcher.grandlauncher.LauncherHost.*;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/**
 * The blocked numbers, paged through from the Phone screen, and unblocking one.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedListActivityTest {

    @Test
    public void pagesThroughBlockedNumbersAndUnblocksOne() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        LocalPreferences pref = new LocalPreferences(app);
        pref.setPhoneBlocked("600100200");
        pref.setPhoneBlocked("600100201");
        PhoneActivity phone = startPhone();

        BlockedListActivity blocked = click(phone, R.id.btnBlocked, BlockedListActivity.class);
        // The numbers come in the order the preferences keep them.
        Set<String> seen = new TreeSet<>();
        seen.add(text(blocked, R.id.btnContact));
        assertEquals("1/2", text(blocked, R.id.tvListCounter));
        tap(blocked, R.id.btnNext);
        seen.add(text(blocked, R.id.btnContact));
        assertEquals("2/2", text(blocked, R.id.tvListCounter));
        assertEquals(Set.of("Anna Nowak\n600100200", "Jan Kowalski\n600100201"), seen);
        String last = text(blocked, R.id.btnContact);
        assertEquals("Unblock", text(blocked, R.id.btnOptions));
        tap(blocked, R.id.btnOptions);
        idleUntilLoaded();

        String number = last.substring(last.indexOf('\n') + 1);
        assertFalse(pref.isPhoneBlocked(number));
        assertEquals("Block", text(blocked, R.id.btnOptions));
        blocked.finish();
        ContactsListActivity contacts = click(phone, R.id.btnContacts, ContactsListActivity.class);
        assertEquals(last + " 1/1", shown(contacts));
    }

    @Test
    public void blockedListAsksThePasswordFirst() throws Exception {
        Application app = install();
        LocalPreferences pref = new LocalPreferences(app);
        pref.setPhoneBlocked("600100200");
        pref.setPasswordForOptions("1234");
        PhoneActivity phone = startPhone();

        tap(phone, R.id.btnBlocked);
        EnterNumberActivity password = enter(phone, EnterNumberActivity.class, "1234", R.id.btnCall);
        assertEquals("Enter password", text(password, R.id.tvHeader));

        BlockedListActivity blocked = start(BlockedListActivity.class, started(phone));
        assertTrue(text(blocked, R.id.btnContact).endsWith("\n600100200"));
    }
}
