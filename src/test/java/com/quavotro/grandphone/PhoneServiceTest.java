package com.quavotro.grandphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.stubs.companion.CompanionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    /** The launcher's client, bound to the phone companion as the launcher binds it. */
    private static GrandPhone connect(Application app) {
        GrandPhone client = new GrandPhone(app, null);
        client.connect(BuildConfig.MIN_VERSION_CODE_GRAND_PHONE);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private static void addContact(Application app, String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Test
    public void answersLookupFromTheContacts() throws Exception {
        Application app = LauncherHost.install();
        LauncherHost.startHosts(app);
        addContact(app, "Anna Nowak", "601 234 567");
        addContact(app, "Jan Kowalski", "602 000 111");
        PhoneService phone = CompanionHost.running(PhoneService.class);
        shadowOf(phone).grantPermissions(Manifest.permission.READ_CONTACTS);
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
