package com.quavotro.grandphone.phone.incall;

import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CallDetailsBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallScreeningServiceImplTest {

    /** Telecom hands the screening service each incoming call before it rings. */
    private static CallResponse screen(String number) {
        CallScreeningServiceImpl service = Robolectric.setupService(CallScreeningServiceImpl.class);
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).setState(Call.STATE_NEW).build());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void blockedCallerIsRejectedAndLeftOutOfLogAndNotifications() {
        Application app = phoneApp();
        new LocalPreferences(app).setPhoneBlocked("700800900");

        CallResponse blocked = screen("700800900");
        assertTrue(blocked.getDisallowCall());
        assertTrue(blocked.getRejectCall());
        assertTrue(blocked.getSkipCallLog());
        assertTrue(blocked.getSkipNotification());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        CallResponse allowed = screen("600100200");
        assertFalse(allowed.getDisallowCall());
        assertFalse(allowed.getRejectCall());
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals(InCallServiceImpl.STATE_INCOMING_RINGING, dialer.getIntExtra("com.quavotro.intent.extra.state", 0));
        assertEquals("600100200", dialer.getStringExtra("com.quavotro.intent.extra.phone_number"));
    }
}
