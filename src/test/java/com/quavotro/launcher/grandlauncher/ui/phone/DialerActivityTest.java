package com.quavotro.launcher.grandlauncher.ui.phone;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.button;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.started;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.insertContact;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.openPhone;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.stubs.telecom.TelecomHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    @After
    public void close() {
        PhoneHost.closeScreens();
    }

    @Test
    public void enteredNumberIsPlacedOnTheChosenSim() {
        Application app = phoneApp();
        TelecomHost.registerSim(app, 0, "Orange");
        PhoneAccountHandle play = TelecomHost.registerSim(app, 1, "Play");
        PhoneActivity phone = openPhone();
        answer(phone, ListActivity.class, "Cancel");

        tap(phone, R.id.btnEnterNumber);
        EnterNumberActivity keypad = start(EnterNumberActivity.class, started(phone));
        for (char digit : "600100200".toCharArray()) {
            tap(button(keypad, String.valueOf(digit)));
        }
        tap(button(keypad, "Call"));
        assertTrue(keypad.isFinishing());
        DialerActivity dialer = start(DialerActivity.class, started(keypad));
        answer(dialer, ListActivity.class, "SIM 2 — Play");

        OutgoingCallRecord call = shadowOf(app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals(Uri.parse("tel:600100200"), call.address);
        assertEquals(play, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void contactIsCalledFromTheContactsList() throws Exception {
        Application app = phoneApp();
        insertContact(app, "Anna Nowak", "600100200");
        PhoneAccountHandle orange = TelecomHost.registerSim(app, 0, "Orange");
        PhoneActivity phone = openPhone();

        tap(phone, R.id.btnContacts);
        ContactsListActivity contacts = start(ContactsListActivity.class, started(phone));
        idleUntil(() -> text(contacts, R.id.btnContact).contains("Anna Nowak"));
        tap(contacts, R.id.btnContact);
        start(DialerActivity.class, started(contacts));

        OutgoingCallRecord call = shadowOf(app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals(Uri.parse("tel:600100200"), call.address);
        assertEquals(orange, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void emergencyNumberSkipsTheSimChoice() {
        Application app = phoneApp();
        TelecomHost.registerSim(app, 0, "Orange");
        TelecomHost.registerSim(app, 1, "Play");
        DialerActivity dialer = start(DialerActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:112")).setClass(app, DialerActivity.class));

        assertNull(started(dialer));
        OutgoingCallRecord call = shadowOf(app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals(Uri.parse("tel:112"), call.address);
        assertFalse(call.extras.containsKey(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void telNumberFromAnotherAppIsDialledAndAnythingElseClosesTheDialer() {
        Application app = phoneApp();
        PhoneAccountHandle orange = TelecomHost.registerSim(app, 0, "Orange");
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B48600100200"));
        assertEquals(DialerActivity.class.getName(),
                app.getPackageManager().resolveActivity(dial, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        start(DialerActivity.class, dial.setClass(app, DialerActivity.class));

        OutgoingCallRecord call = shadowOf(app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals("+48600100200", call.address.getSchemeSpecificPart());
        assertEquals(orange, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        DialerActivity sip = start(DialerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sip:anna@example.com")).setClass(app, DialerActivity.class));
        assertTrue(sip.isFinishing());
        assertEquals(1, shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls().size());
    }

    @Test
    public void emptyNumberOffersNoCall() {
        phoneApp();
        PhoneActivity phone = openPhone();
        tap(phone, R.id.btnEnterNumber);
        EnterNumberActivity keypad = start(EnterNumberActivity.class, started(phone));
        tap(keypad, R.id.btnCall);
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertFalse(keypad.isFinishing());
        assertNull(started(keypad));

        tap(button(keypad, "5"));
        tap(keypad, R.id.btnRemove);
        assertFalse(keypad.findViewById(R.id.btnCall).isShown());
    }
}
