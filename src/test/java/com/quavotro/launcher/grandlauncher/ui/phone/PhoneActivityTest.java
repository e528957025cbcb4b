package com.quavotro.launcher.grandlauncher.ui.phone;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.started;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.logCall;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.openPhone;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BlockedListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.stubs.telecom.TelecomHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

    @After
    public void close() {
        PhoneHost.closeScreens();
    }

    @Test
    public void menuOpensCallsKeypadAndBlockedBehindPassword() {
        Application app = phoneApp();
        LocalPreferences pref = new LocalPreferences(app);
        pref.setPasswordForOptions("1234");
        pref.setPhoneBlocked("700800900");
        PhoneActivity phone = openPhone();

        tap(phone, R.id.btnCalls);
        assertEquals("No calls", ShadowToast.getTextOfLatestToast());
        logCall(app, "600100200", 1000L, CallLog.Calls.MISSED_TYPE);
        tap(phone, R.id.btnCalls);
        Intent calls = started(phone);
        assertEquals(CallsListActivity.class.getName(), calls.getComponent().getClassName());
        assertEquals(Long.class, calls.getExtras().get("com.quavotro.intent.extra.count").getClass());

        tap(phone, R.id.btnEnterNumber);
        Intent keypad = started(phone);
        assertEquals(EnterNumberActivity.class.getName(), keypad.getComponent().getClassName());
        assertEquals(BaseActivity.TypeResult.Calls.getValue(), keypad.getIntExtra("com.quavotro.intent.extra.type_result", -1));

        tap(phone, R.id.btnBlocked);
        answer(phone, EnterNumberActivity.class, "1", "2", "3", "4", "OK");
        assertEquals(BlockedListActivity.class.getName(), started(phone).getComponent().getClassName());
    }

    @Test
    public void simChoiceIsAskedWhenNoneResolvesAndTheHandChosenOneBeatsTheSystemDefault() {
        Application app = phoneApp();
        PhoneAccountHandle orange = TelecomHost.registerSim(app, 0, "Orange");
        PhoneAccountHandle play = TelecomHost.registerSim(app, 1, "Play");
        PhoneActivity phone = openPhone();
        answer(phone, ListActivity.class, "Cancel");
        assertNull(OutgoingAccountSelection.resolve(app));

        // The user sets Orange for calls in Android's settings.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, orange);
        assertEquals(orange, OutgoingAccountSelection.resolve(app));
        tap(phone, R.id.btnPhoneSim);
        answer(phone, ListActivity.class, "SIM 2 — Play");
        assertEquals("SIM 2 — Play", ShadowToast.getTextOfLatestToast());
        assertEquals(play, OutgoingAccountSelection.resolve(app));
        assertEquals("SIM card\nSIM 2 — Play", text(phone, R.id.btnPhoneSim));
    }

    @Test
    public void longPressOnCallsDeletesAllBehindThePassword() throws InterruptedException {
        Application app = phoneApp();
        new LocalPreferences(app).setPasswordForOptions("1234");
        logCall(app, "600100200", 1000L, CallLog.Calls.INCOMING_TYPE);
        logCall(app, "600100300", 2000L, CallLog.Calls.OUTGOING_TYPE);
        PhoneActivity phone = openPhone();

        phone.findViewById(R.id.btnCalls).performLongClick();
        answer(phone, EnterNumberActivity.class, "1", "2", "3", "4", "OK");
        answer(phone, ListActivity.class, "Delete all");
        answer(phone, InfoActivity.class, "Yes");
        idleUntil(() -> !phone.isWaitingForCallDeletion());
        assertEquals(0, DbPhoneCalls.getCount(app));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }
}
