/*
 * Chooses which SIM subscription an outgoing SMS uses. When not forced, select returns the
 * resolved default at once through the Selected callback. Otherwise it builds labels for the
 * active subscriptions and shows them in the activity's list dialog. The dialog's result saves the
 * chosen subscription and reports it. The showing flag keeps a second dialog from opening while
 * one is up. Lookup errors and an empty subscription list go to the failed callback.
 */
package com.quavotro.launcher.grandlauncher.ui.sms;

import android.telephony.SubscriptionInfo;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.lib.sms.SmsSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolved outgoing-SMS subscription plus an optional manual picker.
 */
final class OutgoingSmsSelection {

    /**
     * Receives the chosen subscription id and its label; the label is empty when the default was
     * used without showing the list.
     */
    interface Selected {
        void onSelected(int subId, String name);
    }

    private final BaseActivity activity;
    /**
     * True while the list is open; it is cleared in the result callback or when an exception
     * occurs.
     */
    private boolean showing;

    public OutgoingSmsSelection(BaseActivity activity) {
        this.activity = activity;
    }

    /** "SIM 1 — carrier" label for a subscription (carrier name optional). */
    public static String label(SubscriptionInfo info) {
        CharSequence carrier = info.getDisplayName();
        if (TextUtils.isEmpty(carrier)) {
            carrier = info.getCarrierName();
        }
        // Slot indexes start at 0, so slot 1 with no carrier name gives "SIM 2".
        final String sim = "SIM " + (info.getSimSlotIndex() + 1);
        return TextUtils.isEmpty(carrier) ? sim : new StringBuilder(sim)
                .append(" \u2014 ").append(carrier).toString();
    }

    /**
     * Resolve the subscription to send with; when {@code force} is true or no default is resolved,
     * ask the user to pick from a list of labels (plus a trailing {@code cancel}) shown via
     * {@link BaseActivity#showList}.
     */
    public void select(final boolean force, final String title, final String cancel,
                       final Selected selected, final Runnable failed) {
        // When a list is already open or the activity is going away, neither callback is run.
        if (showing || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            final int defaultId = SmsSubscription.resolve(activity);
            if (!force && defaultId >= 0) {
                selected.onSelected(defaultId, "");
                return;
            }

            final List<SubscriptionInfo> active = SmsSubscription.active(activity);
            if (active.isEmpty()) {
                failed.run();
                return;
            }

            final ArrayList<String> labels = new ArrayList<>();
            // Records the list position of the default subscription, or -1 when the default is not
            // among the active ones, and is passed to showList.
            int current = -1;
            for (SubscriptionInfo info : active) {
                if (info.getSubscriptionId() == defaultId) {
                    current = labels.size();
                }
                labels.add(label(info));
            }
            // Cancel sits at index active.size(). With two SIMs the labels are [SIM 1, SIM 2,
            // cancel], and picking index 2 fails the bounds check below, so no callback runs.
            labels.add(cancel);

            showing = true;
            activity.showList(title, labels, new Result() {
                @Override
                public boolean onResult(int which, Object data) {
                    showing = false;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return true;
                    }
                    // The tapped position arrives as an Integer in data; anything else becomes -1
                    // and is ignored.
                    final int index = data instanceof Integer ? (Integer) data : -1;
                    if (which != 1 || index < 0 || index >= active.size()) {
                        return true;
                    }
                    try {
                        final int subId = active.get(index).getSubscriptionId();
                        // The choice is saved before the caller is told, so later calls that are
                        // not forced can resolve it as the default.
                        SmsSubscription.save(activity, subId);
                        selected.onSelected(subId, labels.get(index));
                    } catch (SecurityException | IllegalStateException | UnsupportedOperationException error) {
                        failed.run();
                    }
                    return true;
                }
            }, 1061, current);
        } catch (SecurityException | IllegalStateException | UnsupportedOperationException error) {
            showing = false;
            failed.run();
        }
    }
}
