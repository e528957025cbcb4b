package com.quavotro.grandphone;

import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.insertContact;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.stubs.companion.CompanionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void answersLookupFromTheContacts() throws Exception {
        Application app = LauncherHost.install();
        LauncherHost.startHosts(app);
        insertContact(app, "Anna Nowak", "601 234 567");
        insertContact(app, "Jan Kowalski", "602 000 111");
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
