package com.quavotro.grandphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.stubs.companion.CompanionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    /** The launcher's client, bound to the phone companion as the launcher binds it. */
    private static GrandPhone connect(Application app) {
        GrandPhone client = new GrandPhone(app, null);
        client.connect(BuildConfig.MIN_VERSION_CODE_GRAND_PHONE);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void answersLookupFromTheContacts() {
        Application app = LauncherHost.install();
        LauncherHost.startHosts(app);
        // The contacts' phone numbers as the companion's contacts provider gives them.
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
        phones.setResults(new Object[][]{{7L, "Anna Nowak", "601 234 567", "+48601234567"},
                {8L, "Jan Kowalski", "602 000 111", "+48602000111"}});
        PhoneService phone = CompanionHost.running(PhoneService.class);
        shadowOf(phone.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        GrandPhone client = connect(app);

        assertArrayEquals(new String[]{"602 000 111", "Jan Kowalski"}, client.findContactByPhoneNumber("602000111"));
    }

    @Test
    public void contactShortcutNeedsTheGrandPhonePermission() {
        Application app = LauncherHost.install();
        LauncherHost.startHosts(app);
        GrandPhone client = connect(app);
        assertNull(client.getContactShortcut("", "601234567", 96, ""));

        shadowOf(app).grantPermissions("com.quavotro.permission.grandphone");
        // Past the guard, the companion's own READ_CONTACTS check answers.
        assertEquals("denied", client.getContactShortcut("", "601234567", 96, "").getString("status"));
    }
}
