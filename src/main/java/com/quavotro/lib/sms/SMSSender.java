package com.quavotro.lib.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a text through SmsManager, split into parts when it is too long for one SMS, and reports
 * the outcome to the listener: Activity.RESULT_OK (-1) when every part was sent, otherwise the
 * first failure code (SmsManager.RESULT_ERROR_*).
 */
public final class SMSSender {
    private static final String ACTION_SMS_SENT = "com.quavotro.lib.sms.action.SMS_SENT";
    private static final AtomicInteger requestCodes = new AtomicInteger();
    private static SMSSenderListener listener;

    public interface SMSSenderListener {
        void onResult(int resultCode);
    }

    public static void setListener(SMSSenderListener listener) {
        SMSSender.listener = listener;
    }

    /**
     * @param deliveryReport not used: no delivery report is requested
     * @param subscriptionId SIM subscription to send with; -1 for the system default
     * @throws IllegalStateException when that subscription is not active
     */
    public static void sendText(Context context, String phoneNumber, String text, boolean deliveryReport,
                                int subscriptionId) {
        Context appContext = context.getApplicationContext();
        if (subscriptionId >= 0) {
            SmsSubscription.requireActive(appContext, subscriptionId);
        }
        SmsManager smsManager = getSmsManager(appContext, subscriptionId);
        ArrayList<String> parts = smsManager.divideMessage(text);
        int request = requestCodes.incrementAndGet();

        PartsReceiver sentReceiver = new PartsReceiver(appContext, parts.size());
        ArrayList<PendingIntent> sentIntents = register(appContext, sentReceiver, ACTION_SMS_SENT, request, parts.size());
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
        } else {
            smsManager.sendTextMessage(phoneNumber, null, text, sentIntents.get(0), null);
        }
    }

    private static SmsManager getSmsManager(Context context, int subscriptionId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager smsManager = context.getSystemService(SmsManager.class);
            return subscriptionId >= 0 ? smsManager.createForSubscriptionId(subscriptionId) : smsManager;
        }
        if (subscriptionId >= 0) {
            return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
        }
        return SmsManager.getDefault();
    }

    /**
     * The action carries the request code, so each send has its own receiver. Every part gets the
     * same immutable broadcast, which comes back once per part with that part's result code.
     */
    private static ArrayList<PendingIntent> register(Context context, BroadcastReceiver receiver, String action,
                                                     int request, int count) {
        String requestAction = action + "." + request;
        UtilSystemAndroid.registerBroadcastReceiver(context, receiver, new IntentFilter(requestAction), false);
        Intent intent = new Intent(requestAction).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, request, intent, PendingIntent.FLAG_IMMUTABLE);
        ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            pendingIntents.add(pendingIntent);
        }
        return pendingIntents;
    }

    /**
     * Collects the results of all parts, then reports once and unregisters.
     */
    private static final class PartsReceiver extends BroadcastReceiver {
        private final Context context;
        private int remaining;
        private int resultCode = Activity.RESULT_OK;

        PartsReceiver(Context context, int parts) {
            this.context = context;
            this.remaining = parts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getResultCode() != Activity.RESULT_OK && resultCode == Activity.RESULT_OK) {
                resultCode = getResultCode();
            }
            if (--remaining > 0) {
                return;
            }
            this.context.unregisterReceiver(this);
            SMSSenderListener current = listener;
            if (current != null) {
                current.onResult(resultCode);
            }
        }
    }
}
