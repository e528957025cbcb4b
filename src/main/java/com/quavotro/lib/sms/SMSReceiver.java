package com.quavotro.lib.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receives SMS_DELIVER, joins the parts of the message and hands the sender's number and the text
 * to onSmsReceived.
 */
public abstract class SMSReceiver extends BroadcastReceiver {
    private Context context;

    public Context getContext() {
        return context;
    }

    public void onSmsReceived(String phoneNumber, String message) {
        Log.d("SMSReceiver", "onSmsReceived: " + phoneNumber);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent == null || !Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (SmsMessage part : parts) {
            if (part != null && part.getDisplayMessageBody() != null) {
                message.append(part.getDisplayMessageBody());
            }
        }
        onSmsReceived(parts[0].getDisplayOriginatingAddress(), message.toString());
    }
}
