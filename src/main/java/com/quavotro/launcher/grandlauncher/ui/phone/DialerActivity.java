/*
 * Runs the call screen for incoming and outgoing calls and can show it over the lock screen. Each
 * intent goes through getDataFromIntent, which picks the call state and phone number from
 * notification actions, from dial actions or from extras; setCallInfo then updates the caller
 * label, the buttons and the contact photo, and starts a background contact lookup. An outgoing
 * call waits in pendingOutgoingCall until phone permissions, the default-dialer result and SIM
 * account selection all let runCallTo place it through TelecomManager. Later state changes arrive
 * in onPhoneCallStateChanged, which closes the screen when a call ends. onResume checks the state
 * against the InCallServiceImpl singleton. The activity also refreshes a clock, animates the
 * battery icon while charging and offers a tone keypad during a call.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotro.grandphone.phone.LocalPhoneCallsReceiver;
import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoBinder;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.CallerInfoLayout;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton;
import com.quavotro.launcher.grandlauncher.ui.core.PhoneKeyboard;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.LatestTaskRunner;

public class DialerActivity extends ProximitySensorActivity {
    @SuppressWarnings("unused")
    private static final String TAG = DialerActivity.class.getSimpleName();

    /**
     * Static flag that other classes can read: set to true only in onWindowFocusChanged when the
     * window has focus and is not finishing, and set back to false in onPause.
     */
    public static boolean isVisible;

    // -123: brak znanego stanu rozmowy
    private int state = InCallServiceImpl.STATE_NONE;
    /**
     * True from a dial intent with a non-empty number until runCallTo is reached or the request is
     * cancelled. It survives recreation through onSaveInstanceState, and each failed check in
     * tryStartOutgoingCall leaves it set so a later callback can retry.
     */
    private boolean pendingOutgoingCall;
    /**
     * Latches to true once the service singleton reports a state other than STATE_NONE. onResume
     * uses it to close the screen after that service has gone idle or disappeared.
     */
    private boolean callServiceObserved;
    /**
     * Stops a second contact lookup for the same number while one is running; cleared on pause, on
     * a number change, on a finished state and when the result arrives.
     */
    private boolean callerLookupPending;
    /**
     * True after a lookup for displayedCallerNumber completed without an error, even when no
     * contact matched, so the lookup is not repeated for that number.
     */
    private boolean callerNameResolved;
    /**
     * Number that the label, photo and lookup currently belong to; when setCallInfo gets a
     * different number, the name and both lookup flags are reset.
     */
    private String displayedCallerNumber;
    private String displayedCallerName;

    // TextView
    private TextView tvDialerCallerName;
    private TextView tvDialerCallerNumber;
    /**
     * Tones typed on the keypad during the call: each key appends its label, and a click on the
     * number field drops the last character.
     */
    private String phoneNumberTones = "";

    // View
    private RelativeLayout includeKeyboardPhone;
    private LinearLayout llDialerMain;
    private LinearLayout llDialerButtonsSpeakerTones;

    // Buttons
    private MyButton btnAnswer;
    private MyButton btnReject;
    private MyButton btnOptions;
    private MyButton btnSpeaker;
    private MyButton btnTones;
    private Button btnTonesCancel;
    private Button btnTonesCall;

    // boolean
    private boolean isShowOptionsDuringCallOn;

    /**
     * Text size of tvTime read from the layout in init and passed to every clock refresh.
     */
    private float defaultTextSizeClockMainMenu;

    // interface, anonymous implementation
    private Runnable runnableUpdateUIDateTime;

    /**
     * Looked up only when an accelerometer exists and is enabled, so it stays null otherwise;
     * every use is guarded by isProximitySimulatorStarted.
     */
    private RelativeLayout rlBlackScreenProximitySimulator;

    /**
     * Binds the caller photo; its resume, pause and close calls follow this activity's onResume,
     * onPause and onDestroy.
     */
    private ContactPhotoBinder callerPhotos;
    /**
     * Must exist before getDataFromIntent runs, because that method calls reset and dismiss on it.
     */
    private OutgoingAccountSelection outgoingAccountSelection;
    private ImageView ivDialerCallerPhoto;
    private CallerInfoLayout callerInfo;
    /**
     * True from the start of onResume until onPause. It gates contact lookup, photo binding and
     * the battery animation, and lookup results that arrive while it is false are dropped.
     */
    private boolean callerScreenResumed;
    /**
     * Results are posted back through runOnUiThread; invalidate is called on pause, on a number
     * change and on finished states, and close is called in onDestroy.
     */
    private final LatestTaskRunner<DbContact> callerLookup =
            new LatestTaskRunner<>(this::runOnUiThread);

    /**
     * Index into BATTERY_CHARGING_LEVELS; every 500 ms it moves on with wrap-around, for example
     * frame 4 becomes (4+1)%5 = 0.
     */
    private int batteryChargingFrame;
    private static final int[] BATTERY_CHARGING_LEVELS = {0, 15, 50, 80, 100};

    /**
     * Bundle keys for the two flags that must outlive recreation.
     */
    private static final String STATE_PENDING_OUTGOING_CALL = "pendingOutgoingCall";
    private static final String STATE_CALL_SERVICE_OBSERVED = "callServiceObserved";
    /**
     * Scheme prefix removed from a decoded dial URI to get the bare number.
     */
    private static final String PREFIX_TEL = "tel:";

    /**
     * Created in setKeyboardTones and read by the keypad listener through getPhoneKeyboard.
     */
    private PhoneKeyboard phoneKeyboard;

    // ---------------------------------------------------------------------------------------------
    // Wywoływane przez klasy wywołań zwrotnych z pakietu unnamed.

    public static void accessTryStartOutgoingCall(DialerActivity activity) {
        activity.tryStartOutgoingCall();
    }

    public static void accessCancelWaitingPhoneAccount(DialerActivity activity) {
        activity.cancelWaitingPhoneAccount();
    }

    public static void accessCancelOutgoingRequest(DialerActivity activity) {
        activity.cancelOutgoingRequest();
    }

    public static void accessSelectWaitingPhoneAccount(DialerActivity activity) {
        activity.selectWaitingPhoneAccount();
    }

    /**
     * Runs the contact query on whatever thread calls it; any exception from the query passes to
     * the caller.
     */
    public static DbContact accessQueryContactByNumber(DialerActivity activity, String phoneNumber) throws Exception {
        return activity.queryContactByNumber(phoneNumber);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 8.1 on, the activity methods keep the screen on and show it over the lock
        // screen; older releases use window flags, which also dismiss the keyguard and keep the
        // screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // init must run right after setContentView, because every view lookup and button setup
        // happens there.
        setContentView(R.layout.layout_dialer);
        init();

        outgoingAccountSelection = new OutgoingAccountSelection(this,
                getString(R.string.gl_outgoing_sim), getStringCustom(R.string.gl_cancel));

        // May call finish (fake call or empty number), yet onCreate still goes on to restore saved
        // flags.
        getDataFromIntent(getIntent());

        // The pending outgoing call is restored only when no other call blocks account selection,
        // so a recreated screen does not redial while another call is in the way.
        if (savedInstanceState != null) {
            callServiceObserved = savedInstanceState.getBoolean(STATE_CALL_SERVICE_OBSERVED, false);
            if (!InCallServiceImpl.hasCallPreventingAccountSelection()) {
                pendingOutgoingCall = savedInstanceState.getBoolean(
                        STATE_PENDING_OUTGOING_CALL, false);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that later getIntent calls, such as the state extra written in
        // onResume, see the newest intent.
        setIntent(intent);
        getDataFromIntent(intent);
    }

    /**
     * Binds the views and sets up the buttons; it reads pref and the accelerometer flags, so it
     * must run after super.onCreate.
     */
    private void init() {
        // LinearLayout

        llTop = findViewById(R.id.llTop);
        llSignalBattery = findViewById(R.id.llSignalBattery);

        // TextView

        tvTime = findViewById(R.id.tvTime);

        // The size is taken only while the field is still 0, so the first value read from the
        // layout is kept.
        if (defaultTextSizeClockMainMenu == 0f) {
            // set default size
            defaultTextSizeClockMainMenu = tvTime.getTextSize();
        }

        tvDate = findViewById(R.id.tvDate);

        // ImageView

        ivBattery = findViewById(R.id.ivBattery);
        ivSignal = findViewById(R.id.ivSignal);

        // layoutDialer

        callerInfo = findViewById(R.id.callerInfo);
        tvDialerCallerName = findViewById(R.id.tvDialerCallerName);
        tvDialerCallerNumber = findViewById(R.id.tvDialerCallerNumber);
        llDialerButtonsSpeakerTones = findViewById(R.id.llDialerButtonsSpeakerTones);
        ivDialerCallerPhoto = findViewById(R.id.ivDialerCallerPhoto);
        callerPhotos = new ContactPhotoBinder(this);

        // button
        btnAnswer = findViewById(R.id.btnDialerAnswer);
        setButtonNormal(btnAnswer, getStringCustom(R.string.gl_answer), R.drawable.call_accept);
        setOnClickListener(btnAnswer);

        btnReject = findViewById(R.id.btnDialerReject);
        setButtonNormal(btnReject, getStringCustom(R.string.gl_reject), R.drawable.call_reject);
        setOnClickListener(btnReject);

        btnOptions = findViewById(R.id.btnDialerOptions);
        setButtonNormal(btnOptions, getStringCustom(R.string.gl_options), R.drawable.settings);
        // Stays hidden until setControlsCall shows it for an outgoing ringing call or a started
        // call.
        btnOptions.setVisibility(View.GONE);
        setOnClickListener(btnOptions);

        btnSpeaker = findViewById(R.id.btnDialerSpeaker);
        setButtonNormal(btnSpeaker, getStringCustom(R.string.gl_speaker), R.drawable.volume_on);
        setOnClickListener(btnSpeaker);

        btnTones = findViewById(R.id.btnDialerTones);
        setButtonNormal(btnTones, getStringCustom(R.string.label_tones), -1);
        setOnClickListener(btnTones);
        setOnLongClickListener(btnTones);

        // Smaller text for small and normal screens; other screen sizes keep the size set in the
        // layout.
        if (UtilSystemAndroid.isScreenSmall(this)) {
            btnTones.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        } else if (UtilSystemAndroid.isScreenNormal(this)) {
            btnTones.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        }

        // dialer keyboard

        llDialerMain = findViewById(R.id.llDialerMain);
        includeKeyboardPhone = findViewById(R.id.includeKeyboardPhone);
        btnTonesCancel = includeKeyboardPhone.findViewById(R.id.btnCancel);
        btnTonesCall = includeKeyboardPhone.findViewById(R.id.btnCall);
        // The call key is hidden because this keypad only sends tones during the current call; its
        // click is ignored in the listener as well.
        btnTonesCall.setVisibility(View.GONE);
        setKeyboardTones();
        setOnClickListener(includeKeyboardPhone);

        isAlwaysOnTop = pref.isAlwaysOnTop();

        // When the options button is disabled in prefs, the caller name wraps its content;
        // onResume later replaces the flag with pref.isSpeakerDuringCallOn.
        if (!pref.isShowOptions()) {
            isShowOptionsDuringCallOn = true;
            tvDialerCallerName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Starting layout: the caller number line is shown, and the speaker and tones buttons are
        // hidden.
        showButtonsSpeakerAndTones(false);

        if (isExistsSensorAccelerometer && isEnabledSensorAccelerometer) {
            // proximity sensor simulator
            rlBlackScreenProximitySimulator = findViewById(R.id.rlBlackScreenProximitySimulator);
        }
    }


    @Override
    public void onResume() {
        // Set before setCallInfo at the end of this method and before
        // updateBatteryChargingAnimation, because both check it.
        callerScreenResumed = true;
        final InCallServiceImpl callService = InCallServiceImpl.singleton;
        // A missing service counts as STATE_NONE.
        final int serviceState = callService == null ? InCallServiceImpl.STATE_NONE : callService.getState();

        // Takes the live service state and also writes it into the current intent's extras.
        if (serviceState != InCallServiceImpl.STATE_NONE) {
            callServiceObserved = true;
            state = serviceState;
            getIntent().putExtra("com.quavotro.intent.extra.state", serviceState);
        }

        // Closes the screen when the service was seen and is now gone or idle, or when the screen
        // was paused and the phone is idle, unless an outgoing request is pending or the service
        // is waiting for account selection. super.onResume still runs after finish.
        if ((callServiceObserved
                && (callService == null || serviceState != InCallServiceImpl.STATE_NONE && callService.isStateIdle()))
                || (paused && isPhoneCallIdle()))
            if (!pendingOutgoingCall && !InCallServiceImpl.isSelectingPhoneAccount()) {
                removeMoveToFront();
                finish();
            }

        super.onResume();
        callerPhotos.resume();
        callerInfo.setPhotoFrame(
                getResources().getDimension(R.dimen.radius_button),
                getResources().getDimension(R.dimen.stroke_width_button),
                pref.getColorButtonEdge());

        registerReceivers();
        updateBatteryChargingAnimation();
        registerPhoneInfo();

        // Order of precedence: an account selection requested by the service comes first, then a
        // pending outgoing call; permissions are checked only when no call is active or ringing.
        if (InCallServiceImpl.isSelectingPhoneAccount()) {
            selectWaitingPhoneAccount();
        } else if (pendingOutgoingCall) {
            tryStartOutgoingCall();
        } else if (!isCallActiveOrRinging()) {
            checkPermissionsPhone();
        }

        startUpdateUIDateTime();
        startSensorProximity(true, false);

        // On this keypad the cancel key is labelled OK, and pressing it only hides the keypad.
        btnTonesCancel.setText(getStringCustom(R.string.gl_ok));

        isShowOptionsDuringCallOn = pref.isSpeakerDuringCallOn();
        runShowOptionsDuringCall();

        // Skipped after finish above, so no lookup is started for a closing screen.
        if (!isFinishing())
            setCallInfo(state, phoneNumber);
    }

    @Override
    public void onPause() {
        // Zapamiętaj, że usługa połączeń zgłosiła rozmowę.
        final InCallServiceImpl callService = InCallServiceImpl.singleton;
        // Same latch as in onResume; it catches a call that started and was reported while the
        // screen was in front.
        if (callService != null && callService.getState() != InCallServiceImpl.STATE_NONE) {
            callServiceObserved = true;
        }
        callerScreenResumed = false;
        // Stops the charging animation; updateBatteryChargingAnimation restarts it from frame 0 on
        // resume.
        handler.removeCallbacks(updateBatteryCharging);
        // Drops the running lookup so a late result is not applied while paused, and clearing the
        // pending flag lets the next resume submit a new lookup.
        callerLookupPending = false;
        callerLookup.invalidate();
        callerPhotos.pause();

        super.onPause();
        isVisible = false;
        unregisterReceivers();

        isAlwaysOnTop = pref.isAlwaysOnTop();

        unregisterPhoneInfo();
        showNotificationPhoneBackground();
        stopSensorProximity();
        stopUpdateUIDateTime();
    }

    @Override
    public void finish() {
        // Every path that closes the screen also cancels the call notification, and
        // finishAndRemoveTask also takes the task out of the recent apps list.
        canShowSystem = true;
        // Usuń powiadomienie o rozmowie.
        InCallServiceImpl.cancelNotificationCall(this);
        super.finishAndRemoveTask();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateBatteryCharging);
        callerLookup.close();
        callerPhotos.close();
        stopUpdateUIDateTime();
        // Releases the wake lock that getDataFromIntent takes while a call is ringing.
        UtilSystemAndroid.wakeLockOff();

        super.onDestroy();
    }

    private DbContact queryContactByNumber(String phoneNumber) throws Exception {
        return UtilContacts.getContactByNumber(getApplicationContext(), phoneNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PENDING_OUTGOING_CALL, pendingOutgoingCall);
        outState.putBoolean(STATE_CALL_SERVICE_OBSERVED, callServiceObserved);
        super.onSaveInstanceState(outState);
    }

    /**
     * CALL, VIEW and DIAL are all handled the same way: each becomes an outgoing call request that
     * is placed after the checks in tryStartOutgoingCall.
     */
    private static boolean isActionPhoneOutgoingCall(Intent intent) {
        return intent != null && (Intent.ACTION_CALL.equals(intent.getAction())
                || Intent.ACTION_VIEW.equals(intent.getAction())
                || Intent.ACTION_DIAL.equals(intent.getAction()));
    }

    private boolean isActionCallAccept(Intent intent) {
        return intent != null
                && InCallServiceImpl.ACTION_CALL_ACCEPT.equals(intent.getAction());
    }

    private boolean isActionCallReject(Intent intent) {
        return intent != null
                && InCallServiceImpl.ACTION_CALL_REJECT.equals(intent.getAction());
    }

    /**
     * Accept, reject and full-screen actions all come from the call notification; the full-screen
     * action only shows the screen.
     */
    private boolean isActionFromNotificationCall(Intent intent) {
        return isActionCallAccept(intent)
                || isActionCallReject(intent)
                || isActionNotificationFullScreen(intent);
    }

    private boolean isActionNotificationFullScreen(Intent intent) {
        return intent != null
                && "com.quavotro.launcher.grandlauncher.action.NOTIFICATION_FULL_SCREEN".equals(intent.getAction());
    }

    private boolean isActionNotificationFullScreenDelete(Intent intent) {
        return intent != null
                && "com.quavotro.launcher.grandlauncher.action.NOTIFICATION_FULL_SCREEN_DELETE"
                .equals(intent.getAction());
    }

    /**
     * Treats the call as in progress when the local state is set, when it is ringing or started,
     * or when the service is not idle.
     */
    private boolean isCallActiveOrRinging() {
        return state != InCallServiceImpl.STATE_NONE
                || isRinging()
                || isCallStarted()
                || !InCallServiceImpl.isIdle();
    }

    /**
     * Only checks whether the "fake" extra is present; its value is ignored.
     */
    private boolean isFakeCall(Intent intent) {
        return intent.hasExtra("fake");
    }

    /**
     * Sorts intents into three paths: notification actions (number, state, then accept or reject),
     * dial actions (a new outgoing request), and all other intents (state and number taken
     * straight from extras). Afterwards it manages the wake lock and refreshes the caller info.
     */
    private void getDataFromIntent(Intent intent) {
        // Porzuć oczekujące połączenie wychodzące, gdy inna rozmowa blokuje wybór konta.
        if (!isActionPhoneOutgoingCall(intent)
                && InCallServiceImpl.hasCallPreventingAccountSelection()) {
            pendingOutgoingCall = false;
            outgoingAccountSelection.dismiss();
        }
        // On the notification path the number is applied only when none is known yet, and the
        // state extra overrides the current state only when it is set.
        if (isActionFromNotificationCall(intent)) {
            removeMoveToFront();
            final String notificationPhoneNumber = intent.getStringExtra("com.quavotro.intent.extra.phone_number");
            InCallServiceImpl.cancelNotificationCall(this);
            applyPhoneNumber(notificationPhoneNumber);

            int notificationState = intent.getIntExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_NONE);
            if (notificationState != InCallServiceImpl.STATE_NONE) {
                state = notificationState;
            }

            if (isActionCallAccept(intent)) {
                acceptCall();
            } else if (isActionCallReject(intent)) {
                rejectCall();
            }
        } else if (isActionPhoneOutgoingCall(intent)) {
            // A fake dial request never places a call: it shows a success toast only when this app
            // is the default dialer, then closes the screen.
            if (isFakeCall(intent)) {
                if (UtilSystemAndroid.isDefaultActionDialer(this, getPackageName())) {
                    toast(getStringCustom(R.string.gl_action_success), true);
                }
                finish();
                return;
            }

            // The state is set to outgoing ringing before anything is placed, and the account
            // selection helper is reset for the new request.
            state = InCallServiceImpl.STATE_OUTGOING_RINGING;
            outgoingAccountSelection.reset();
            phoneNumber = getPhoneNumberFromIntent(intent);
            // An empty number closes the screen; for example data "tel:" gives "" and so finishes.
            pendingOutgoingCall = !TextUtils.isEmpty(phoneNumber);
            if (!pendingOutgoingCall) {
                finish();
                return;
            }
        } else {
            // On other intents the state comes from the extra and falls back to STATE_NONE when
            // the extra is missing.
            state = intent.getIntExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_NONE);
            applyPhoneNumber(intent.getStringExtra("com.quavotro.intent.extra.phone_number"));
        }

        if (state != InCallServiceImpl.STATE_NONE) {
            // A missed call only releases the wake lock and leaves the caller info as it is.
            if (state == InCallServiceImpl.STATE_INCOMING_MISSED) {
                UtilSystemAndroid.wakeLockOff();
                return;
            }

            // The wake lock is taken only when the phone is not idle and the service reports
            // ringing.
            if (!isPhoneCallIdle() && InCallServiceImpl.isRinging()) {
                UtilSystemAndroid.wakeLockOn(getApplicationContext(), false);
            }

            setCallInfo(state, phoneNumber);
        } else
            UtilSystemAndroid.wakeLockOff();
    }

    /**
     * Decodes the data URI and returns what follows "tel:"; for example "tel:%2B1%20555" decodes
     * to "tel:+1 555" and gives "+1 555". A missing URI or any other scheme gives "".
     */
    private String getPhoneNumberFromIntent(Intent intent) {
        String dialDataString = intent.getDataString();

        if (!TextUtils.isEmpty(dialDataString)) {
            dialDataString = Uri.decode(dialDataString);
        }

        if (!TextUtils.isEmpty(dialDataString) && dialDataString.startsWith(PREFIX_TEL)) {
            return dialDataString.substring(PREFIX_TEL.length());
        }

        return "";
    }

    private void applyPhoneNumber(String phoneNumber) {
        // Ustaw numer tylko wtedy, gdy nie jest jeszcze znany, a nowy nie jest pusty.
        if (TextUtils.isEmpty(this.phoneNumber) && !TextUtils.isEmpty(phoneNumber)) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Once permission is granted, a waiting outgoing call is retried and the phone listeners are
     * registered.
     */
    @Override
    public void onPermissionsPhoneGranted() {
        super.onPermissionsPhoneGranted();
        tryStartOutgoingCall();
        registerPhoneInfo();
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the phone permission request is denied, a dialog explaining the permission is
        // shown.
        if (requestCode == Permissions.REQUEST_PERMISSIONS_PHONE && !Permissions.isPermissionsResultsGranted(grantResults)) {
            showDialogPermissionPhone();
        }
    }

    @Override
    public void onDefaultDialerResult(boolean resultOk) {
        super.onDefaultDialerResult(resultOk);
        // Becoming the default dialer is one of the conditions a waiting call may need, so a
        // positive result retries it.
        if (resultOk) tryStartOutgoingCall();
    }

    /**
     * Conditions are checked in order, and the first failure ends the attempt while leaving
     * pendingOutgoingCall set for a later retry. Emergency numbers skip account selection;
     * otherwise ensure gets this method and cancelOutgoingRequest as the follow-up actions. The
     * flag is cleared before runCallTo, so re-entering here cannot place the call twice.
     */
    private void tryStartOutgoingCall() {
        if (!isFinishing()
                && pendingOutgoingCall
                && !InCallServiceImpl.hasCallPreventingAccountSelection()
                && checkPermissionsPhone()
                && (PhoneNumberUtils.isEmergencyNumber(phoneNumber)
                || outgoingAccountSelection.ensure(
                this::tryStartOutgoingCall,
                this::cancelOutgoingRequest))) {
            pendingOutgoingCall = false;
            runCallTo(phoneNumber);
        }
    }

    /**
     * Used when the service waits for an account for a call; once ensure succeeds, the resolved
     * account is handed to the service, and a SecurityException cancels the selection instead.
     */
    private void selectWaitingPhoneAccount() {
        if (isFinishing()
                || !InCallServiceImpl.isSelectingPhoneAccount()
                || !outgoingAccountSelection.ensure(
                this::selectWaitingPhoneAccount,
                this::cancelWaitingPhoneAccount)) {
            return;
        }

        try {
            InCallServiceImpl.selectPhoneAccount(OutgoingAccountSelection.resolve(this));
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot select outgoing account", e);
            cancelWaitingPhoneAccount();
        }
    }

    /**
     * Builds a tel URI from the number. Emergency numbers are placed without an account extra, and
     * other numbers carry the resolved account when there is one. If placing the call is refused,
     * the user gets a failure toast and the screen closes.
     */
    private void runCallTo(String phoneNumber) {
        final Uri uri = Uri.fromParts("tel", phoneNumber, null);
        final Bundle extras = new Bundle();
        final TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

        try {
            if (!PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
                final PhoneAccountHandle account = OutgoingAccountSelection.resolve(this);
                if (account != null) {
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
                }
            }
            telecomManager.placeCall(uri, extras);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot place outgoing call", e);
            toast(R.string.gl_action_failed, true);
            finish();
        }
    }

    /**
     * Tells the service to stop waiting for an account; if another call still blocks account
     * selection the screen stays open, otherwise the outgoing request is dropped and the screen
     * closes.
     */
    private void cancelWaitingPhoneAccount() {
        InCallServiceImpl.cancelPhoneAccountSelection();
        if (InCallServiceImpl.hasCallPreventingAccountSelection()) {
            return;
        }
        cancelOutgoingRequest();
    }

    private void cancelOutgoingRequest() {
        pendingOutgoingCall = false;
        finish();
    }

    private boolean isCallStarted() {
        return state == InCallServiceImpl.STATE_INCOMING_STARTED
                || state == InCallServiceImpl.STATE_OUTGOING_STARTED;
    }

    private boolean isRinging() {
        return state == InCallServiceImpl.STATE_INCOMING_RINGING
                || state == InCallServiceImpl.STATE_OUTGOING_RINGING;
    }

    private void showNotificationPhoneBackground() {
        toggle:
        {
            if (isRinging()) {
                break toggle;
            }
            if (isCallStarted()) {
                break toggle;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The started flag is read from prefs, not from the service singleton.
     */
    public boolean isInCallServiceStarted() {
        return pref.isInCallServiceStarted();
    }

    /**
     * Does nothing but log when the in-call service is not marked as started. After answering, it
     * removes the notification and applies the speaker and options preference.
     */
    public void acceptCall() {
        if (isInCallServiceStarted()) {
            InCallServiceImpl.acceptCall(this);
            getIntent().putExtra("com.quavotro.intent.extra.state", -5);
            InCallServiceImpl.cancelNotificationCall(this);

            isShowOptionsDuringCallOn = pref.isSpeakerDuringCallOn();
            runShowOptionsDuringCall();
        } else
            Log.e(TAG, "acceptCall: incall service is not active");
    }

    /**
     * Clears the pending call and sets the state to STATE_NONE, so onStop will not post a call
     * notification, then closes the screen after 500 ms.
     */
    public void rejectCall() {
        pendingOutgoingCall = false;
        if (isInCallServiceStarted()) {
            InCallServiceImpl.rejectCall(this);
        } else
            Log.e(TAG, "acceptCall: incall service is not active");

        state = InCallServiceImpl.STATE_NONE;
        finishDelayed(500);
    }

    // ---------------------------------------------------------------------------------------------
    // battery

    @Override
    public void onBatteryChanged(int level) {
        // Stores the real level so the icon can return to it when charging stops.
        super.onBatteryChanged(level);
        levelBattery = level;
        setImageBackgroundByPercentageBattery(ivBattery, level);
    }

    @Override
    public void onPowerConnected() {
        super.onPowerConnected();
        updateBatteryChargingAnimation();
    }

    @Override
    public void onPowerDisconnected() {
        super.onPowerDisconnected();
        updateBatteryChargingAnimation();
    }

    @Override
    public void onPhoneSignalStrengthChanged(int signalStrength) {
        super.onPhoneSignalStrengthChanged(signalStrength);
        // Negative strengths become -1 and others are capped at 100; for example 130 becomes 100
        // and -5 becomes -1.
        levelSignal = signalStrength < 0 ? -1 : Math.min(signalStrength, 100);
        setImageBackgroundByPercentageSignal(ivSignal, levelSignal);
    }

    @Override
    public void onPhoneCallStateChanged(int state, String phoneNumber) {
        super.onPhoneCallStateChanged(state, phoneNumber);

        // A call that blocks account selection cancels any pending outgoing request and closes its
        // selection prompt.
        if (InCallServiceImpl.hasCallPreventingAccountSelection()) {
            pendingOutgoingCall = false;
            outgoingAccountSelection.dismiss();
        }

        this.state = state;
        setCallInfo(state, phoneNumber);

        // A state change may mean the service now waits for an account, so the selection is
        // checked again.
        if (InCallServiceImpl.isSelectingPhoneAccount()) {
            selectWaitingPhoneAccount();
        }

        // Finished and missed states close the screen.
        if (state == InCallServiceImpl.STATE_INCOMING_FINISHED
                || state == InCallServiceImpl.STATE_INCOMING_MISSED
                || state == InCallServiceImpl.STATE_OUTGOING_FINISHED) {
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // speech

    @Override
    public void onSpeakerStarted() {
        super.onSpeakerStarted();
        // When the speech service is bound, it announces the ringing number.
        if (serviceRemoteSpeech != null) {
            serviceRemoteSpeech.runIncomingRinging(phoneNumber);
        }
    }

    @Override
    public void onPhoneSpeakerChanged(final boolean isPhoneSpeakerOn) {
        super.onPhoneSpeakerChanged(isPhoneSpeakerOn);

        // Posted to the UI thread because the button is changed here and this callback may arrive
        // on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSpeaker.setSelected(isPhoneSpeakerOn);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // sensors

    @Override
    public void onSensorProximityFar() {
        super.onSensorProximityFar();
        // Removes the black overlay that stands in for the screen while the proximity simulator
        // runs.
        if (isProximitySimulatorStarted()) {
            rlBlackScreenProximitySimulator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSensorProximityNear() {
        super.onSensorProximityNear();
        if (!isPhoneCallIdle()) {
            // The backlight goes off only during a started call or an outgoing ringing call, so an
            // incoming ringing call stays visible and can be answered.
            if (isPhoneCallStarted() || isPhoneCallRingingOutgoing()) {
                // gdy urządzenie jest w pobliżu, należy wyłączyć podświetlenie i ustawić ekran na CZARNY
                UtilSystemAndroid.setScreenBacklight(this, R.id.rlMain, false, true);

                if (isProximitySimulatorStarted()) {
                    rlBlackScreenProximitySimulator.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
    }

    @Override
    public boolean moveToFront() {
        // Not brought to the front while the service is idle; otherwise the screen is relaunched
        // with the current state and number.
        if (InCallServiceImpl.isIdle()) {
            return false;
        }
        if (super.moveToFront()) {
            LocalPhoneCallsReceiver.startDialerActivity(this, state, phoneNumber);
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isVisible = hasFocus && !isFinishing();
        if (isVisible) {
            InCallServiceImpl.cancelNotificationCall(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the screen is stopped during a ringing or started call, a notification is shown to
        // return to it.
        if (isRinging() || isCallStarted()) {
            canMoveToForeground = true;
            InCallServiceImpl.showNotificationCall(this, phoneNumber);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // button

    @Override
    public boolean onButtonClick(Button b) {
        // Every click still reaches super.onButtonClick after the local handling.
        if (b == btnAnswer) {
            acceptCall();
        } else if (b == btnReject) {
            rejectCall();
        } else if (b == btnTones) {
            showKeyboardTones();
        } else if (b == btnOptions) {
            isShowOptionsDuringCallOn = !isShowOptionsDuringCallOn;
            runShowOptionsDuringCall();
        } else if (b == btnSpeaker) {
            // Switches the speaker both in the audio helper and in the service, then reads the
            // state back so the button shows what actually took effect.
            final boolean isPhoneSpeakerOn = audio.isAudioSpeakerPhoneOn();
            audio.setAudioSpeaker(!isPhoneSpeakerOn);
            InCallServiceImpl.setSpeaker(this, !isPhoneSpeakerOn);

            final boolean speakerOn = audio.isAudioSpeakerPhoneOn();
            btnSpeaker.setSelected(speakerOn);
        } else if (b == btnTonesCancel) {
            hidePhoneKeyboard();
        }

        return super.onButtonClick(b);
    }

    /**
     * Finished and missed states only drop the lookup and leave the labels alone.
     */
    private void setCallInfo(int state, String phoneNumber) {
        switch (state) {
            case InCallServiceImpl.STATE_INCOMING_MISSED:
            case InCallServiceImpl.STATE_INCOMING_FINISHED:
            case InCallServiceImpl.STATE_OUTGOING_FINISHED:
                callerLookup.invalidate();
                callerLookupPending = false;
                return;
        }

        // A new number clears the photo, drops the old lookup and resets the name and both flags,
        // so a lookup for the new number can start.
        if (!TextUtils.equals(phoneNumber, displayedCallerNumber)) {
            callerPhotos.clear(ivDialerCallerPhoto);
            callerLookup.invalidate();
            displayedCallerNumber = phoneNumber;
            displayedCallerName = null;
            callerNameResolved = false;
            callerLookupPending = false;
        }

        String callerName = displayedCallerName;
        boolean isRegistered = false;

        // When there is no contact name, the label is the formatted number, and isRegistered is
        // true when that number without spaces passes isGlobalPhoneNumber; a number that formats
        // to nothing shows the unknown caller label instead.
        if (TextUtils.isEmpty(callerName)) {
            // Bez nazwy kontaktu pokaż sformatowany numer lub etykietę nieznanego rozmówcy.

            callerName = phoneNumber;
            callerName = UtilContacts.formatPhoneNumberHumanReadable(pref, callerName);

            if (!TextUtils.isEmpty(callerName)) {
                isRegistered = PhoneNumberUtils.isGlobalPhoneNumber(callerName.replace(" ", ""));
            } else
                callerName = getStringCustom(R.string.gl_unknown);
        }

        callerInfo.setCallerLabel(callerName, isRegistered);
        // An empty callerName hides the number line under the label.
        setControlsCall(state, "");

        // The photo and the contact lookup only run while the screen is resumed and not finishing,
        // and only for a known number.
        final boolean shouldResolveCaller = callerScreenResumed
                && !isFinishing()
                && !TextUtils.isEmpty(phoneNumber);

        if (shouldResolveCaller) {
            callerPhotos.bind(ivDialerCallerPhoto, phoneNumber);
        }

        if (!shouldResolveCaller
                || TextUtils.isEmpty(phoneNumber)
                || callerNameResolved
                || callerLookupPending) {
            return;
        }

        callerLookupPending = true;
        // The callback drops stale results (screen paused, finishing, destroyed, or number
        // changed). An error leaves callerNameResolved false so the next setCallInfo retries. A
        // match with an empty name keeps the number label but counts as resolved.
        callerLookup.submit(() -> queryContactByNumber(phoneNumber), (contact, error) -> {
            if (!callerScreenResumed
                    || isFinishing()
                    || isDestroyed()
                    || !TextUtils.equals(phoneNumber, displayedCallerNumber)) {
                return;
            }

            callerLookupPending = false;
            callerNameResolved = error == null;

            if (error != null) {
                Log.e(TAG, "Nie udało się rozpoznać rozmówcy", error);
            }
            if (contact != null && !TextUtils.isEmpty(contact.name)) {
                displayedCallerName = contact.name;
                callerInfo.setCallerLabel(contact.name, false);
            }
        });
    }

    /**
     * Hides the answer button for an outgoing ringing call or any started call. For example,
     * INCOMING_RINGING makes both the first and second flags false and keeps it, while
     * OUTGOING_RINGING and OUTGOING_STARTED hide it.
     */
    private void setControlsCall(int state, String callerName) {
        final boolean isCallRingingOutgoingOrStarted = state == InCallServiceImpl.STATE_OUTGOING_RINGING
                || state == InCallServiceImpl.STATE_OUTGOING_STARTED;
        final boolean isCallStarted = state == InCallServiceImpl.STATE_OUTGOING_STARTED
                || state == InCallServiceImpl.STATE_INCOMING_STARTED;
        final boolean isCallRingingIncoming = state == InCallServiceImpl.STATE_INCOMING_RINGING;

        if (isCallRingingOutgoingOrStarted
                && (state == InCallServiceImpl.STATE_OUTGOING_RINGING || isCallRingingIncoming)
                || isCallStarted) {
            btnAnswer.setVisibility(View.GONE);
            btnOptions.setVisibility(pref.isShowOptions() ? View.VISIBLE : View.INVISIBLE);

            if (!pref.isShowOptions()) {
                showButtonsSpeakerAndTones(false);
                setHeightCallerName(true);
            }
        }

        // An incoming ringing call registers answer and reject as a single focusable row, with
        // focus on the first button.
        if (isCallRingingIncoming) {
            // przydziel wszystkie przyciski jednocześnie z zachowaniem ich kolejności
            setArrayButtons(new int[][]{{R.id.btnDialerAnswer, R.id.btnDialerReject}});
            setButtonsFocusable(R.id.rlMain, true, getFirstButton());
        }

        if (TextUtils.isEmpty(callerName)) {
            tvDialerCallerNumber.setVisibility(View.GONE);
        } else {
            tvDialerCallerNumber.setVisibility(View.VISIBLE);
            tvDialerCallerNumber.setText(callerName);
        }

        updateCallOptionsVisibility();
    }

    /**
     * The container stays visible while it has a non-empty number line or a visible speaker or
     * tones button; otherwise it is GONE and takes no space.
     */
    private void updateCallOptionsVisibility() {
        final boolean isAnyOptionAvailable = tvDialerCallerNumber.getVisibility() == View.VISIBLE
                && !TextUtils.isEmpty(tvDialerCallerNumber.getText())
                || btnSpeaker.getVisibility() == View.VISIBLE
                || btnTones.getVisibility() == View.VISIBLE;

        llDialerButtonsSpeakerTones.setVisibility(isAnyOptionAvailable ? View.VISIBLE : View.GONE);
    }

    private void stopUpdateUIDateTime() {
        handler.removeCallbacks(runnableUpdateUIDateTime);
        runnableUpdateUIDateTime = null;
    }

    /**
     * The first refresh comes after 100 ms and then every 5 seconds. The null check prevents
     * scheduling twice, and stopUpdateUIDateTime sets the runnable to null so the next start
     * creates a new one.
     */
    private void startUpdateUIDateTime() {
        if (runnableUpdateUIDateTime == null) {
            runnableUpdateUIDateTime = new Runnable() {
                @Override
                public void run() {
                    // Date
                    updateCurrentDate(tvDate);

                    // Time
                    updateTimeOrOperatorName(tvTime, "",
                            false, defaultTextSizeClockMainMenu);

                    handler.postDelayed(this, 5000);
                }
            };
            handler.postDelayed(runnableUpdateUIDateTime, 100);
        }
    }

    /**
     * Applies the flag to the buttons and to the caller name height together, so the two stay in
     * step.
     */
    private void runShowOptionsDuringCall() {
        showButtonsSpeakerAndTones(isShowOptionsDuringCallOn);
        setHeightCallerName(isShowOptionsDuringCallOn);
    }

    private void setHeightCallerName(boolean isShowOptionsDuringCall) {
        ViewGroup.LayoutParams lp = tvDialerCallerName.getLayoutParams();

        if (lp != null) {
            // With options shown, the name fills its parent; otherwise it wraps its content.
            lp.height = isShowOptionsDuringCall
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            tvDialerCallerName.setLayoutParams(lp);
            tvDialerCallerName.postInvalidate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // keyboard

    /**
     * Przygotuj klawiaturę tonów wybierania.
     */
    private void setKeyboardTones() {
        phoneKeyboard = new PhoneKeyboard(includeKeyboardPhone, true);

        // Window, button and header colours are changed only when custom colours exist in prefs.
        if (pref.isExistsCustomColors()) {
            updateColorsWindow(includeKeyboardPhone);
            updateColorsButtons(includeKeyboardPhone, true);
            updateColorsHeader(phoneKeyboard.tvHeader, true);
        }

        btnTonesCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // One listener serves every key: a tap on the number field deletes the last tone, call is
        // ignored, cancel hides the keypad, chars switches mode, and any other key appends its
        // label and plays a tone for its first character. For example "12" plus key "3" gives
        // "123".
        View.OnClickListener keyboardOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int viewId = view.getId();

                if (viewId == R.id.etPhoneNumber) {
                    phoneNumberTones = BaseActivity.removeLastChar(phoneNumberTones);
                    return;
                }

                if (viewId == R.id.btnCall) return;

                if (viewId == R.id.btnCancel) {
                    hidePhoneKeyboard();
                    return;
                }

                if (viewId == R.id.btnChars) {
                    getPhoneKeyboard(DialerActivity.this).switchMode();
                    return;
                }

                final Button button = (Button) view;
                final String TONE = button.getText().toString();

                phoneNumberTones += TONE;
                setText(getPhoneKeyboard(DialerActivity.this).etPhoneNumber, phoneNumberTones, true);

                playTone(TONE.toCharArray()[0]);
            }
        };

        // The remove key is hidden because a tap on the number field already deletes.
        phoneKeyboard.btnRemove.setVisibility(View.GONE);
        phoneKeyboard.btn0.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn1.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn2.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn3.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn4.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn5.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn6.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn7.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn8.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btn9.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btnStar.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btnHash.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btnCall.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btnCancel.setOnClickListener(keyboardOnClickListener);
        phoneKeyboard.btnChars.setOnClickListener(keyboardOnClickListener);
    }

    /**
     * Static access used by the keypad listener, which is an anonymous class.
     */
    public static PhoneKeyboard getPhoneKeyboard(DialerActivity activity) {
        return activity.phoneKeyboard;
    }

    /**
     * Shows either the number line or the speaker and tones buttons, never both; the options
     * button's selected state matches the choice.
     */
    private void showButtonsSpeakerAndTones(boolean isShowOptionsDuringCall) {
        tvDialerCallerNumber.setVisibility(isShowOptionsDuringCall ? View.GONE : View.VISIBLE);
        btnSpeaker.setVisibility(isShowOptionsDuringCall ? View.VISIBLE : View.GONE);
        btnTones.setVisibility(!isShowOptionsDuringCall ? View.GONE : View.VISIBLE);
        btnOptions.setSelected(isShowOptionsDuringCall);
        updateCallOptionsVisibility();
    }

    /**
     * The close is posted on the shared handler, so it runs on that handler's thread after the
     * delay.
     */
    private void finishDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    /**
     * Swaps the main call panel for the keypad; hidePhoneKeyboard swaps them back.
     */
    private void showKeyboardTones() {
        isAlwaysOnTop = pref.isAlwaysOnTop();

        llDialerMain.setVisibility(View.GONE);
        includeKeyboardPhone.setVisibility(View.VISIBLE);
    }

    private void hidePhoneKeyboard() {
        llDialerMain.setVisibility(View.VISIBLE);
        includeKeyboardPhone.setVisibility(View.GONE);
    }

    @Override
    public void setImageBackgroundByPercentageBattery(ImageView view, int percentage) {
        // While charging, the icon shows the current animation frame's level instead of the real
        // percentage.
        super.setImageBackgroundByPercentageBattery(view,
                isBatteryCharging
                        ? BATTERY_CHARGING_LEVELS[batteryChargingFrame]
                        : percentage);
    }

    /**
     * Restarts from frame 0 and redraws right away. It is called on resume and on power connect or
     * disconnect, and it schedules frames only while resumed and charging.
     */
    private void updateBatteryChargingAnimation() {
        handler.removeCallbacks(updateBatteryCharging);
        batteryChargingFrame = 0;
        setImageBackgroundByPercentageBattery(ivBattery, levelBattery);

        if (callerScreenResumed && isBatteryCharging) {
            handler.postDelayed(updateBatteryCharging, 500);
        }
    }

    private final Runnable updateBatteryCharging = new Runnable() {
        @Override
        public void run() {
            // Stops scheduling itself once the screen is paused or power is disconnected.
            if (!callerScreenResumed || !isBatteryCharging) {
                return;
            }
            batteryChargingFrame = (batteryChargingFrame + 1) % BATTERY_CHARGING_LEVELS.length;
            setImageBackgroundByPercentageBattery(ivBattery, levelBattery);
            handler.postDelayed(this, 500);
        }
    };
}
