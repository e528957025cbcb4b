/*
 * Result codes and bundle keys that PhoneService uses when sending to the ResultReceiver it got at
 * bind time. The Handler decides which thread receives the results.
 */
package com.quavotro.grandphone;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Klucze i kody wyników przesyłanych przez {@link PhoneService}
 */
public class PhoneServiceReceiver extends ResultReceiver {
    /**
     * RESULT_FAILED is sent only when the missed-call count query fails. Counts of 0 or more, and
     * every signal update, use RESULT_OK.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_OK = 1;
    public static final String KEY_COUNT_PHONE_CALLS = "count_phone_calls";
    public static final String KEY_SIGNAL_STRENGTH = "signal_strength";
    public static final String KEY_PROVIDER_NAME = "provider_name";


    public PhoneServiceReceiver(Handler handler) {
        super(handler);
    }
}
