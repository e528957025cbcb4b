/*
 * Runs as the app's Telecom in-call service. It maps each call's Telecom state onto the app's own
 * negative state codes and uses them to drive the ringtone, wake lock, dialer activity, ongoing
 * call notification and missed-call notification. Other components control it through
 * package-scoped broadcasts sent by the static helpers. The receiver registered in onCreate
 * handles those broadcasts, and static queries read the published singleton. The shared state is
 * the state field guarded by sync, plus isOutgoingCall, phoneNumber and the next-call bookkeeping.
 * onCreate must run before calls arrive, because onCallAdded and most handlers read pref, handler
 * and soundSystem.
 */
package com.quavotro.grandphone.phone.incall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavotro.grandphone.phone.LocalPhoneCallsReceiver;
import com.quavotro.launcher.grandlauncher.core.SoundSystem;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.telephony.PhoneCallsReceiver;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.LatestTaskRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ErrorReporter;

/**
 * As an InCallService subclass it gets calls from Telecom through onCallAdded and onCallRemoved,
 * and only one instance is published through singleton between onCreate and onDestroy.
 */
public class InCallServiceImpl extends InCallService {

    /**
     * Actions handled by the receiver in registerReceiver. The static helpers send them restricted
     * to this package, so they take effect only while the service is created and its receiver is
     * registered.
     */
    public static final String ACTION_CALL_ACCEPT = "com.quavotro.launcher.grandlauncher.action.CALL_ACCEPT";

    public static final String ACTION_CALL_REJECT = "com.quavotro.launcher.grandlauncher.action.CALL_REJECT";

    public static final String ACTION_PLAY_TONE = "com.quavotro.launcher.grandlauncher.action.PLAY_TONE";

    public static final String ACTION_SET_SPEAKER = "com.quavotro.launcher.grandlauncher.action.SET_SPEAKER";

    /**
     * Sent outward from onCallAudioStateChanged, with the current speaker flag in EXTRA_VALUE. It
     * is not in this service's own filter.
     */
    public static final String ACTION_SET_SPEAKER_CHANGED = "com.quavotro.launcher.grandlauncher.action.SET_SPEAKER_CHANGED";

    public static final String ACTION_CALL_TO = "com.quavotro.launcher.grandlauncher.action.CALL_TO";

    private static final String ACTION_RESUME_DIALER = "com.quavotro.launcher.grandlauncher.action.RESUME_DIALER";

    private static final String ACTION_SHOW_NOTIFICATION_CALL = "com.quavotro.launcher.grandlauncher.action.SHOW_NOTIFICATION_CALL";

    /**
     * Used as actions of activity intents addressed to DialerActivity from the call notification,
     * not as broadcasts, so they are absent from the receiver filter.
     */
    public static final String ACTION_NOTIFICATION_FULL_SCREEN = "com.quavotro.launcher.grandlauncher.action.NOTIFICATION_FULL_SCREEN";

    public static final String ACTION_NOTIFICATION_FULL_SCREEN_DELETE = "com.quavotro.launcher.grandlauncher.action.NOTIFICATION_FULL_SCREEN_DELETE";

    /**
     * Shared extra key: it carries a char digit for PLAY_TONE and a boolean for SET_SPEAKER and
     * SET_SPEAKER_CHANGED.
     */
    public static final String EXTRA_VALUE = "com.quavotro.launcher.grandlauncher.extra.value";

    private static final String TAG = InCallServiceImpl.class.getSimpleName();

    /**
     * How long a DTMF tone sounds before runPlayTone stops it.
     */
    private static final long DELAY_MILLIS_STOP_TONE = 500;

    public static final int NOTIFICATION_ID_CALL = 5532;

    /**
     * Distinct request codes give each of the four call-notification PendingIntents its own
     * identity. Under FLAG_UPDATE_CURRENT they therefore update themselves instead of one another.
     */
    private static final int REQUEST_CODE_ACCEPT_CALL = 9064;

    private static final int REQUEST_CODE_DECLINE_CALL = 9065;

    private static final int REQUEST_CODE_NOTIFICATION_FULL_SCREEN = 9066;

    private static final int REQUEST_CODE_NOTIFICATION_DELETE = 9067;

    public static final String CHANNEL_ID_MISSED_CALLS = "missed_call_channel";

    public static final int NOTIFICATION_ID_MISSED_CALLS = 5533;

    /**
     * Sentinel for an unmapped state. runStateChanged ignores it, so passing it never changes
     * state, sends a broadcast or touches the notification.
     */
    public static final int STATE_NONE = -123;

    /**
     * The app's own call states, all negative. isStateRinging and isStateStarted group them, and
     * every other value counts as idle, including missed and both finished states.
     */
    public static final int STATE_INCOMING_MISSED = -4;

    public static final int STATE_INCOMING_STARTED = -5;

    public static final int STATE_INCOMING_FINISHED = -6;

    public static final int STATE_OUTGOING_RINGING = -7;

    /**
     * Nomenklatura:
     * STATE == stan kiedy rozpoczął się segment połączenia wychodzącego
     * FINISHED == stan kiedy popołączeniu to koniec wszyscy opuscili rozmowe
     */
    public static final int STATE_OUTGOING_STARTED = -1;
    public static final int STATE_OUTGOING_FINISHED = -2;

    public static final int STATE_INCOMING_RINGING = -3;

    /**
     * Channel for the ongoing call notification. runShowNotificationCall creates it once, with
     * high importance and no sound.
     */
    private static final String CHANNEL_ID_CALLS = "channel_id_calls_v3";

    /**
     * Liczba zadzwonień, uwzględniana w przypadku połączenia kolejnego.
     */
    private int counterCalls;

    /**
     * Number of a call refused by the reject-next-call rule. It is kept until that call's removal,
     * so the call log entry can then be marked as missed.
     */
    private String phoneNumberNextCall;

