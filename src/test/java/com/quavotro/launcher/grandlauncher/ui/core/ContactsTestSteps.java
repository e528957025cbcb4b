package com.quavotro.launcher.grandlauncher.ui.core;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.click;
import static com.quavotro.launcher.grandlauncher.LauncherHost.handBack;
import static com.quavotro.launcher.grandlauncher.LauncherHost.start;
import static com.quavotro.launcher.grandlauncher.LauncherHost.started;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.LauncherHost.typeKeys;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/**
 * A user's steps to the contacts screens and on them, shared by the contacts tests.
 */
public final class ContactsTestSteps {

    private ContactsTestSteps() {
    }

    /** A contact as another app stores it through Android's Contacts provider. */
    public static void insertContact(Application app, String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * The keyboard screen from started comes up; the user types keys, taps ok and its result goes
     * back to from.
     */
    public static <T extends Activity> T enter(Activity from, Class<T> keyboard, String keys, int ok) {
        Intent intent = started(from);
        T shown = start(keyboard, intent);
        typeKeys(shown, keys);
        tap(shown, ok);
        handBack(from, intent, shown);
        return shown;
    }

    /** Runs the main looper until the contacts loaded on their own thread are in. */
    public static void idleUntilLoaded() {
        LauncherHost.idleUntil(() -> !ContactsActivity.isLoadingContacts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * The home screen of a new process, with what the user granted when Android asked: the home,
     * SMS roles, the phone and SMS permissions; the first run's privacy policy accepted.
     */
    public static LauncherActivity startGranted() {
        newProcess();
        Application app = SmsHost.smsApp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LauncherHost.holdRole(RoleManager.ROLE_HOME);
        return LauncherHost.startHome();
    }

    /**
     * What a new process starts with, where Robolectric keeps one between tests: no contacts
     * loaded, androidx FileProvider's roots and ViewModel factory not yet made for this test's app.
     */
    private static void newProcess() {
        ContactsActivity.contacts = new ArrayList<>();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Home screen, then the Phone slot. */
    public static PhoneActivity startPhone() {
        return click(startGranted(), R.id.btnPhone, PhoneActivity.class);
    }

    /** Home screen, Phone, then Contacts, with the contacts loaded. */
    public static ContactsListActivity openContacts() {
        ContactsListActivity contacts = click(startPhone(), R.id.btnContacts, ContactsListActivity.class);
        idleUntilLoaded();
        return contacts;
    }

    /** The contact's options, then Edit; returns the edit screen's start. */
    public static Intent edit(ContactsListActivity contacts) {
        tap(contacts, R.id.btnOptions);
        answer(contacts, ListActivity.class, "Edit");
        return started(contacts);
    }

    /** The name and number on the contact button, and the counter. */
    public static String shown(ContactsListActivity contacts) {
        String button = text(contacts, R.id.btnContact);
        return button.substring(button.lastIndexOf("\n", button.lastIndexOf("\n") - 1) + 1)
                + " " + text(contacts, R.id.tvListCounter);
    }
}
