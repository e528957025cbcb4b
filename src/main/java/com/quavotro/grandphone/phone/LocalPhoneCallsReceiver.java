/*
 * Reacts to call-state changes delivered through the PhoneCallsReceiver base class. After the base
 * class has handled the event, it stops unless this app is the default dialer. It then records
 * started incoming, missed and started outgoing calls in the local call table, but only when
 * DbCore runs in local-database mode. The static startDialerActivity brings DialerActivity to the
 * front with the state and number as extras, and CallScreeningServiceImpl calls it directly.
 * canShowMainActivity decides, state by state, whether the dialer window may appear.
 */
package com.quavotro.grandphone.phone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.lib.telephony.PhoneCallsReceiver;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

/**
 * Écouteur pour les appels téléphoniques
 */
public class LocalPhoneCallsReceiver extends PhoneCallsReceiver {

    private static final String TAG = "LocalPhoneCallsReceiver";

    private static final long DELAY_MILLIS = 500L;

    /**
     * Returns false whenever the app is not the default dialer. Missed and finished states always
     * return true. Ringing and started states follow the incoming or outgoing window preference,
     * and any other state returns false.
     */
    private boolean canShowMainActivity(Context context, int callState) {
        if (!UtilSystemAndroid.isDefaultDialerApp(context, context.getPackageName())) {
            return false;
        }
        switch (callState) {
            case InCallServiceImpl.STATE_INCOMING_MISSED:
            case InCallServiceImpl.STATE_OUTGOING_FINISHED:
            case InCallServiceImpl.STATE_INCOMING_FINISHED:
                return true;
            default:
                // Preferences are built only for states that depend on them, so missed or finished
                // calls never read LocalPreferences.
                LocalPreferences preferences = new LocalPreferences(context);
                switch (callState) {
                    case InCallServiceImpl.STATE_INCOMING_RINGING:
                    case InCallServiceImpl.STATE_INCOMING_STARTED:
                        return preferences.isEnabledWindowIncomingCall();
                    case InCallServiceImpl.STATE_OUTGOING_RINGING:
                    case InCallServiceImpl.STATE_OUTGOING_STARTED:
                        return preferences.isEnabledWindowOutgoingCall();
                }
                break;
        }
        return false;
    }

    /**
     * Builds the intent on the application context so a service can call this.
     * FLAG_ACTIVITY_NEW_TASK is required when the caller is not an Activity.
     * FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an existing top DialerActivity instead of
     * stacking a new one.
     */
    public static void startDialerActivity(Context context, int stateCall, final String phoneNumber) {
        Intent intent = new Intent(context.getApplicationContext(), DialerActivity.class);
        intent.setAction("com.quavotro.intent.action.CALL_STATE_CHANGED");
        intent.putExtra("com.quavotro.intent.extra.state", stateCall);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        );
        context.startActivity(intent);
    }

    @Override
    public void onCallStateChanged(Context context, int callState, final String phoneNumber) {
        // The base class runs before the default-dialer check, so its handling happens even when
        // this app is not the default dialer.
        super.onCallStateChanged(context, callState, phoneNumber);

        if (!UtilSystemAndroid.isDefaultDialerApp(context, context.getPackageName())) {
            Log.w(getClass().getSimpleName(), "onCallStateChanged CANCEL: is not default dialer app");
            return;
        }

        // Enregistrement de l'appel dans la base locale selon l'état reçu
        switch (callState) {
            case InCallServiceImpl.STATE_INCOMING_STARTED:
                // Rows are written only in local-database mode; in any other mode this receiver
                // records nothing.
                if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
                    // Each row is stamped with the time the state arrived. Ringing and finished
                    // states add no row, so a call that rings and is then answered leaves exactly
                    // one TYPE_INCOMING row.
                    DbPhoneCalls.add(context,
                            DbCore.TYPE_INCOMING, phoneNumber, System.currentTimeMillis(), true);
                }
                break;
            case InCallServiceImpl.STATE_INCOMING_MISSED:
                if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
                    // A missed call is stored as TYPE_MISSED_UNSEEN with the last argument false,
                    // whereas started incoming and outgoing calls pass true.
                    DbPhoneCalls.add(context,
                            DbCore.TYPE_MISSED_UNSEEN, phoneNumber, System.currentTimeMillis(), false);
                }
                break;
            case InCallServiceImpl.STATE_OUTGOING_STARTED:
                if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
                    DbPhoneCalls.add(context,
                            DbCore.TYPE_OUTGOING, phoneNumber, System.currentTimeMillis(), true);
                }
                break;
        }
    }

}