    /**
     * Set together with phoneNumberNextCall in onCallAdded. onCallRemoved clears it and returns
     * early for that removal, so the live call's state is left as it is.
     */
    private boolean isExistsNextCall;

    /**
     * Set in onCreate and cleared in onDestroy. Static queries treat null as no service: isIdle
     * then returns true and the other is... methods return false.
     */
    public static InCallServiceImpl singleton;

    /**
     * Main-looper handler whose post method is handed to notificationLookup as the way its work is
     * delivered.
     */
    private final Handler contactResultHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the contact-name lookup for the call notification. It is invalidated on every real
     * state change, on call add and remove, and on cancel. The result callback also re-checks that
     * the state it started for still holds.
     */
    private final LatestTaskRunner<String> notificationLookup
            = new LatestTaskRunner<>(contactResultHandler::post);

    private BroadcastReceiver receiver;

    public SoundSystem soundSystem;
    /**
     * Current mapped state. Within this class it is written only in runStateChanged under sync,
     * and the isState... methods read it under the same lock.
     */
    public int state = STATE_NONE;
    /**
     * Lock for state. isStateIdle nests isStateRinging and isStateStarted inside it, which works
     * because Java monitors are reentrant.
     */
    public Object sync = new Object();

    private Handler handler;
    private LocalPreferences pref;
    /**
     * Last non-empty number seen. setPhoneNumber ignores empty values, so a command without a
     * number does not erase it.
     */
    private String phoneNumber;
    /**
     * Set whenever a call reaches dialing, connecting or account selection. It is cleared only
     * when a call is added already ringing, and it picks the outgoing or incoming variant of the
     * started and finished states.
     */
    private boolean isOutgoingCall;
    /**
     * Holds the callback registered for each call, so that exact instance can be unregistered on
     * removal or in onDestroy.
     */
    private final Map<Call, Call.Callback> activeAnonymousCallbacks = new HashMap<>();

    /**
     * Called from onDestroy for calls whose removal was never seen. Each unregister is guarded
     * separately so one failure does not stop the rest, and the map is emptied at the end.
     */
    private void clearUnregisteredCallCallbacks() {
        if (activeAnonymousCallbacks.isEmpty()) {
            return;
        }
        for (final Map.Entry<Call, Call.Callback> entry : activeAnonymousCallbacks.entrySet()) {
            final Call call = entry.getKey();
            final Call.Callback callback = entry.getValue();
            if (call == null || callback == null) {
                continue;
            }
            try {
                call.unregisterCallback(callback);
                Log.w(TAG, "Wyrejestrowano anonimowy callback podczas niszczenia usługi; id połączenia: "
                        + System.identityHashCode(call));
            } catch (final Throwable e) {
                Log.e(TAG, "Nie udało się wyrejestrować anonimowego callbacku "
                        + "podczas niszczenia usługi; id połączenia: "
                        + System.identityHashCode(call), e);
            }
        }
        activeAnonymousCallbacks.clear();
    }

    /**
     * Attaches a callback that turns later Telecom state changes of this call into app states
     * through runStateChanged. The map entry lets unregisterCallCallback remove exactly this
     * instance.
     */
    private void registerCallCallback(final Call call) {
        if (call == null) {
            Log.w(TAG, "registerCallCallback: call is null!");
            return;
        }
        final Call.Callback callback = new Call.Callback() {

            @Override
            public void onCallDestroyed(Call call) {
                super.onCallDestroyed(call);
            }

            @Override
            public void onCannedTextResponsesLoaded(Call call, List<String> cannedTextResponses) {
                super.onCannedTextResponsesLoaded(call, cannedTextResponses);
            }

            @Override
            public void onStateChanged(final Call c, final int state) {
                super.onStateChanged(c, state);

                int theState;
                // Dialing, account selection and connecting all map to outgoing ringing, and each
                // marks the service as handling an outgoing call.
                if (state == Call.STATE_DIALING || state == Call.STATE_SELECT_PHONE_ACCOUNT || state == Call.STATE_CONNECTING) {
                    InCallServiceImpl.this.setOutgoingCall();
                    theState = STATE_OUTGOING_RINGING;
                }
                else  if (state == Call.STATE_ACTIVE) {
                    // An active call becomes started, with the direction taken from
                    // isOutgoingCall.
                    theState = InCallServiceImpl.isOutgoingCall(InCallServiceImpl.this) ? STATE_OUTGOING_STARTED : STATE_INCOMING_STARTED;
                }
                else if (state == Call.STATE_DISCONNECTED) {
                    // A disconnect with cause MISSED becomes STATE_INCOMING_MISSED. onCallRemoved
                    // later sees that state and posts the missed-call notification instead of a
                    // finished state.
                    final DisconnectCause cause = c.getDetails().getDisconnectCause();
                    if (cause.getCode() == DisconnectCause.MISSED) {
                        theState = STATE_INCOMING_MISSED;
                    }
                    else {
                        theState = InCallServiceImpl.isOutgoingCall(InCallServiceImpl.this) ? STATE_OUTGOING_FINISHED :STATE_INCOMING_FINISHED ;
                    }
                }
                else {
                    // Any other Telecom state, such as ringing or holding, maps to STATE_NONE,
                    // which runStateChanged ignores.
                    theState = STATE_NONE;
                }

                // The wake lock taken while ringing is released once the call is answered or ends.
                if (state == Call.STATE_ACTIVE || state == Call.STATE_DISCONNECTED) {
                    UtilSystemAndroid.wakeLockOff();
                }

                final String phoneNumber = InCallServiceImpl.this.getPhoneNumber(c);
                InCallServiceImpl.this.runStateChanged(phoneNumber, theState);

                // During account selection the dialer is started again after the state change.
                // This covers the case where the state was already outgoing ringing, because
                // runStateChanged starts the dialer only on a real change.
                if (state == Call.STATE_SELECT_PHONE_ACCOUNT) {
                    LocalPhoneCallsReceiver.startDialerActivity(InCallServiceImpl.this, STATE_OUTGOING_RINGING, phoneNumber);
                }
            }

            @Override
            public void onDetailsChanged(final Call call, final Call.Details details) {
                super.onDetailsChanged(call, details);
            }

            @Override
            public void onChildrenChanged(Call call, List<Call> children) {
                super.onChildrenChanged(call, children);
            }

            @Override
            public void onParentChanged(Call call, Call parent) {
                super.onParentChanged(call, parent);
            }

            @Override
            public void onConferenceableCallsChanged(Call call, List<Call> conferenceableCalls) {
                super.onConferenceableCallsChanged(call, conferenceableCalls);
            }

            @Override
            public void onPostDialWait(Call call, String remainingPostDialSequence) {
                super.onPostDialWait(call, remainingPostDialSequence);
            }

            @Override
            public void onVideoCallChanged(Call call, InCallService.VideoCall videoCall) {
                super.onVideoCallChanged(call, videoCall);
            }

            @Override
            public void onConnectionEvent(Call call, String event, Bundle extras) {
                super.onConnectionEvent(call, event, extras);
            }
        };
        activeAnonymousCallbacks.put(call, callback);
        call.registerCallback(callback);
    }

