package com.quavotro.grandsms;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receiver that GrandSMS hands to the SMS companion's service in the bind intent; the service sends
 * its results (e.g. the unread count) back through it.
 */
public class SmsServiceReceiver extends ResultReceiver {
    public SmsServiceReceiver(Handler handler) {
        super(handler);
    }
}
