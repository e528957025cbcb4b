package com.quavotro.lib.telephony;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.CallLog;

/**
 * Keeps calls out of the call log: deleteNumber removes the calls of a number (all calls for null)
 * and, while registered, removes them again whenever the call log changes.
 */
public class CallLogContentObserver extends ContentObserver {
    private final Context context;
    private String phoneNumber;

    public CallLogContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void deleteNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        if (phoneNumber == null) {
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        } else {
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
                    new String[]{phoneNumber});
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        deleteNumber(phoneNumber);
    }

    public void register() {
        context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }
}
