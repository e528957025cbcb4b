package com.quavotro.lib.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.quavotro.intent.action.CALL_STATE_CHANGED, which sendBroadcastStateChanged sends,
 * and hands the call state and the phone number to onCallStateChanged.
 */
public abstract class PhoneCallsReceiver extends BroadcastReceiver {
    private static final String ACTION_CALL_STATE_CHANGED = "com.quavotro.intent.action.CALL_STATE_CHANGED";
    private static final String EXTRA_STATE = "com.quavotro.intent.extra.state";
    private static final String EXTRA_PHONE_NUMBER = "com.quavotro.intent.extra.phone_number";

    /**
     * Broadcasts a call state to the receivers of one package only.
     */
    public static void sendBroadcastStateChanged(Context context, int state, String phoneNumber, String packageName) {
        Intent intent = new Intent(ACTION_CALL_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }

    public void onCallStateChanged(Context context, int callState, String phoneNumber) {
        Log.d("PhoneCallsReceiver", "onCallStateChanged: state=" + callState + ", phoneNumber=" + phoneNumber);
    }

    /**
     * A missing state gives -123, as LocalSpeechService reads it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_CALL_STATE_CHANGED.equals(intent.getAction())) {
            onCallStateChanged(context, intent.getIntExtra(EXTRA_STATE, -123),
                    intent.getStringExtra(EXTRA_PHONE_NUMBER));
        }
    }
}