    /**
     * Removes and unregisters the callback stored for this call. Calls that were never registered,
     * such as blocked or refused next calls, have no entry and are skipped.
     */
    private void unregisterCallCallback(final Call call) {
        if (call != null) {
            final Call.Callback callback = activeAnonymousCallbacks.remove(call);
            if (callback != null) {
                call.unregisterCallback(callback);
            }
        }
    }

    /**
     * Asks the running service, through a package-scoped broadcast, to answer every current call.
     * Nothing happens if no receiver is registered.
     */
    public static void acceptCall(final Context context) {
        final Intent intent = new Intent(InCallServiceImpl.ACTION_CALL_ACCEPT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * @param phoneNumber numer telefonu.
     */
    public static String lookupContactName(final LocalPreferences pref, final String phoneNumber) throws Exception {
        // Unlike getContactName, this lets lookup failures propagate, so notificationLookup can
        // pass the exception on to updateCallerNotification.
        return UtilContacts.getContactNameHumanReadable(pref, phoneNumber, true, false);
    }

    private void setOutgoingCall() {
        isOutgoingCall = true;
    }

    /**
     * Static accessor used by the anonymous call callback.
     */
    public static boolean isOutgoingCall(InCallServiceImpl inCallService) {
        return inCallService.isOutgoingCall;
    }

    /**
     * Konczy obslugiwanie polaczenia przychodzacego.
     */
    public static void rejectCall(final Context context) {
        // The receiver disconnects every current call and cancels the call notification, not only
        // the incoming one.
        final Intent intent = new Intent(InCallServiceImpl.ACTION_CALL_REJECT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Wysyla broadcast o ponownym uruchomieniu dialera (Dialer activity).
     */
    public static void resumeDialer(final Context context) {
        // The receiver reopens the dialer with the current state and the last known number.
        final Intent intent = new Intent(ACTION_RESUME_DIALER);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The broadcast makes the receiver record the number and move to outgoing ringing. The call
     * itself is placed separately by UtilSystemAndroid.callTo.
     */
    public static void callTo(final Context context, final String phoneNumber) {
        final Intent intent = new Intent(ACTION_CALL_TO);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        UtilSystemAndroid.callTo(context, phoneNumber, false);
    }

    /**
     * Synchronized read, because state is written from runStateChanged under the same lock.
     */
    public int getState() {
        synchronized (sync) {
            return state;
        }
    }

    public boolean isStateRinging() {
        synchronized (sync) {
            return state == STATE_INCOMING_RINGING || state == STATE_OUTGOING_RINGING;
        }
    }

    public boolean isStateRingingIncoming() {
        synchronized (sync) {
            return state == STATE_INCOMING_RINGING;
        }
    }

    public boolean isStateRingingOutgoing() {
        synchronized (sync) {
            return state == STATE_OUTGOING_RINGING;
        }
    }

    public boolean isStateStarted() {
        synchronized (sync) {
            return state == STATE_INCOMING_STARTED || state == STATE_OUTGOING_STARTED;
        }
    }

    /**
     * Idle is anything that is neither ringing nor started. That covers STATE_NONE, the missed
     * state and both finished states.
     */
    public boolean isStateIdle() {
        synchronized (sync) {
            return !isStateRinging() && !isStateStarted();
        }
    }

    /**
     * Takes the number from the call's handle URI via InCallUtil.
     */
    private String getPhoneNumber(final Call call) {
        final Uri uri = call.getDetails().getHandle();
        return  InCallUtil.getPhoneNumberFromUri(uri);
    }

    private String getStringCallFromOrTo(final String phoneNumber) {
        // Returns the contact name in uppercase, or the number in uppercase when the lookup fails.
        return String.valueOf(getContactName(phoneNumber).toUpperCase());
    }

    /**
     * Never throws: any failure is logged and the raw number is returned, so the result then
     * equals the input.
     */
    public String getContactName(final String phoneNumber) {
        try {
            return UtilContacts.getContactNameHumanReadable(pref, phoneNumber, true, false);
        }
        catch (final Throwable e) {
            Log.e(TAG, "getContactName: ", e);
            return phoneNumber;
        }
    }



    /**
     * runPlayTone acts only on digits 0 to 9, star and hash, and drops any other char.
     */
    public static void playTone(final Context context, final char digit) {
        final Intent intent = new Intent(InCallServiceImpl.ACTION_PLAY_TONE);
        intent.putExtra(EXTRA_VALUE, digit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Creates and registers the command receiver once. A repeated call while it is registered does
     * nothing.
     */
    @SuppressWarnings({"UnusedReturnValue"})
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    if (ACTION_CALL_ACCEPT.equals(action)) {
                        runAnswerCalls();
                    }
                    else if (ACTION_CALL_REJECT.equals(action)) {
                        runRejectCalls();
                    }
                    else if (ACTION_PLAY_TONE.equals(action)) {
                        // A missing extra yields a space, which runPlayTone ignores.
                        final char digit = intent.getCharExtra(EXTRA_VALUE, ' ');
                        runPlayTone(digit);
                    }
                    else if (ACTION_SET_SPEAKER.equals(action)) {
                        // A missing extra means false, which routes audio to the earpiece.
                        final boolean set = intent.getBooleanExtra(EXTRA_VALUE, false);
                        InCallServiceImpl.applySpeaker(InCallServiceImpl.this, set);
                    }
                    else if (ACTION_CALL_TO.equals(action)) {
                        // Records the number and moves to outgoing ringing without waiting for
                        // Telecom to report the call.
                        final String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                        InCallServiceImpl.assignPhoneNumber(InCallServiceImpl.this, phoneNumber);
                        InCallServiceImpl.changeStateFor(InCallServiceImpl.this, phoneNumber, STATE_OUTGOING_RINGING);
                    }
                    else if (ACTION_SHOW_NOTIFICATION_CALL.equals(action)) {
                        // This key matches the one showNotificationCall writes.
                        final String extraName = "com.quavotro.intent.extra.phone_number";
                        final String phoneNumber = intent.getStringExtra(extraName);
                        InCallServiceImpl.assignPhoneNumber(InCallServiceImpl.this, phoneNumber);

                        // Incoming ringing gets both answer and reject. Outgoing ringing or a
                        // started call gets reject only. Idle states get no notification at all,
                        // so runShowNotificationCall never sees two false flags from here.
                        boolean showAnswer = false;
                        boolean showReject = false;
                        if (InCallServiceImpl.this.isStateRingingIncoming()) {
                            showAnswer = true;
                            showReject = true;
                        }
                        else if (InCallServiceImpl.this.isStateRinging()
                                || InCallServiceImpl.this.isStateStarted()) {
                            showReject = true;
                        }

                        if (showAnswer || showReject) {
                            InCallServiceImpl.showNotificationCallFor(
                                    InCallServiceImpl.this, context, phoneNumber,
                                    showAnswer, showReject);
                        }
                    }
                    else if (ACTION_RESUME_DIALER.equals(action)) {
                        // Reopens the dialer with the current state and the last number recorded
                        // by setPhoneNumber.
                        LocalPhoneCallsReceiver.startDialerActivity(context, state, getCurrentPhoneNumber(InCallServiceImpl.this));
                    }
                }
            };
            // Only these seven actions reach the receiver. The notification and speaker-changed
            // actions are not among them.
            final IntentFilter filter = new IntentFilter(ACTION_CALL_ACCEPT);
            filter.addAction(ACTION_CALL_TO);
            filter.addAction(ACTION_CALL_REJECT);
            filter.addAction(ACTION_PLAY_TONE);
            filter.addAction(ACTION_SET_SPEAKER);
            filter.addAction(ACTION_SHOW_NOTIFICATION_CALL);
            filter.addAction(ACTION_RESUME_DIALER);
            UtilSystemAndroid.registerBroadcastReceiver(this, receiver, filter, false);
        }
    }

    @SuppressWarnings({"UnusedReturnValue"})
    private void unregisterReceiver() {
        // Nulling the field lets registerReceiver build a fresh receiver later.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Shows the missed-call notification that opens PhoneActivity. The channel is created on API
     * 26 and above, and the text reflects the number of unseen missed calls stored in the
     * database.
     */
    public void showMissedCallNotification(final Context context, final String phoneNumber) {
        final Intent intent = new Intent(context, PhoneActivity.class);
        // The number travels under the extra key CHANNEL_ID_MISSED_CALLS. With request code 0 and
        // FLAG_UPDATE_CURRENT, a later missed call replaces the extras of the earlier
        // PendingIntent.
        intent.putExtra(CHANNEL_ID_MISSED_CALLS, phoneNumber);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist from API 26. Creating one again with the same id does not
        // add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final CharSequence name = pref.getStringCustom(R.string.gl_missed_calls);
            final String description = pref.getStringCustom(R.string.gl_missed_calls);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID_MISSED_CALLS, name, importance);
            channel.setDescription(description);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Example: with 3 unseen missed calls the text is the count label followed by " : 3". With
        // 0, the text falls back to the plain missed-calls label.
        final long count = DbPhoneCalls.getCount(this, DbCore.TYPE_MISSED_UNSEEN);
        String msg;
        if (count > 0) {
            msg = pref.getStringCustom(R.string.gl_count_of_missed_calls) + " : " + count;
        }
        else {
            msg = pref.getStringCustom(R.string.gl_missed_calls);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_MISSED_CALLS);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(pref.getStringCustom(R.string.gl_missed_calls));
        builder.setContentText(msg);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        final NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        final Notification notification = builder.build();
        // Because the id is fixed, each new missed call replaces the previous notification instead
        // of adding another.
        managerCompat.notify(NOTIFICATION_ID_MISSED_CALLS, notification);
    }

    /**
     * Gives names for logging. Values not listed here give UNKNOWN.
     */
    public static String stateToString(final int state) {
        if (state == STATE_OUTGOING_STARTED) {
            return "STATE_OUTGOING_STARTED";
        }
        else if (state == STATE_OUTGOING_FINISHED) {
            return "STATE_OUTGOING_FINISHED";
        }
        else if (state == STATE_INCOMING_STARTED) {
            return "STATE_INCOMING_STARTED";
        }
        else if (state == STATE_INCOMING_FINISHED) {
            return "STATE_INCOMING_FINISHED";
        }
        else if (state == STATE_INCOMING_RINGING) {
            return "STATE_INCOMING_RINGING";
        }
        else if (state == STATE_OUTGOING_RINGING) {
            return "STATE_OUTGOING_RINGING";
        }
        else if (state == STATE_NONE) {
            return "STATE_NONE";
        }
        else if (state == STATE_INCOMING_MISSED) {
            return "STATE_INCOMING_MISSED";
        }
        return "UNKNOWN";
    }

    /**
     * Handled by applySpeaker. The resulting route is reported back through
     * onCallAudioStateChanged.
     */
    public static void setSpeaker(final Context context, final boolean value) {
        Intent intent = new Intent(ACTION_SET_SPEAKER);
        intent.putExtra(EXTRA_VALUE, value);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The receiver decides from the current state which buttons to show, or whether to show the
     * notification at all.
     */
    public static void showNotificationCall(final Context context, final String phoneNumber) {
        final Intent intent = new Intent(InCallServiceImpl.ACTION_SHOW_NOTIFICATION_CALL);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void cancelNotificationCall(final Context context) {
        // The pending contact-name lookup is invalidated before the cancel, so a result still in
        // flight is not applied to a notification that is gone.
        if (InCallServiceImpl.singleton != null) {
            InCallServiceImpl.singleton.notificationLookup.invalidate();
        }
        final int id = InCallServiceImpl.NOTIFICATION_ID_CALL;
        final String channelId = CHANNEL_ID_CALLS;
        UtilSystemAndroid.cancelNotification(context, id, channelId);
    }

    /**
     * Static entry point used by the receiver to reach the private builder.
     */
    public static void showNotificationCallFor(
            final InCallServiceImpl s, final Context context,
            final String phoneNumber, final boolean showAnswer, final boolean showReject) {

        s.runShowNotificationCall(context, phoneNumber, showAnswer, showReject);
    }

    /**
     * Posts the ongoing call notification with the number as its title. It then starts a contact
     * lookup whose result may retitle the same notification.
     */
    private void runShowNotificationCall(final Context context, final String phoneNumber,
            final boolean showAnswer, final boolean showReject) {

        final String title = phoneNumber;

        // At least one button is required. runStateChanged always passes showReject true and the
        // receiver filters beforehand, so this check only guards other callers.
        if (!showAnswer && !showReject) {
            ErrorReporter.report("You must show answer or reject button!");
            return;
        }

        // Accept and reject are activity intents to DialerActivity that carry the action and the
        // number; they are not broadcasts. Only accept has FLAG_ACTIVITY_NEW_TASK.
        final Intent intentAccept = new Intent(ACTION_CALL_ACCEPT);
        intentAccept.putExtra("notification_id", NOTIFICATION_ID_CALL);
        intentAccept.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);

        final Intent intentReject = new Intent(ACTION_CALL_REJECT);
        intentReject.putExtra("notification_id", NOTIFICATION_ID_CALL);
        intentReject.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);

        intentAccept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentAccept.setClass(context, DialerActivity.class);

        intentReject.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentReject.setClass(context, DialerActivity.class);

        // The delete and full-screen intents carry the state as it was when the notification was
        // built.
        final Intent intentDelete = new Intent(ACTION_NOTIFICATION_FULL_SCREEN_DELETE);
        intentDelete.putExtra("com.quavotro.intent.extra.state", this.state);
        intentDelete.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intentDelete.setClass(context, DialerActivity.class);

        final PendingIntent pendingIntentDelete = PendingIntent.getActivity(
                context,
                REQUEST_CODE_NOTIFICATION_DELETE,
                intentDelete,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final PendingIntent pendingIntentAccept = PendingIntent.getActivity(
                    context,
                    REQUEST_CODE_ACCEPT_CALL,
                    intentAccept,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final PendingIntent pendingIntentReject = PendingIntent.getActivity(
                    context,
                    REQUEST_CODE_DECLINE_CALL,
                    intentReject,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is created without a channel; the channel id is set further down on API 26
        // and above.
        final Notification.Builder builder = new Notification.Builder(context);
        // The notification has no sound and no auto-cancel, so it stays until
        // cancelNotificationCall removes it.
        builder.setSound(null, null);
        builder.setOngoing(true);
        builder.setDeleteIntent(pendingIntentDelete);
        builder.setAutoCancel(false);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);

        final Intent intentFullScreen = new Intent(ACTION_NOTIFICATION_FULL_SCREEN);
        intentFullScreen.putExtra("com.quavotro.intent.extra.state", this.state);
        intentFullScreen.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intentFullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentFullScreen.setClass(context, DialerActivity.class);
        final PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(
                context,
                REQUEST_CODE_NOTIFICATION_FULL_SCREEN,
                intentFullScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the notification fires the full-screen intent. It also becomes the
            // full-screen intent itself only while answering is offered, which means only for
            // incoming ringing.
            builder.setContentIntent(pendingIntentFullScreen);

            if (showAnswer) {
                builder.setFullScreenIntent(pendingIntentFullScreen, true);
            }


        builder.setSmallIcon(R.drawable.ic_launcher);
        // The number starts as the title. A null number gives an empty title.
        builder.setContentTitle(phoneNumber == null ? "" : title);

        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The same bold span object is set on both button labels.
        int flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        if (showAnswer) {
            final String stringAnswer = pref.getStringCustom(R.string.gl_answer);
            final SpannableString spannedStringAnswer = new SpannableString(stringAnswer);
            // The answer label is green and bold, and the reject label below is red and bold.
            spannedStringAnswer.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spannedStringAnswer.length(), flags);
            final Icon iconAnswer = Icon.createWithResource(context, R.drawable.call_accept_notification);
            spannedStringAnswer.setSpan(boldSpan, 0, spannedStringAnswer.length(), flags);
            builder.addAction(new Notification.Action.Builder(iconAnswer, spannedStringAnswer, pendingIntentAccept).build());
        }

        if (showReject) {
            final String stringDecline = pref.getStringCustom(R.string.gl_reject);
            final SpannableString spannedStringDecline = new SpannableString(stringDecline);
            spannedStringDecline.setSpan(new ForegroundColorSpan(Color.RED), 0, spannedStringDecline.length(), flags);

            final Icon iconDecline = Icon.createWithResource(context, R.drawable.call_reject_notification);
            spannedStringDecline.setSpan(boldSpan, 0, spannedStringDecline.length(), flags);
            final PendingIntent pendingIntent = pendingIntentReject;
            builder.addAction(new Notification.Action.Builder(iconDecline, spannedStringDecline, pendingIntent).build());
        }

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, with high importance and no sound. Later calls
        // reuse it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = CHANNEL_ID_CALLS;
            NotificationChannel notificationChannel = manager.getNotificationChannel(id);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                String channelName = context.getString(R.string.gl_calls);

                notificationChannel = new NotificationChannel(id, channelName, importance);
                notificationChannel.setSound(null, null);
                manager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(id);
        }

        final Notification notification = builder.build();

        // Ongoing is forced on the built notification. While answering is possible, FLAG_INSISTENT
        // makes the alert repeat until the user acts.
        notification.flags |= Notification.FLAG_ONGOING_EVENT; //always Ongoing
        if (showAnswer) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        // Any earlier lookup is invalidated before posting, so only the lookup started below is
        // meant to update this notification.
        notificationLookup.invalidate();
        final int id = NOTIFICATION_ID_CALL;
        manager.notify(id, notification);

        // the title is replaced with the contact name once the lookup finishes
        final int state = this.state;
        final LocalPreferences preferences = this.pref;
        notificationLookup.submit(() -> lookupContactName(preferences, phoneNumber),
                (contactName, exception) -> updateCallerNotification(state, phoneNumber, builder, manager,
                        contactName, exception));
    }

    /**
     * Rewrites the call notification with the contact name, but only while it still describes the
     * same call phase.
     */
    private void updateCallerNotification(final int state, final String phoneNumber,
            final Notification.Builder builder, final NotificationManager manager,
            final String contactName, final Exception exception) {
        // Skipped when the service was replaced or destroyed, when the state has moved on, when
        // the dialer is on screen, or when the service is no longer ringing or in a call.
        if (InCallServiceImpl.singleton != this
                || this.state != state
                || DialerActivity.isVisible
                || (!isStateRinging() && !isStateStarted())) {
            return;
        }

        if (exception != null) {
            Log.e(TAG, "Cannot resolve notification caller", exception);
        }
        // Nothing changes when the result is null or just repeats the number.
        if (contactName == null || contactName.equals(phoneNumber)) {
            return;
        }

        builder.setContentTitle(contactName.toUpperCase());
        // The rebuild drops the full-screen intent, alerts only once and clears FLAG_INSISTENT.
        // The title update therefore neither relaunches the dialer nor restarts the repeating
        // alert.
        builder.setFullScreenIntent(null, false);
        builder.setOnlyAlertOnce(true);
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags &= ~Notification.FLAG_INSISTENT;
        manager.notify(NOTIFICATION_ID_CALL, notification);
    }

    /**
     * Stops the app's own ringtone first, then answers every call as audio only. With the speaker
     * preference on, it also requests speaker routing by broadcast.
     */
    public void runAnswerCalls() {
        stopRingtone();

        final List<Call> calls = getCalls();
        for (Call call : calls) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
        UtilSystemAndroid.wakeLockOff();
        if (pref.isSpeakerDuringCallOn()) {
            InCallServiceImpl.setSpeaker(this, true);
        }
    }

    public static void assignPhoneNumber(final InCallServiceImpl s, final String phoneNumber) {
        s.setPhoneNumber(phoneNumber);
    }

    private void setPhoneNumber(final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            this.phoneNumber = phoneNumber;
        }
    }

    public static String getCurrentPhoneNumber(final InCallServiceImpl s) {
        return s.phoneNumber;
    }

    public static void applySpeaker(final InCallServiceImpl s, final boolean value) {
        s.runSetSpeaker(value);
    }

    /**
     * false always selects the earpiece. It does not restore an earlier route such as a headset.
     */
    private void runSetSpeaker(final boolean value) {
        final int route;
        if (value) {
            route = CallAudioState.ROUTE_SPEAKER;
        }
        else {
            route = CallAudioState.ROUTE_EARPIECE;
        }
        setAudioRoute(route);
    }

    public static void changeStateFor(final InCallServiceImpl s, final String phoneNumber, final int state) {
        s.runStateChanged(phoneNumber, state);
    }

    /**
     * Every state change passes through here. Example with STATE_INCOMING_RINGING: the ringtone is
     * not stopped, the state is stored and broadcast, and the notification gets both buttons
     * unless the dialer is visible. The wake lock is then taken, the dialer started and the
     * ringtone played.
     */
    private void runStateChanged(final String phoneNumber, final int state) {
        if (state == STATE_NONE) {
            return;
        }
        // Any state other than incoming ringing silences the ringtone, even when the state itself
        // does not change.
        if (state != STATE_INCOMING_RINGING) {
            stopRingtone();
        }

        // Repeating the current state does nothing further, so duplicate reports neither
        // rebroadcast nor restart the dialer.
        if (state != this.state) {
            this.notificationLookup.invalidate();

            synchronized (sync) {
                this.state = state;
            }

            // Listeners hear of every real change, including finished and missed.
            PhoneCallsReceiver.sendBroadcastStateChanged(this, state, phoneNumber, getPackageName());

            if (isStateRinging() || isStateStarted()) {
                if (!DialerActivity.isVisible) {
                    // showReject is always true here, so incoming ringing gets both buttons and
                    // the other active states get reject only.
                    runShowNotificationCall(this, phoneNumber, isStateRingingIncoming(), true);
                }
            }

            if (isStateRinging()) {
                UtilSystemAndroid.wakeLockOn(getApplicationContext(), false);

                LocalPhoneCallsReceiver.startDialerActivity(getApplicationContext(), state, phoneNumber);

                if (isStateRingingIncoming()) {
                    playRingtone();
                }
            }
            // Finished and missed states remove the call notification.
            if (isStateIdle()) {
                cancelNotificationCall(this);
            }
        }
    }

    /**
     * Plays only when the preference forces it and Do Not Disturb is off.
     */
    private void playRingtone() {
        final LocalPreferences pref = this.pref;
        if (pref.isForceSoundRingtone()
                && !UtilAudio.isDoNotDisturb(this)) {
            soundSystem.playRingtone();
        }
    }

    /**
     * soundSystem is null before onCreate, so the null check matters here.
     */
    private void stopRingtone() {
        if (soundSystem != null) {
            soundSystem.stopRingtone();
        }
    }

    /**
     * With no service running, the phone counts as idle.
     */
    public static boolean isIdle() {
        return InCallServiceImpl.singleton == null || singleton.isStateIdle();
    }

    public static boolean isRinging() {
        return InCallServiceImpl.singleton != null && singleton.isStateRinging();
    }

    public static boolean isRingingIncoming() {
        return InCallServiceImpl.singleton != null && singleton.isStateRingingIncoming();
    }

    public static boolean isRingingOutgoing() {
        return InCallServiceImpl.singleton != null && singleton.isStateRingingOutgoing();
    }

    public static boolean isStarted() {
        return InCallServiceImpl.singleton != null && singleton.isStateStarted();
    }

    public static String phoneNumberOf(final InCallServiceImpl s, final Call call) {
        return s.getPhoneNumber(call);
    }

    // Wywoływane po dodaniu połączenia.
    @Override
    public void onCallAdded(final Call call) {
        // Drops any pending lookup for the previous notification before the new call is handled.
        notificationLookup.invalidate();
        super.onCallAdded(call);

        final String phoneNum = getPhoneNumber(call);
        // Blocked numbers are counted, because their removal is counted too, but they are dropped
        // before any callback is registered, so they leave no trace in state or notifications.
        counterCalls = counterCalls + 1;
        if (pref.isPhoneBlocked(phoneNum)) {
            call.disconnect();
            return;
        }

        //reject next call
        if (counterCalls > 1
                && pref.isEnabledRejectNextCalls()
                && isStateStarted()) {
            // Example: a call is active and a second one arrives, so counterCalls goes from 1 to
            // 2. With the preference on, that call is refused and its number kept. A second call
            // that arrives while the first is still ringing is not refused here, because
            // isStateStarted is false.
            this.isExistsNextCall = true;
            this.phoneNumberNextCall = phoneNum;

            // Call.reject with a reason exists from API 30; older versions disconnect instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                call.reject(Call.REJECT_REASON_DECLINED);
            }
            else {
                call.disconnect();
            }
            return;
        }

        // Only calls that pass the blocking and refusal checks get a state callback.
        registerCallCallback(call);

        final int callState = call.getState();
        final int state;
        // The initial state is mapped here because the callback reports only later changes. This
        // ringing branch is the only place that resets isOutgoingCall.
        if (callState == Call.STATE_RINGING) {
            isOutgoingCall = false;
            state = STATE_INCOMING_RINGING;
        }
        else if (callState == Call.STATE_DIALING
                || callState == Call.STATE_CONNECTING
                || callState == Call.STATE_SELECT_PHONE_ACCOUNT) {
            setOutgoingCall();
            state = STATE_OUTGOING_RINGING;
        }
        else {
            // Any other initial state becomes STATE_NONE, which runStateChanged ignores.
            state = STATE_NONE;
        }

        // The number is stored before the transition, so RESUME_DIALER and later commands can use
        // it.
        assignPhoneNumber(this, phoneNum);
        runStateChanged(phoneNum, state);

        // Speaker routing is requested for every added call when the preference is on, including
        // incoming calls that are still ringing.
        if (pref.isSpeakerDuringCallOn()) {
            setSpeaker(this, true);
        }
    }

    /**
     * Returns the accounts offered to the first call waiting for account selection that has
     * extras, read under the key used here. Returns null when there is no service or no such call.
     */
    public static List<PhoneAccountHandle> selectablePhoneAccounts() {
        if (singleton == null) {
            return null;
        }
        for (final Call call : singleton.getCalls()) {
            if (call.getState() != Call.STATE_SELECT_PHONE_ACCOUNT) {
                continue;
            }
            final Call.Details details = call.getDetails();
            if (details.getExtras() == null) {
                continue;
            }
            return details.getExtras().getParcelableArrayList("selectPhoneAccountAccounts");
        }
        return null;
    }

    /**
     * A null list from selectablePhoneAccounts skips the membership check, while a non-null list
     * must contain the account. Only the first call waiting for selection receives it.
     */
    public static void selectPhoneAccount(final PhoneAccountHandle account) {
        if (singleton == null || account == null || hasCallPreventingAccountSelection()) {
            return;
        }
        final List<PhoneAccountHandle> enabledAccounts = selectablePhoneAccounts();
        if (enabledAccounts != null && !enabledAccounts.contains(account)) {
            return;
        }
        for (final Call call : singleton.getCalls()) {
            if (call.getState() == Call.STATE_SELECT_PHONE_ACCOUNT) {
                call.phoneAccountSelected(account, false);
                return;
            }
        }
    }

    /**
     * Returns true when any call is in a state other than account selection or disconnected, for
     * example ringing or active. Such a call blocks selectPhoneAccount.
     */
    public static boolean hasCallPreventingAccountSelection() {
        if (singleton == null) {
            return false;
        }
        for (final Call call : singleton.getCalls()) {
            final int state = call.getState();
            if (state != Call.STATE_SELECT_PHONE_ACCOUNT && state != Call.STATE_DISCONNECTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSelectingPhoneAccount() {
        if (singleton == null) {
            return false;
        }
        for (final Call call : singleton.getCalls()) {
            if (call.getState() == Call.STATE_SELECT_PHONE_ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnects every call still waiting for account selection.
     */
    public static void cancelPhoneAccountSelection() {
        if (singleton == null) {
            return;
        }
        for (final Call call : singleton.getCalls()) {
            if (call.getState() == Call.STATE_SELECT_PHONE_ACCOUNT) {
                call.disconnect();
            }
        }
    }

    @Override
    public void onCallAudioStateChanged(final CallAudioState state) {
        super.onCallAudioStateChanged(state);

        // Reads the route through getCallAudioState instead of the parameter, then tells listeners
        // whether the speaker is on.
        final boolean speakerOn = getCallAudioState().getRoute() == CallAudioState.ROUTE_SPEAKER;

        final Intent intent = new Intent(ACTION_SET_SPEAKER_CHANGED);
        intent.putExtra(EXTRA_VALUE, speakerOn);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    @Override
    public void onCallRemoved(final Call call) {
        notificationLookup.invalidate();
        super.onCallRemoved(call);
        // The callback is removed first, so the removed call reports no further state changes.
        unregisterCallCallback(call);

        final String phoneNum = getPhoneNumber(call);
        // A blocked call is counted when added, and its removal comes through here as well. The
        // clamp keeps the counter at zero or above.
        counterCalls = Math.max(counterCalls - 1, 0);

        // This branch handles removal of the refused next call while the other call is still
        // ringing or started. It consumes the flag and returns without touching state, the
        // ringtone or the notification.
        if (pref.isEnabledRejectNextCalls()
                && isExistsNextCall
                && (isStateRinging()
                    || isStateStarted())) {

            isExistsNextCall = false;
            final String missedPhoneNumber = phoneNumberNextCall;
            phoneNumberNextCall = null;
            if (!TextUtils.isEmpty(missedPhoneNumber)) {
                // The call log entry is marked as missed 1000 ms later on the main handler.
                // onDestroy drops the pending task if the service goes first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TelephonyService.setLastCallLogAsMissed(getApplicationContext(), missedPhoneNumber);
                    }
                }, 1000);
            }
            return;
        }

        // Another call is still live, so its state, ringtone and notification are left alone.
        if (state != STATE_INCOMING_MISSED && !getCalls().isEmpty()) {
            return;
        }

        // Runs only for the last call, or after a missed state.
        stopRingtone();

        // Outgoing wins whenever isOutgoingCall is set. A missed incoming call gets the delayed
        // notification and no state change, so the state stays STATE_INCOMING_MISSED, which counts
        // as idle.
        synchronized (sync) {
            if (isOutgoingCall) {
                runStateChanged(phoneNum, STATE_OUTGOING_FINISHED);
            }
            else if (state == STATE_INCOMING_MISSED) {
                showMissedCallNotificationDelayed(call, 1000);
            }
            else {
                runStateChanged(phoneNum, STATE_INCOMING_FINISHED);
            }
        }
    }

    /**
     * The number is read from the call when the task runs, not when it is posted.
     */
    private void showMissedCallNotificationDelayed(final Call call, final long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String phoneNum = getPhoneNumber(call);
                showMissedCallNotification(getApplicationContext(), phoneNum);
            }
        }, delayMillis);
    }

    @Override
    public void onConnectionEvent(Call call, String event, Bundle extras) {
        super.onConnectionEvent(call, event, extras);
    }

    @Override
    public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        super.onCanAddCallChanged(canAddCall);
    }

    @Override
    public void onSilenceRinger() {
        // Silencing the ringer also stops the ringtone that SoundSystem plays itself.
        super.onSilenceRinger();
        stopRingtone();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so static queries see the service from the start.
        InCallServiceImpl.singleton = InCallServiceImpl.this;

        // The receiver, handler, sound system and preferences must all exist before calls arrive,
        // because onCallAdded and the command handlers use them.
        registerReceiver();

        this.handler = new Handler(Looper.getMainLooper());

        soundSystem = new SoundSystem(this);

        pref = new LocalPreferences(getApplicationContext());
        // Records that the service is running; onDestroy resets it.
        pref.setInCallServiceStarted(true);
    }

    @Override
    public void onDestroy() {
        // Teardown order: silence, stop lookups, reset preferences, unregister the receiver and
        // call callbacks, unpublish, then drop queued tasks.
        stopRingtone();
        notificationLookup.close();

        if (pref != null) {
            pref.setInCallServiceStarted(false);
            pref.setListenerColor(null);
            pref = null;
        }

        unregisterReceiver();
        clearUnregisteredCallCallbacks();

        InCallServiceImpl.singleton = null;

        if (handler != null) {
            // Removing every pending message also drops queued DTMF stops, missed-call
            // notifications and call-log updates.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    /**
     * Metoda powinna być używana tylko w skutek wykonania ACTION_PLAY_TONE
     */
    public void runPlayTone(final char digit) {
        // Only DTMF characters are played. Each tone is stopped DELAY_MILLIS_STOP_TONE later on
        // the main handler.
        if ((digit >= '0' && digit <= '9') || digit == '*' || digit == '#') {
            final List<Call> calls = getCalls();
            if (calls == null || calls.isEmpty()) {
                return;
            }

            // With several calls, only the first one returned by getCalls receives the tone.
            final Call call = calls.get(0);
            call.playDtmfTone(digit);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    call.stopDtmfTone();
                }
            }, DELAY_MILLIS_STOP_TONE);
        }
    }

    /**
     * Stops the ringtone and disconnects every current call, not only the ringing one.
     */
    public void runRejectCalls() {
        stopRingtone();

        final List<Call> calls = getCalls();
        for (Call call : calls) {
            call.disconnect();
        }

        // The wake lock is released and the notification removed directly, without waiting for
        // Telecom to report the disconnects.
        UtilSystemAndroid.wakeLockOff();

        InCallServiceImpl.cancelNotificationCall(this);
    }
}
