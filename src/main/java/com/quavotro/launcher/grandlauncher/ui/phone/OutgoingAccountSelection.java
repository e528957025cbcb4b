/*
 * Chooses which phone account outgoing calls use, keeps that choice in private shared preferences,
 * and asks the user with a list dialog when a choice is needed. accounts() lists call-capable
 * accounts that accept tel: URIs, narrowed by InCallServiceImpl.selectablePhoneAccounts() when
 * that is non-null. resolve() matches the stored key against that list and hands it, the system
 * default and the manual flag to PreferredSimPolicy.select. ensure() either returns true so the
 * caller can go on at once, or shows the list and later runs the selected or canceled callback.
 * The prompted and showing flags tie ensure(), reset(), dismiss() and the dialog callback
 * together.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.lib.telephony.PreferredSimPolicy;

import java.util.ArrayList;
import java.util.List;

public final class OutgoingAccountSelection {
    private static final String PREFS = "outgoing_phone_account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_MANUAL = "manual_account";
    private static final int REQUEST_CHOOSE_ACCOUNT = 1061;
    private final BaseActivity activity;
    private final String title;
    private final String cancel;
    /**
     * Set when a dialog is opened and left set after it closes, so automatic ensure() calls do not
     * open it again until reset() clears it.
     */
    private boolean prompted;
    /**
     * True from the moment the list is shown until a result arrives, dismiss() runs or reading
     * accounts throws.
     */
    private boolean showing;

    public OutgoingAccountSelection(BaseActivity activity, String title, String cancel) {
        this.activity = activity;
        this.title = title;
        this.cancel = cancel;
    }

    /**
     * The result keeps the system order. Example: if telecom reports two tel-capable accounts and
     * selectablePhoneAccounts() returns only one of them, one handle comes back; a null filter
     * leaves both.
     */
    public static List<PhoneAccountHandle> accounts(Context context) {
        List<PhoneAccountHandle> out = new ArrayList<>();
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        for (PhoneAccountHandle handle : telecom.getCallCapablePhoneAccounts()) {
            PhoneAccount account = telecom.getPhoneAccount(handle);
            if(account != null && account.supportsUriScheme(PhoneAccount.SCHEME_TEL)) out.add(handle);
        }
        List<PhoneAccountHandle> manufacturerApproved = InCallServiceImpl.selectablePhoneAccounts();
        if(manufacturerApproved != null) out.retainAll(manufacturerApproved);
        return out;
    }

    /**
     * Unlike resolve(), only SIM-subscription accounts count here, and the
     * selectablePhoneAccounts() filter is not applied, so the stored key is matched against a
     * different list.
     */
    public static PhoneAccountHandle resolveForDisplay(Context context) {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> accounts = new ArrayList<>();
        PhoneAccountHandle stored = null;
        String key = preferences(context).getString(KEY_ACCOUNT, "");
        for(PhoneAccountHandle account : telecom.getCallCapablePhoneAccounts()) {
            PhoneAccount description = telecom.getPhoneAccount(account);
            if(description != null && description.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
               && description.supportsUriScheme(PhoneAccount.SCHEME_TEL)) {
                accounts.add(account);
                if(key(account).equals(key)) stored = account;
            }
        }
        return PreferredSimPolicy.select(accounts, telecom.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL),
                stored, preferences(context).getBoolean(KEY_MANUAL, false));
    }

    /**
     * Ignored during a call or while a dialog is open. reset() clears prompted so a user-started
     * choice always shows the list, and manual=true is what gets stored with the picked account.
     */
    public void choose(Result result) {
        if(!InCallServiceImpl.isIdle() || showing) return;
        reset();
        ensure(OutgoingAccountSelection::runIdleActionOne, OutgoingAccountSelection::runIdleActionTwo, true, result);
    }

    /**
     * showing is cleared before finishing so a result that still arrives is ignored by the dialog
     * callback.
     */
    public void dismiss() {
        if(!showing) return;
        showing = false;
        try { activity.finishActivity(REQUEST_CHOOSE_ACCOUNT); } catch(Throwable ignored) {}
    }

    /**
     * While a dialog is open prompted stays set, which keeps a second dialog from stacking on the
     * first.
     */
    public void reset() { if(!showing) prompted = false; }

    /**
     * True means the caller can proceed now. False means a dialog is pending, canceled already
     * ran, or nothing was done at all.
     */
    public boolean ensure(Runnable selected, Runnable canceled) {
        return ensure(selected, canceled, false, null);
    }

    private boolean ensure(Runnable selected, Runnable canceled, boolean manual, Result choiceResult) {
        // Returns false here without running either callback.
        if(activity.isFinishing() || InCallServiceImpl.hasCallPreventingAccountSelection()) return false;
        try {
            List<PhoneAccountHandle> accounts = accounts(activity);
            // No usable account while telecom is waiting for an account choice, so there is
            // nothing to offer and the wait is canceled.
            if(accounts.isEmpty() && InCallServiceImpl.isSelectingPhoneAccount()) {
                canceled.run();
                return false;
            }
            // In automatic mode nothing is asked when an account already resolves or when there is
            // no account to pick from.
            if(!manual && (resolve(activity) != null || accounts.isEmpty())) return true;
            if(prompted) return false;
            prompted = true;
            showing = true;
            // This is -1 when resolve() gives null or an account outside the list.
            int preselected = accounts.indexOf(resolve(activity));
            // items gets an extra cancel entry at index accounts.size(); options holds only the
            // labels that are passed back through choiceResult.
            ArrayList<String> items = new ArrayList<>(), options = new ArrayList<>();
            for(int i = 0; i < accounts.size(); i++) {
                String label = label(activity, accounts.get(i));
                items.add(label);
                options.add(label);
            }
            items.add(cancel);
            activity.showList(title, items, new Result() {
                @Override public boolean onResult(int resultCode, Object data) {
                    if(!showing) return true;
                    showing = false;
                    int choice = data instanceof Integer ? (Integer) data : -1;
                    // The cancel entry falls into the upper-bound check. With two accounts, cancel
                    // is index 2, and 2 >= 2 runs canceled.
                    if(resultCode != 1 || choice < 0 || choice >= accounts.size()) {
                        canceled.run();
                        return true;
                    }
                    // A call may have started while the list was open.
                    if(InCallServiceImpl.hasCallPreventingAccountSelection()) {
                        canceled.run();
                        return true;
                    }
                    try {
                        PhoneAccountHandle chosen = accounts.get(choice);
                        // The account list may have changed while the dialog was open
                        if(accounts(activity).contains(chosen)) {
                            // The manual flag goes with the key, so a choice made through choose()
                            // is stored as manual and one made by automatic ensure() is not.
                            preferences(activity).edit()
                                    .putString(KEY_ACCOUNT, key(chosen))
                                    .putBoolean(KEY_MANUAL, manual)
                                    .apply();
                            if(choiceResult != null) choiceResult.onResult(1, options.get(choice));
                            selected.run();
                        } else {
                            // The picked account vanished. showing is already false, so reset()
                            // clears prompted and ensure() runs again. It returns true only in
                            // automatic mode with a resolvable account; otherwise a new list is
                            // shown or canceled has run.
                            reset();
                            if(ensure(selected, canceled, manual, choiceResult)) selected.run();
                        }
                    } catch(SecurityException error) {
                        Log.e("OutgoingAccountSelection", "Account permission changed", error);
                        canceled.run();
                    }
                    return true;
                }
            }, REQUEST_CHOOSE_ACCOUNT, preselected);
            return false;
        } catch(SecurityException error) {
            // showing may already be true if label() or showList threw, and leaving it set would
            // block reset() and later dialogs.
            showing = false;
            Log.e("OutgoingAccountSelection", "Cannot read outgoing accounts", error);
            canceled.run();
            return false;
        }
    }

    // Identifier of a phone account as stored in the preferences
    private static String key(PhoneAccountHandle handle) {
        // Component name, id and user hash are joined by newlines. Reads and writes both build the
        // key here, so any change in one of these parts leaves the stored choice unmatched and
        // stored null.
        return handle.getComponentName().flattenToString() + "\n" + handle.getId() + "\n" + handle.getUserHandle().hashCode();
    }

    /**
     * From Android R on, the subscription's display name (or, failing that, the carrier name) is
     * preferred, prefixed with the 1-based slot. Slot 0 named "A" gives "SIM 1 — A"; slot 1 with
     * no name gives "SIM 2". Otherwise it falls back to the account label, or "SIM".
     */
    public static String label(Context context, PhoneAccountHandle handle) {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccount account = telecom.getPhoneAccount(handle);
        CharSequence label = account != null ? account.getLabel() : null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager subscriptions = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if(telephony != null && subscriptions != null) {
                SubscriptionInfo subscription = subscriptions.getActiveSubscriptionInfo(telephony.getSubscriptionId(handle));
                if(subscription != null) {
                    label = subscription.getDisplayName();
                    if(TextUtils.isEmpty(label)) label = subscription.getCarrierName();
                    int slot = subscription.getSimSlotIndex();
                    if(slot >= 0) {
                        String position = "SIM " + (slot + 1);
                        return TextUtils.isEmpty(label) ? position : position + " — " + label;
                    }
                }
            }
        } catch(SecurityException | UnsupportedOperationException | IllegalStateException ignored) {}
        return TextUtils.isEmpty(label) ? "SIM" : label.toString();
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The loop has no break, so if two handles gave the same key the last one would be taken as
     * stored.
     */
    public static PhoneAccountHandle resolve(Context context) {
        List<PhoneAccountHandle> accounts = accounts(context);
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle stored = null, system = telecom.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
        boolean manual = preferences(context).getBoolean(KEY_MANUAL, false);
        String key = preferences(context).getString(KEY_ACCOUNT, "");
        for(PhoneAccountHandle account : accounts) if(key(account).equals(key)) stored = account;
        return PreferredSimPolicy.select(accounts, system, stored, manual);
    }

    /**
     * No-op callbacks for choose(): a user-started choice only stores the preference and reports
     * its label through the Result.
     */
    private static void runIdleActionOne() {}

    private static void runIdleActionTwo() {}
}
