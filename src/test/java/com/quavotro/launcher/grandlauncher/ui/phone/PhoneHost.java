package com.quavotro.launcher.grandlauncher.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.stubs.telecom.TelecomHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone as the tests' user set it up, and the user's taps on the phone screens.
 */
public final class PhoneHost {
    private static final List<ActivityController<?>> SHOWN = new ArrayList<>();

    private PhoneHost() {
    }

    /** Installed, made the phone app (dialer role) and granted the phone permissions. */
    public static Application phoneApp() {
        Application app = LauncherHost.install();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TelecomHost.holdDialerRole(app);
        return app;
    }

    /** A call as Telecom writes it to the call log. */
    public static void logCall(Application app, String number, long date, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** A contact with one phone number, as the contacts app saves it. */
    public static void addContact(Application app, String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Runs the main looper until done holds, while background loads finish. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static void tap(Activity activity, View view) {
        assertTrue(view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity, activity.findViewById(id));
    }

    /** The button labelled text in the activity's content. */
    public static View button(Activity activity, String text) {
        View found = find(activity.findViewById(android.R.id.content), text);
        assertTrue("no button " + text, found != null);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first screen the activity started since the last look (Robolectric keeps newest first). */
    public static Intent started(Activity activity) {
        Intent oldest = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            oldest = next;
        }
        return oldest;
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SHOWN.add(controller);
        return controller.get();
    }

    /** At the end of a test the screens still shown close, as Android closes them. */
    public static void closeScreens() {
        for (ActivityController<?> controller : SHOWN) {
            controller.pause().stop().destroy();
        }
        SHOWN.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen that from started for a result (a list, a question, the keypad) comes up; the
     * user taps the buttons labelled taps and its result goes back to from.
     */
    public static <T extends Activity> T answer(Activity from, Class<T> screen, String... taps) {
        Intent intent = started(from);
        T shown = start(screen, intent);
        for (String text : taps) {
            tap(shown, button(shown, text));
        }
        assertTrue(shown.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The Phone slot of the home screen opens the phone menu. */
    public static PhoneActivity openPhone() {
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        tap(launcher, R.id.btnPhone);
        return start(PhoneActivity.class, started(launcher));
    }
}
