package com.quavotro.launcher.grandlauncher.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;

import org.robolectric.Robolectric;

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

    public static void tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the keys of the on-screen keyboards: digits, letters (as labelled) and spaces. */
    public static void typeKeys(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            String name = c == ' ' ? "btnSpace" : "btn" + Character.toUpperCase(c);
            tap(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        }
    }

    /** The first screen the last step started (Robolectric hands them out newest first). */
    public static Intent oldestStarted(Activity activity) {
        Intent oldest = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            oldest = next;
        }
        return oldest;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    public static void handBack(Activity to, Intent started, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the contacts loaded on their own thread are in. */
    public static void idleUntilLoaded() throws InterruptedException {
        for (int i = 0; i < 1000 && ContactsActivity.isLoadingContacts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * The home screen of a new process, with what the user granted when Android asked: the home,
     * SMS roles, the phone and SMS permissions; the first run's privacy policy accepted.
     */
    public static LauncherActivity startLauncher() {
        newProcess();
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, started);
        tap(policy, R.id.btnPrivacyPolicy);
        tap(policy, R.id.btnAccept);
        handBack(launcher, started, policy);
        oldestStarted(launcher);
        return launcher;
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
        LauncherActivity launcher = startLauncher();
        tap(launcher, R.id.btnPhone);
        return start(PhoneActivity.class, oldestStarted(launcher));
    }

    /** Home screen, Phone, then Contacts, with the contacts loaded. */
    public static ContactsListActivity openContacts() throws InterruptedException {
        PhoneActivity phone = startPhone();
        tap(phone, R.id.btnContacts);
        ContactsListActivity contacts = start(ContactsListActivity.class, oldestStarted(phone));
        idleUntilLoaded();
        return contacts;
    }

    /** The contact's options (ListActivity): taps the row with the label. */
    public static void option(ContactsListActivity contacts, String label) {
        Intent started = oldestStarted(contacts);
        ListActivity list = start(ListActivity.class, started);
        int row = 1;
        while (!text(list, row).equals(label)) {
            row++;
        }
        tap(list, row);
        handBack(contacts, started, list);
    }

    /** The name and number on the contact button, and the counter. */
    public static String shown(ContactsListActivity contacts) {
        String button = text(contacts, R.id.btnContact);
        return button.substring(button.lastIndexOf("\n", button.lastIndexOf("\n") - 1) + 1)
                + " " + text(contacts, R.id.tvListCounter);
    }
}
