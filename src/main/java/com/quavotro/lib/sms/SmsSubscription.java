package com.quavotro.lib.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIM subscription that outgoing SMS and MMS use: the one the user picked, else the system's
 * default SMS subscription, else the only active one.
 */
public final class SmsSubscription {
    private static final String PREFS = "outgoing_sms_subscription";
    private static final String KEY_SUBSCRIPTION = "subscription";

    /**
     * Active subscriptions, in the system's order. Needs READ_PHONE_STATE (SecurityException).
     */
    public static List<SubscriptionInfo> active(Context context) {
        List<SubscriptionInfo> list = manager(context).getActiveSubscriptionInfoList();
        return list == null ? new ArrayList<SubscriptionInfo>() : list;
    }

    /**
     * Returns the subscription id to send with, or -1 when the user has to choose.
     */
    public static int resolve(Context context) {
        List<Integer> ids = new ArrayList<>();
        for (SubscriptionInfo info : active(context)) {
            ids.add(info.getSubscriptionId());
        }
        int stored = preferences(context).getInt(KEY_SUBSCRIPTION, -1);
        if (ids.contains(stored)) {
            return stored;
        }
        int system = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? SubscriptionManager.getDefaultSmsSubscriptionId() : -1;
        if (ids.contains(system)) {
            return system;
        }
        return ids.size() == 1 ? ids.get(0) : -1;
    }

    /**
     * Throws IllegalStateException when the subscription is not active (no SIM in that slot, SIM
     * disabled).
     */
    public static void requireActive(Context context, int subscriptionId) {
        if (manager(context).getActiveSubscriptionInfo(subscriptionId) == null) {
            throw new IllegalStateException("SIM subscription not active: " + subscriptionId);
        }
    }

    public static void save(Context context, int subscriptionId) {
        preferences(context).edit().putInt(KEY_SUBSCRIPTION, subscriptionId).apply();
    }

    private static SubscriptionManager manager(Context context) {
        return (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
