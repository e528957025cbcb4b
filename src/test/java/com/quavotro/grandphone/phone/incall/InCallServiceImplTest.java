package com.quavotro.grandphone.phone.incall;

import static com.quavotro.launcher.grandlauncher.LauncherHost.button;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.insertContact;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.logCall;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Call;
import android.provider.CallLog;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.stubs.telecom.TelecomHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InCallServiceImplTest {
    private TelecomHost telecom;

    @After
    public void unbind() {
        PhoneHost.closeScreens();
        if (telecom != null) {
            telecom.unbind();
        }
    }

    /** The call states the app broadcast (CALL_STATE_CHANGED) since the last look. */
    private static List<Integer> states(Application app) {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.quavotro.intent.action.CALL_STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getIntExtra("com.quavotro.intent.extra.state", 0));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void incomingCallRingsIsAnsweredOnSpeakerWithTonesAndHungUp() throws Exception {
        Application app = phoneApp();
        insertContact(app, "Anna Nowak", "600100200");
        telecom = TelecomHost.bind(InCallServiceImpl.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        Call call = telecom.incoming("600100200");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(InCallServiceImpl.STATE_INCOMING_RINGING), states(app));
        idleUntil(() -> "ANNA NOWAK".equals(shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL)
                .extras.getCharSequence(Notification.EXTRA_TITLE)));
        Notification ringing = shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL);
        assertEquals("Answer", ringing.actions[0].title.toString());
        assertEquals("Reject", ringing.actions[1].title.toString());

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallServiceImpl.STATE_INCOMING_RINGING, shown.getIntExtra("com.quavotro.intent.extra.state", 0));
        DialerActivity dialer = start(DialerActivity.class, shown);
        tap(dialer, R.id.btnDialerAnswer);
        assertEquals(Call.STATE_ACTIVE, call.getState());
        assertEquals(List.of(InCallServiceImpl.STATE_INCOMING_STARTED), states(app));

        tap(dialer, R.id.btnDialerOptions);
        tap(dialer, R.id.btnDialerSpeaker);
        assertEquals(CallAudioState.ROUTE_SPEAKER, telecom.service.getCallAudioState().getRoute());
        tap(dialer, R.id.btnDialerTones);
        tap(button(dialer, "5"));
        tap(dialer, R.id.btnChars);
        tap(button(dialer, "#"));
        assertEquals("5#", telecom.tones.toString());
        tap(button(dialer, "OK"));

        tap(dialer, R.id.btnDialerReject);
        assertEquals(List.of(InCallServiceImpl.STATE_INCOMING_FINISHED), states(app));
        assertNull(shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL));
        assertTrue(InCallServiceImpl.isIdle());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(dialer.isFinishing());
    }

    @Test
    public void ringingCallIsAnsweredOrRejectedFromItsNotification() {
        Application app = phoneApp();
        telecom = TelecomHost.bind(InCallServiceImpl.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        Call first = telecom.incoming("600100200");
        shadowOf(Looper.getMainLooper()).idle();
        Notification ringing = shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL);
        ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class,
                shadowOf(ringing.actions[0].actionIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.STATE_ACTIVE, first.getState());
        telecom.disconnect(first, DisconnectCause.REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialer.get().isFinishing());
        dialer.pause().stop().destroy();

        Call second = telecom.incoming("600100300");
        shadowOf(Looper.getMainLooper()).idle();
        ringing = shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL);
        start(DialerActivity.class, shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertNull(shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL));
    }

    @Test
    public void missedCallIsNotifiedAndCountedOnTheHomeScreen() {
        Application app = phoneApp();
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        telecom = TelecomHost.bind(InCallServiceImpl.class);

        Call call = telecom.incoming("600100200");
        shadowOf(Looper.getMainLooper()).idle();
        // Nobody answers: Telecom logs the missed call and ends it.
        logCall(app, "600100200", System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE);
        telecom.disconnect(call, DisconnectCause.MISSED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(List.of(InCallServiceImpl.STATE_INCOMING_RINGING, InCallServiceImpl.STATE_INCOMING_MISSED), states(app));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_CALL));
        Notification missed = shadowOf(notifications).getNotification(InCallServiceImpl.NOTIFICATION_ID_MISSED_CALLS);
        assertEquals("Missed calls : 1", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(" 1 ", text(launcher, R.id.tvCounterPhone));
    }

    @Test
    public void blockedCallerIsDroppedWithoutRinging() {
        Application app = phoneApp();
        new LocalPreferences(app).setPhoneBlocked("700800900");
        telecom = TelecomHost.bind(InCallServiceImpl.class);

        Call call = telecom.incoming("700800900");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Call.STATE_DISCONNECTED, call.getState());
        assertFalse(states(app).contains(InCallServiceImpl.STATE_INCOMING_RINGING));
        for (Intent shown; (shown = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(InCallServiceImpl.STATE_INCOMING_RINGING, shown.getIntExtra("com.quavotro.intent.extra.state", 0));
        }
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void blockedCallerDuringATalkLeavesTheTalkAlone() {
        Application app = phoneApp();
        new LocalPreferences(app).setPhoneBlocked("700800900");
        telecom = TelecomHost.bind(InCallServiceImpl.class);
        Call first = telecom.incoming("600100200");
        telecom.setState(first, Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        states(app);

        telecom.incoming("700800900");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), states(app));
        assertTrue(InCallServiceImpl.isStarted());

        Call third = telecom.incoming("600100400");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Call.STATE_DISCONNECTED, third.getState());
    }

    @Test
    public void secondCallDuringATalkIsRejectedAndLoggedAsMissedWhenSoSet() {
        Application app = phoneApp();
        telecom = TelecomHost.bind(InCallServiceImpl.class);
        Call first = telecom.incoming("600100200");
        telecom.setState(first, Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        states(app);

        Call second = telecom.incoming("600100300");
        // Telecom logs the declined call.
        logCall(app, "600100300", System.currentTimeMillis(), CallLog.Calls.REJECTED_TYPE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertEquals(List.of(), states(app));
        assertTrue(InCallServiceImpl.isStarted());
        assertEquals(1, DbPhoneCalls.getCount(app, DbCore.TYPE_MISSED_UNSEEN));

        new LocalPreferences(app).setEnabledRejectNextCalls(false);
        Call third = telecom.incoming("600100400");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.STATE_RINGING, third.getState());
        assertEquals(List.of(InCallServiceImpl.STATE_INCOMING_RINGING), states(app));
    }
}
