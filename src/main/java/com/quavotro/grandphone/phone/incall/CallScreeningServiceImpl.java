/*
 * Screens each incoming call before it rings. The number is read from the call handle and checked
 * against the blocked list in LocalPreferences. A blocked call is refused, with no call-log entry
 * and no notification. An allowed call with a number turns on a wake lock, broadcasts the ringing
 * state and opens DialerActivity.
 */
package com.quavotro.grandphone.phone.incall;

import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.text.TextUtils;

import com.quavotro.grandphone.phone.LocalPhoneCallsReceiver;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.telephony.PhoneCallsReceiver;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

public class CallScreeningServiceImpl extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details callDetails) {
        String phoneNumber = InCallUtil.getPhoneNumberFromUri(callDetails.getHandle());
        boolean blocked = new LocalPreferences(this).isPhoneBlocked(phoneNumber);

        CallResponse.Builder builder = new CallResponse.Builder();
        // All four response flags follow the same blocked value, so an allowed call passes with
        // every flag false.
        builder.setDisallowCall(blocked);
        builder.setSkipCallLog(blocked);
        builder.setSkipNotification(blocked);
        builder.setRejectCall(blocked);
        respondToCall(callDetails, builder.build());

        // An empty number, which comes from a null handle or a non-tel URI, skips the wake lock,
        // the broadcast and the dialer window.
        if (!blocked && !TextUtils.isEmpty(phoneNumber)) {
            UtilSystemAndroid.wakeLockOn(getApplicationContext(), false);
            PhoneCallsReceiver.sendBroadcastStateChanged(this,
                    InCallServiceImpl.STATE_INCOMING_RINGING, phoneNumber, getPackageName());
            LocalPhoneCallsReceiver.startDialerActivity(this,
                    InCallServiceImpl.STATE_INCOMING_RINGING, phoneNumber);
        }
    }

}
