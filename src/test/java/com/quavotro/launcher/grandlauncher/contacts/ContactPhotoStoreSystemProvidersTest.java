package com.quavotro.launcher.grandlauncher.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A caller's number, as the network gives it, finds the contact saved without the country code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-rPL")
public class ContactPhotoStoreSystemProvidersTest {

    @Test
    public void callerNumberWithCountryCodeFindsOnlyItsContact() {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DbContacts.add(app, "600 100 200", "Anna Nowak", null);
        DbContacts.add(app, "600100201", "Jan Kowalski", null);

        assertEquals("Anna Nowak", ContactPhotoStore.find(app, 0, null, "+48600100200").name);
        assertNull(ContactPhotoStore.find(app, 0, null, "+48600100202"));
    }
}
