/*
 * Tracks the signal strength and operator name of the phone account chosen for outgoing calls and
 * reports a percentage to the PhoneListener target. start() subscribes to preference changes,
 * default-dialer and phone-account broadcasts and subscription changes, and begins a 5-second
 * poll; each of these leads to refresh(). refresh() picks a TelephonyManager for the preferred
 * account and attaches a PhoneStateListener, while update() turns the last SignalStrength and SIM
 * state into the reported value. stop() undoes all of this. Callbacks compare themselves with the
 * current field (listener, receiver, subscriptionListener), so a replaced or stopped callback does
 * nothing.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quavotro.lib.telephony.NetMonSignalStrength;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.telephony.PhoneListener;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Obserwuje siłę sygnału i operatora karty wybranej do połączeń wychodzących.
 */
public final class PreferredPhoneSignal {
    private static final String TAG = "PreferredPhoneSignal";

    private final Context context;
    private final PhoneListener target;
    /**
     * Converts the last SignalStrength into a level that update() passes to
     * NetMonSignalStrength.getPercentage.
     */
    private final NetMonSignalStrength levels = new NetMonSignalStrength();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-arms itself every 5 seconds only while started. stop() clears started and also removes
     * the pending post, so the loop ends either way.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            refresh();
            handler.postDelayed(this, 5_000);
        }
    };

    private boolean started;
    private String operatorName = "";
    /**
     * Telephony manager bound to the selected account, or null when no card is selected. A
     * non-null value, together with an unchanged account and voice id, lets refresh() reuse the
     * current registration.
     */
    private TelephonyManager manager;
    private PhoneStateListener listener;
    private PhoneAccountHandle selectedAccount;
    /**
     * stopListening() does not reset this, but reuse also requires a non-null manager, so a stale
     * value cannot cause reuse on its own.
     */
    private int selectedVoiceId = -1;
    /**
     * Latest reading from the listener. Null means no reading yet or a SIM that is not ready,
     * which update() reports as level -1.
     */
    private SignalStrength lastSignal;
    private BroadcastReceiver receiver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Kept so the subscription listener is removed from the same manager instance it was added to.
     */
    private SubscriptionManager subscriptionsObserved;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener;

    public PreferredPhoneSignal(Context context, PhoneListener target) {
        // The application context is kept so this object does not hold a shorter-lived caller
        // context, and so the receiver is registered and unregistered on one context.
        this.context = context.getApplicationContext();
        this.target = target;
    }

    /** Wymaga uprawnienia READ_PHONE_STATE i roli domyślnej aplikacji telefonu. */
    private boolean canRead() {
        // Both the permission and the default-dialer role must hold. Otherwise refresh() and
        // update() fall back to unavailable().
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            && UtilSystemAndroid.isDefaultDialerApp(context, context.getPackageName());
    }

    /** Odłącza nasłuch sygnału i zeruje stan wybranej karty. */
    private void stopListening() {
        // Pole jest zerowane przed wyrejestrowaniem, więc spóźnione wywołania starego odbiornika są ignorowane.
        PhoneStateListener existing = listener;
        listener = null;
        if (manager != null && existing != null) {
            try {
                // LISTEN_NONE detaches the listener. A failure is only logged, because the state
                // below must be cleared anyway.
                manager.listen(existing, PhoneStateListener.LISTEN_NONE);
            } catch (RuntimeException e) {
                Log.w(TAG, "Nie można wyrejestrować odbiornika sygnału wybranej SIM", e);
            }
        }
        manager = null;
        selectedAccount = null;
        lastSignal = null;
        operatorName = "";
    }

    /** Zrzuca stan nasłuchu i zgłasza początkowy procent sygnału. */
    private void unavailable() {
        stopListening();
        // Reports the initial percentage from PhoneInfo rather than -1, so the display falls back
        // to a start value.
        target.onPhoneSignalStrengthChanged(PhoneInfo.getInitialSignalPercentage(context));
    }

    /** Odświeża operatora i procent sygnału bez ponownego wybierania karty. */
    private void update() {
        try {
            if (!canRead()) {
                unavailable();
                return;
            }
            int simState = manager.getSimState();
            // A stale reading from a card that is no longer ready is dropped, so the level becomes
            // -1.
            if (simState != TelephonyManager.SIM_STATE_READY) lastSignal = null;
            String operator = simState == TelephonyManager.SIM_STATE_READY ? manager.getNetworkOperatorName() : "";
            operator = operator == null ? "" : operator.trim();
            // Falls back to the SIM operator name when the network name is empty or the literal
            // "null". For example, " null " is trimmed to "null", so getSimOperatorName() is used
            // instead.
            if (simState == TelephonyManager.SIM_STATE_READY
                && (TextUtils.isEmpty(operator) || "null".equalsIgnoreCase(operator))) {
                operator = manager.getSimOperatorName();
            }
            operator = operator == null ? "" : operator.trim();
            // A SIM-side "null" is also shown as an empty name.
            operatorName = "null".equalsIgnoreCase(operator) ? "" : operator;
            int level = lastSignal == null ? -1 : levels.getLevel(lastSignal);
            target.onPhoneSignalStrengthChanged(NetMonSignalStrength.getPercentage(level, simState));
        } catch (RuntimeException e) {
            Log.w(TAG, "Nie można odświeżyć operatora i sygnału wybranej SIM", e);
            operatorName = "";
            lastSignal = null;
            target.onPhoneSignalStrengthChanged(-1);
        }
    }

    /** Nazwa operatora preferowanej karty lub pusty napis. */
    public String getOperatorName() {
        return operatorName == null ? "" : operatorName;
    }

    /**
     * Chooses the card to watch. It reuses the current listener when nothing changed, and
     * otherwise rebuilds the manager and the listener from scratch. It reports the unavailable
     * state whenever no card can be resolved.
     */
    public void refresh() {
        try {
            if (!canRead()) {
                unavailable();
                return;
            }
            TelephonyManager telephony =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager subscriptions = (SubscriptionManager)context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            TelecomManager telecom = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            List<SubscriptionInfo> sims = subscriptions.getActiveSubscriptionInfoList();
            // More than one active SIM limits how a manager can be built before API 26.
            boolean multipleActive = sims != null && sims.size() > 1;

            PhoneAccountHandle preferred = OutgoingAccountSelection.resolveForDisplay(context);
            // No preferred account or no active SIM means nothing can be watched.
            if (preferred == null || sims == null || sims.isEmpty()) {
                unavailable();
                return;
            }

            // The default voice subscription id exists from API 24. Below that it is -1, so the
            // reuse check compares -1 with -1.
            int voiceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? SubscriptionManager.getDefaultVoiceSubscriptionId() : -1;
            /* Ta sama karta i ta sama domyślna subskrypcja: tylko odśwież stan bez ponownej rejestracji. */
            if (manager != null && preferred.equals(selectedAccount) && voiceId == selectedVoiceId) {
                update();
                return;
            }
            // stopListening() clears selectedAccount, so the new selection must be stored after
            // it.
            stopListening();
            selectedAccount = preferred;
            selectedVoiceId = voiceId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the manager is bound directly to the preferred account, whatever the
                // SIM count.
                manager = telephony.createForPhoneAccountHandle(preferred);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                /* Przed API 26 manager powstaje z identyfikatora subskrypcji; przy kilku kartach tylko wtedy,
                 * gdy preferowane konto jest systemowym kontem domyślnym. */
                PhoneAccountHandle systemDefault = telecom.getDefaultOutgoingPhoneAccount(
                    PhoneAccount.SCHEME_TEL);
                int systemVoiceId = SubscriptionManager.getDefaultVoiceSubscriptionId();
                int subscriptionId = -1;
                // With one active SIM, its id is used. With several, the system voice id is used
                // only if the preferred account is the system default. Otherwise the id stays -1,
                // and a manager is created only if the active-subscription lookup returns a
                // result.
                if (preferred.equals(systemDefault) || !multipleActive) {
                    subscriptionId = !multipleActive && sims.size() == 1 ? sims.get(0).getSubscriptionId()
                        : systemVoiceId;
                }
                if (subscriptions.getActiveSubscriptionInfo(subscriptionId) != null) {
                    manager = telephony.createForSubscriptionId(subscriptionId);
                }
            } else if (!multipleActive) {
                manager = telephony;
            }
            if (manager == null) {
                unavailable();
                return;
            }

            // Reports a value at once, before any callback arrives. lastSignal is null here, so
            // the level is -1.
            update();
            listener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // A reading from a listener that was already replaced is ignored, so it cannot
                    // overwrite the current card's state.
                    if (PreferredPhoneSignal.this.listener != this) return;
                    lastSignal = signalStrength;
                    update();
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    if (PreferredPhoneSignal.this.listener == this) update();
                }
            };
            manager.listen(listener,
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (RuntimeException e) {
            Log.w(TAG, "Nie można odczytać sygnału preferowanej karty do połączeń", e);
            unavailable();
        }
    }

    /**
     * A repeated call is ignored while started.
     */
    public void start() {
        if (started) return;
        started = true;
        // Any key change in the outgoing-account preferences triggers a refresh. The field keeps
        // the lambda reachable, since SharedPreferences holds such listeners weakly.
        preferenceListener = (preferences, key) -> {
            if (started) refresh();
        };
        OutgoingAccountSelection.preferences(context)
            .registerOnSharedPreferenceChangeListener(preferenceListener);

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignore events of a receiver that was replaced or stopped.
                if (receiver == this && started) refresh();
            }
        };
        // Dialer-role changes always trigger a refresh. Account registration broadcasts are added
        // only from API 26.
        IntentFilter filter = new IntentFilter(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(TelecomManager.ACTION_PHONE_ACCOUNT_REGISTERED);
            filter.addAction(TelecomManager.ACTION_PHONE_ACCOUNT_UNREGISTERED);
        }
        try {
            UtilSystemAndroid.registerBroadcastReceiver(context, r, filter, true);
            // Assigned only after a successful registration, so stop() never unregisters a
            // receiver that was never registered.
            receiver = r;
        } catch (RuntimeException e) {
            Log.w(TAG, "Nie można obserwować zmian kont telefonicznych", e);
        }
        try {
            SubscriptionManager subscriptions = (SubscriptionManager)context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // The listener refers back through a weak reference, so the system-held listener does
            // not keep this object alive.
            SubscriptionManager.OnSubscriptionsChangedListener listener = new SubscriptionChangesListener(this);
            subscriptions.addOnSubscriptionsChangedListener(listener);
            subscriptionListener = listener;
            subscriptionsObserved = subscriptions;
        } catch (RuntimeException e) {
            Log.w(TAG, "Nie można obserwować zmian subskrypcji", e);
        }
        // Runs the first refresh synchronously and schedules the next one 5 seconds later.
        poll.run();
    }

    public void stop() {
        // Cleared first, so callbacks that are still pending see started == false and do nothing.
        started = false;
        handler.removeCallbacks(poll);
        if (preferenceListener != null) {
            OutgoingAccountSelection.preferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (subscriptionListener != null) {
            SubscriptionManager.OnSubscriptionsChangedListener old = subscriptionListener;
            subscriptionListener = null;
            try {
                subscriptionsObserved.removeOnSubscriptionsChangedListener(old);
            } catch (RuntimeException e) {
                Log.w(TAG, "Nie można wyrejestrować obserwatora subskrypcji", e);
            }
            subscriptionsObserved = null;
        }
        // Detaches the signal listener last and clears the selected card.
        stopListening();
    }

    private static final class SubscriptionChangesListener
        extends SubscriptionManager.OnSubscriptionsChangedListener {
        /**
         * Weak, so a dropped owner simply makes the callback return early.
         */
        private final WeakReference<PreferredPhoneSignal> owner;

        public SubscriptionChangesListener(PreferredPhoneSignal owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onSubscriptionsChanged() {
            PreferredPhoneSignal value = owner.get();
            // Returns early if the owner is gone, this listener was replaced, or signal watching
            // is stopped.
            if (value == null || value.subscriptionListener != this || !value.started) return;
            // Force choosing the manager again for the current subscription list.
            value.stopListening();
            value.refresh();
        }
    }
}
