package com.quavotro.grandphone.phone;

import static com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost.phoneApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost;
import com.quavotro.stubs.telecom.TelecomHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPhoneCallsReceiverTest {
    private TelecomHost telecom;

    @After
    public void unbind() {
        PhoneHost.closeScreens();
        telecom.unbind();
        DbCore.mode = DbCore.Mode.DatabaseSystem;
    }

    /** One answered, one missed and one outgoing call, each to its end. */
    private void threeCalls() {
        Call answered = telecom.incoming("600100200");
        telecom.setState(answered, Call.STATE_ACTIVE);
        telecom.disconnect(answered, DisconnectCause.REMOTE);
        telecom.disconnect(telecom.incoming("600100300"), DisconnectCause.MISSED);
        Call outgoing = telecom.outgoing("600100400");
        telecom.setState(outgoing, Call.STATE_ACTIVE);
        telecom.disconnect(outgoing, DisconnectCause.LOCAL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local call log as "type number", in that order. */
    private static List<String> local(Application app) {
        List<String> calls = new ArrayList<>();
        for (DbPhoneCall call : DbPhoneCalls.getListByLimit(app, 0, true)) {
            calls.add(call.type + " " + call.number);
        }
        Collections.sort(calls);
        return calls;
    }

    @Test
    public void defaultDialerKeepsItsOwnCallLogInLocalMode() {
        Application app = phoneApp();
        DbCore.mode = DbCore.Mode.DatabaseLocal;
        telecom = TelecomHost.bind(InCallServiceImpl.class);

        threeCalls();
        assertEquals(List.of(DbCore.TYPE_MISSED_UNSEEN + " 600100300", DbCore.TYPE_INCOMING + " 600100200",
                DbCore.TYPE_OUTGOING + " 600100400"), local(app));

        // Another app became the phone app: nothing more is written.
        shadowOf(app.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        threeCalls();
        assertEquals(3, local(app).size());
    }
}
