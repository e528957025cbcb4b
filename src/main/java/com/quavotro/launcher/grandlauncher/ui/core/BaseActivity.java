package com.quavotro.launcher.grandlauncher.ui.core;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.android.mms.transaction.DownloadManager;
import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.grandsms.mms.MmsUtil;
import com.quavotro.installer.core.License;
import com.quavotro.installer.core.LicensePolicy;
import com.quavotro.installer.core.UpdateErrors;
import com.quavotro.installer.core.UpdateListenerAdapter;
import com.quavotro.installer.core.UpdateTask;
import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoBinder;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.license.TrialOffline;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ColorPickerActivity;
import com.quavotro.launcher.grandlauncher.ui.FeaturesListActivity;
import com.quavotro.launcher.grandlauncher.ui.LayoutsListActivity;
import com.quavotro.launcher.grandlauncher.ui.OptionsActivity;
import com.quavotro.launcher.grandlauncher.ui.OptionsMainMenuActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.CallsListActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.OutgoingAccountSelection;
import com.quavotro.launcher.grandlauncher.ui.phone.PreferredPhoneSignal;
import com.quavotro.launcher.grandlauncher.ui.photo.GalleryActivity;
import com.quavotro.launcher.grandlauncher.ui.photo.PhotoBaseActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsDefaultsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SendSmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsListActivity;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.telephony.PhoneCallsReceiver;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.telephony.PhoneListener;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSdCard;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;
import com.quavotro.lib.utils.core.UtilString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen: common views (header, please-wait box, rename box), colours and custom
 * labels, the question, info and list screens with their results, permissions, default apps,
 * receivers, volume, licence and trial, updates and the companion apps.
 */
public class BaseActivity extends ContactsActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "BaseActivity";

    /**
     * Modes of the contact, number and name screens, sent as the type_result extra. The password
     * types also tell onPasswordCorrect which action waited for the password.
     */
    public enum TypeResult {
        None(0),
        NewSms(1),
        NewMms(2),
        SmsForward(3),
        Calls(4),
        ShortcutToContact(5),
        GetHelpNumber(6),
        SetMyPhoneNumber(7),
        AddContactName(8),
        EditContactName(9),
        EditContactNumber(10),
        EnterKeySerial(11),
        EnterLocationCommand(12),
        EnterNewPassword(13),
        EnterPasswordEditBlocked(14),
        EnterPasswordEditCall(15),
        EnterPasswordEditCalls(16),
        EnterPasswordEditContact(17),
        EnterPasswordEditContacts(18),
        EnterPasswordEditProfile(19),
        EnterPasswordOptionsPhoto(20),
        EnterPasswordOptionsPhotoMemory(21),
        EnterPasswordOptionsSms(22),
        GetNumberLocationGuardian(23),
        SAVE_PROFILE(24),
        KeyboardTones(25);

        private final int value;

        TypeResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Phone permissions asked together with Permissions.REQUEST_PERMISSIONS_PHONE (26).
     */
    public static final String[] PERMISSIONS_PHONE = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    private static final String[] PERMISSIONS_SMS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS
    };

    private static final String URL_UPDATE = "https://updates.example/pobierz/";
    private static final String ACTION_SMS_RECEIVED = "com.quavotro.lib.sms.action.SMS_RECEIVED";
    private static final String ACTION_CALL_STATE_CHANGED = "com.quavotro.intent.action.CALL_STATE_CHANGED";
    private static final String PACKAGE_VOICE_ASSISTANT = "com.quavotro.lib.voiceassistant";
    private static final long TIME_MILLIS_TRIAL = 30 * DateUtils.DAY_IN_MILLIS;

    // Request codes: those the screens' onActivityResult handlers read, and this class's own
    // (156, 159, 161, 162).
    private static final int REQUEST_DEFAULT_SMS = 154;
    private static final int REQUEST_DRAW_OVERLAY = 156;
    private static final int REQUEST_INFO = 157;
    private static final int REQUEST_ABOUT = 158;
    private static final int REQUEST_LIST = 159;
    private static final int REQUEST_QUESTION = 160;
    private static final int REQUEST_ENTER_SERIAL_KEY = 161;
    private static final int REQUEST_OPTIONS_MAIN_MENU = 162;
    private static final int REQUEST_MAIN_MENU_CHANGED = 163;
    private static final int REQUEST_PASSWORD = 165;
    private static final int REQUEST_DEFAULT_DIALER = 166;
    private static final int REQUEST_NOTIFICATIONS_ACCESS = 167;
    private static final int REQUEST_SD_CARD = 191;
    private static final int REQUEST_PRIVACY_POLICY = 192;
    private static final int REQUEST_INFO_DEFAULTS = 193;
    private static final int REQUEST_SETTINGS_DEFAULTS = 194;
    private static final int REQUEST_CONTACTS_PICK = 7437;
    private static final int REQUEST_ENTER_NUMBER = 7438;
    private static final int REQUEST_EDIT_CONTACT = 7439;
    private static final int REQUEST_CONTACTS = 7440;
    private static final int REQUEST_CALLS = 7450;

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected UtilAudio audio;
    protected RoleManager roleManager;
    protected UtilDeviceInfo deviceInfo;
    protected SensorManager sensorManager;
    protected Sensor sensorProximity;

    // Common views; rlMain, tvHeader and the please-wait box are bound by setContentView.
    protected ViewGroup rlMain;
    protected View alMain;
    protected TextView tvHeader, tvTime, tvDate, tvPleaseWait;
    protected ImageView ivBattery, ivSignal;
    protected LinearLayout llTop, llSignalBattery;
    protected TableRow trBlocked;
    protected EditText etRename;
    protected Button btnCancelRename, btnSaveRename;
    private Button btnPleaseWaitCancel;
    private FullscreenWindowInsets fullscreenInsets;

    // Current item of the list, contact, number and name screens.
    protected long id;
    protected int index, position, indexPage, type, state;
    protected long count, timeMillis;
    protected String name, phoneNumber = "", message, valueFeature, valueLayout;
    protected Uri uriMms;
    protected int selectedResId;
    @SuppressWarnings("rawtypes")
    protected List list = new ArrayList();
    protected ArrayList<DbMessage> messages = new ArrayList<>();
    protected HashMap<Integer, String> listMenu = new HashMap<>();

    // Counters.
    protected long countPhoneCallsMissed, countMessagesUnread, countReceived, countSent, countUnread;
    protected int countAppsNotifications;

    // Status of the battery, signal, sensors and screen.
    protected int levelBattery = Integer.MAX_VALUE, levelSignal = -1, levelVolume;
    protected boolean isBatteryCharging, isSensorProximityNear, isSensorProximityStarted;
    protected long timeMillisScreenOff;
    protected int screenWidthPx, screenHeightPx;

    // Settings read by loadPreferences.
    protected boolean isAlwaysOnTop, isFullScreen, isKeyboardTypeSystem, isLockScreenOn, isRejectCalls,
            isShowOptions, isVibra, isVisiblePhoneNumber, isSpeakerDuringCall, isEnabledVolumeSystem,
            isEnabledSensorAccelerometer, isEnabledSensorProximity, isExistsSensorAccelerometer,
            isExistsSensorProximity, isEnabledWindowIncomingCall, isEnabledWindowOutgoingCall,
            isEnabledVoiceIncomingCall, isEnabledVoiceMenu, isLocationEnabled, isPasswordEnabled,
            is24HourFormat, isCountryUsa, isLangArabic, isLangUkrainian;
    protected float fontScale = 1.0f;
    // OptionsActivity keeps the password it read here.
    protected String passwordForOptions;

    // Flags of the screens' flows.
    protected boolean canShowSystem, canMoveToForeground, canTalkHeaderAfterWindowOpen = true,
            canCheckPermissionsTrial = true, canCheckUpdateVoiceAssistant = true, canClearColorFilter,
            forceUpdateColors, forceUpdateCustomLang, isEditPasswordForOptions, paused;

    // Keyboard navigation (voice and arrow keys): rows of button ids.
    protected int[][] arrayButtons;
    protected int idButtonFocused;
    private boolean arrayButtonsFromLayout;

    protected UpdateTask taskUpdateVoiceAssistant;
    private UpdateTask taskUpdate, taskDownload;
    private License license;
    private TrialOffline trialOffline;
    private ContactPhotoBinder photoBinder;
    private GrandPhone grandPhone;
    private GrandSMS grandSms;
    private PreferredPhoneSignal phoneSignal;
    private PhoneInfo phoneInfo;
    private UtilUI ui;
    private final HashMap<Integer, Result> results = new HashMap<>();
    private BroadcastReceiver receiverSystem, receiverSms;
    private PhoneCallsReceiver receiverPhoneCalls;
    private final Runnable runnableMoveToFront = new Runnable() {
        @Override
        public void run() {
            moveToFront();
        }
    };

    // =============================================================================================
    // Lifecycle

    /**
     * The stored font scale is applied to every screen's resources.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        LocalPreferences preferences = new LocalPreferences(newBase);
        if (preferences.isExistsFontScale()) {
            Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            configuration.fontScale = preferences.getFontScale(1.0f);
            newBase = newBase.createConfigurationContext(configuration);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audio = new UtilAudio(this, handler, (AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
        }
        deviceInfo = new UtilDeviceInfo(pref);
        screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        screenHeightPx = getResources().getDisplayMetrics().heightPixels;
        loadPreferences();
        // Below Q the trial markers need the storage permission (request 29).
        if (canCheckPermissionsTrial) {
            initTrialOffline(true);
        }
    }

    /**
     * Binds the views that most layouts share.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        rlMain = findViewById(R.id.rlMain);
        tvHeader = findViewById(R.id.tvHeader);
        tvPleaseWait = findViewById(R.id.tvPleaseWait);
        btnPleaseWaitCancel = findViewById(R.id.btnPleaseWaitCancel);
        setOnClickListener(btnPleaseWaitCancel);
        fullscreenInsets = null;
        updateFullscreenWindowInsets();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.onActivityResume();
        paused = false;
        timeMillisScreenOff = 0;
        // Screens flagged by the font scale setting are rebuilt once.
        String name = getClass().getSimpleName();
        if (pref.isFlagRestartActivity(name)) {
            pref.removeFlagRestartActivity(name);
            recreate();
            return;
        }
        canShowSystem = false;
        loadPreferences();
        UtilUI.setFullscreen(this, isFullScreen);
        updateFullscreenWindowInsets();
        if (pref.isExistsCustomColors() || forceUpdateColors) {
            updateColors();
        }
        if (pref.isExistsCustomLang() || forceUpdateCustomLang) {
            onUpdateCustomLang();
            forceUpdateCustomLang = false;
        }
        if (photoBinder != null) {
            photoBinder.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.onActivityPause();
        paused = true;
        unregisterReceivers();
        if (photoBinder != null) {
            photoBinder.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!UtilSystemAndroid.isScreenOn(this)) {
            timeMillisScreenOff = System.currentTimeMillis();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnableMoveToFront);
        unregisterReceivers();
        unregisterPhoneInfo();
        if (photoBinder != null) {
            photoBinder.close();
        }
        if (grandPhone != null) {
            grandPhone.destroy();
        }
        if (grandSms != null) {
            grandSms.disconnect();
            grandSms.destroy();
        }
        if (ui != null) {
            ui.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reads the settings the screens keep in fields; runs on create and on every resume.
     */
    public void loadPreferences() {
        isAlwaysOnTop = pref.isAlwaysOnTop();
        isFullScreen = pref.isFullScreen();
        isKeyboardTypeSystem = pref.isKeyboardTypeSystem();
        isLockScreenOn = pref.isLockScreenOn();
        isRejectCalls = pref.isEnabledRejectNextCalls();
        isShowOptions = pref.isShowOptions();
        isVibra = pref.isVibra();
        isVisiblePhoneNumber = pref.isVisiblePhoneNumber();
        isSpeakerDuringCall = pref.isSpeakerDuringCallOn();
        isEnabledVolumeSystem = pref.isEnabledVolumeSystem();
        isEnabledSensorAccelerometer = pref.isEnabledSensorAccelerometer();
        isEnabledSensorProximity = pref.isEnabledSensorProximity();
        isEnabledWindowIncomingCall = pref.isEnabledWindowIncomingCall();
        isEnabledWindowOutgoingCall = pref.isEnabledWindowOutgoingCall();
        isEnabledVoiceIncomingCall = pref.isEnabledVoiceIncomingCalls();
        isEnabledVoiceMenu = pref.isEnabledVoiceForUI();
        isLocationEnabled = pref.isLocationEnabled();
        isPasswordEnabled = pref.isPasswordForOptions();
        fontScale = pref.getFontScale(1.0f);
        levelVolume = pref.getLevelVolume();

        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        isExistsSensorProximity = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
        isExistsSensorAccelerometer = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;

        is24HourFormat = DateFormat.is24HourFormat(this);
        isCountryUsa = "US".equalsIgnoreCase(Locale.getDefault().getCountry());
        String language = Locale.getDefault().getLanguage();
        isLangArabic = "ar".equals(language);
        isLangUkrainian = "uk".equals(language);
    }

    /**
     * Refreshes the screen's controls; screens override it and call super.
     */
    public void updateControls() {
        updateControlsBlocked();
    }

    public void updateControlsBlocked() {
        if (trBlocked != null) {
            trBlocked.setVisibility(pref.hasPhonesBlocked() ? View.VISIBLE : View.GONE);
        }
    }

    // =============================================================================================
    // Clicks, focus and keyboard navigation

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.btnPleaseWaitCancel) {
            cancelDownloadUpdate();
        } else if (v instanceof Button) {
            onButtonClick((Button) v);
        } else if (v instanceof ImageView) {
            onImageViewClick((ImageView) v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof Button) {
            return onButtonLongClick((Button) v);
        }
        return false;
    }

    /**
     * Returns false when the click must not go on.
     */
    public boolean onButtonClick(Button button) {
        return true;
    }

    /**
     * Returns true when the long click was consumed.
     */
    public boolean onButtonLongClick(Button button) {
        return true;
    }

    public boolean onImageViewClick(ImageView imageView) {
        return false;
    }

    /**
     * The focused button is remembered for the voice commands.
     */
    public void onButtonFocusChanged(Button button, boolean gotFocus) {
        if (gotFocus) {
            idButtonFocused = button.getId();
        }
    }

    public void setOnClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    public void setOnLongClickListener(View view) {
        if (view != null) {
            view.setOnLongClickListener(this);
        }
    }

    public Button getButton(int idButton) {
        return findButtonById(idButton, null);
    }

    public Button findButtonById(int idButton, View parent) {
        View view = parent == null ? findViewById(idButton) : parent.findViewById(idButton);
        return view instanceof Button ? (Button) view : null;
    }

    /**
     * Rows of buttons for arrow keys and voice commands. A grid set here is kept until the
     * screen sets another one or clears arrayButtons.
     */
    public void setArrayButtons(int[][] buttons) {
        arrayButtons = buttons;
        arrayButtonsFromLayout = false;
    }

    /**
     * Builds the rows from the visible buttons of the layout, one row per parent, unless the screen
     * set its own grid.
     */
    public void setArrayButtons() {
        if (arrayButtons != null && !arrayButtonsFromLayout) {
            return;
        }
        View root = rlMain != null ? rlMain : findViewById(android.R.id.content);
        ArrayList<ArrayList<Integer>> rows = new ArrayList<>();
        collectButtons(root, rows, new View[1]);
        if (rows.isEmpty()) {
            arrayButtons = null;
            return;
        }
        int[][] grid = new int[rows.size()][];
        for (int r = 0; r < rows.size(); r++) {
            ArrayList<Integer> row = rows.get(r);
            grid[r] = new int[row.size()];
            for (int c = 0; c < row.size(); c++) {
                grid[r][c] = row.get(c);
            }
        }
        arrayButtons = grid;
        arrayButtonsFromLayout = true;
    }

    private static void collectButtons(View view, ArrayList<ArrayList<Integer>> rows, View[] lastParent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            if (view.getId() != View.NO_ID) {
                if (rows.isEmpty() || lastParent[0] != view.getParent()) {
                    rows.add(new ArrayList<Integer>());
                    lastParent[0] = (View) view.getParent();
                }
                rows.get(rows.size() - 1).add(view.getId());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), rows, lastParent);
            }
        }
    }

    /**
     * Moves the focus in arrayButtons from the focused button, skipping hidden buttons.
     */
    public void detectKeyArrow(int keyCode) {
        if (arrayButtons == null || arrayButtons.length == 0) {
            return;
        }
        int row = 0, col = 0;
        boolean found = false;
        for (int r = 0; r < arrayButtons.length && !found; r++) {
            for (int c = 0; c < arrayButtons[r].length; c++) {
                if (arrayButtons[r][c] == idButtonFocused) {
                    row = r;
                    col = c;
                    found = true;
                    break;
                }
            }
        }
        int next = found ? idButtonFocused : arrayButtons[0][0];
        while (found) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                row--;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                row++;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                col--;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                col++;
            }
            if (row < 0 || row >= arrayButtons.length || col < 0) {
                break;
            }
            int[] cells = arrayButtons[row];
            if (col >= cells.length) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    break;
                }
                col = cells.length - 1;
            }
            Button candidate = getButton(cells[col]);
            if (candidate != null && candidate.getVisibility() == View.VISIBLE && cells[col] != idButtonFocused) {
                next = cells[col];
                break;
            }
        }
        idButtonFocused = next;
        setFocusable(next, true, true);
    }

    /**
     * Makes the buttons under rootId focusable (or not), reporting focus through
     * onButtonFocusChanged, and focuses idFirstButton.
     */
    public void setButtonsFocusable(int rootId, boolean focusable, int idFirstButton) {
        View root = findViewById(rootId);
        setButtonsFocusable(root, focusable);
        if (focusable && idFirstButton > 0) {
            setFocusable(idFirstButton, true, true);
        }
    }

    private void setButtonsFocusable(View view, boolean focusable) {
        if (view instanceof Button) {
            final Button button = (Button) view;
            button.setFocusable(focusable);
            button.setFocusableInTouchMode(focusable);
            button.setOnFocusChangeListener(focusable ? new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onButtonFocusChanged(button, hasFocus);
                }
            } : null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setButtonsFocusable(group.getChildAt(i), focusable);
            }
        }
    }

    public void setFocusableAll(int rootId, boolean focusable) {
        setButtonsFocusable(findViewById(rootId), focusable);
    }

    public void setFocusable(int idView, boolean focusable, boolean requestFocus) {
        View view = findViewById(idView);
        if (view != null) {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
            if (focusable && requestFocus) {
                view.requestFocus();
            }
        }
    }

    public void requestFocus(int idView) {
        View view = findViewById(idView);
        if (view != null) {
            view.requestFocus();
        }
    }

    public void vibrateClick() {
        if (isVibra) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    // =============================================================================================
    // Texts

    public String getStringCustom(int textId) {
        return pref.getStringCustom(textId);
    }

    public void setTextCustom(TextView textView, int textId) {
        if (textView != null) {
            textView.setText(getStringCustom(textId));
        }
    }

    /**
     * Called on resume when a custom language exists (or forceUpdateCustomLang is set); screens set
     * their labels from the custom language here. Without one, the layouts' texts stay.
     */
    public void onUpdateCustomLang() {
        setTextCustom(btnCancelRename, R.string.gl_cancel);
        setTextCustom(btnSaveRename, R.string.gl_save);
        setTextCustom(btnPleaseWaitCancel, R.string.gl_cancel);
    }

    /**
     * e.g. "Vibration : Yes".
     */
    public String getLabelOption(int textId, boolean enabled) {
        return getStringCustom(textId) + " : " + getStringCustom(enabled ? R.string.gl_yes : R.string.gl_no);
    }

    public String getLabelOption(int textId, String value) {
        return getStringCustom(textId) + " : " + value;
    }

    public String getLabel2Lines(int textId, String value) {
        return getStringCustom(textId) + "\n" + (value == null ? "" : value);
    }

    public String getTitleForOptions(String title) {
        return getStringCustom(R.string.gl_options) + " : " + title;
    }

    public String getStringQuestionDelete(String what) {
        return getStringCustom(R.string.gl_delete) + " : " + what + " ?";
    }

    public String createMessageAppUpdateAvailable(String title) {
        return title + "\n" + getStringCustom(R.string.gl_new_version_available);
    }

    public String getStringQuestionUpdate(String title) {
        return createMessageAppUpdateAvailable(title) + "\n" + getStringCustom(R.string.gl_question_continue);
    }

    /**
     * "From <name>" for received items; sent items show the name alone.
     */
    public String getStringFromTo(boolean isFrom, String name) {
        String text = name == null ? "" : name;
        return isFrom ? getStringCustom(R.string.gl_from) + " " + text : text;
    }

    public String getStringInfoTime() {
        return UtilString.formatTime(System.currentTimeMillis(), is24HourFormat, !is24HourFormat);
    }

    public String getTextError(int code, String message) {
        String text = getStringCustom(R.string.gl_error) + " (" + code + ")";
        return TextUtils.isEmpty(message) ? text : text + "\n" + message;
    }

    public static String removeLastChar(String text) {
        return TextUtils.isEmpty(text) ? "" : text.substring(0, text.length() - 1);
    }

    /**
     * With moveCursorToEnd the cursor follows the text, as on the number fields.
     */
    public void setText(EditText editText, String text, boolean moveCursorToEnd) {
        if (editText != null) {
            editText.setText(text);
            if (moveCursorToEnd && text != null) {
                editText.setSelection(editText.length());
            }
        }
    }

    /**
     * Label followed by the count in a round badge in the notification colours.
     */
    public void setTextWithBubble(Button button, String label, long count) {
        String bubble = " " + count + " ";
        SpannableString text = new SpannableString(label + "  " + bubble);
        int start = text.length() - bubble.length();
        text.setSpan(new RoundedBackgroundSpan(pref.getColorNotificationBackground(), pref.getColorNotificationEdge(),
                        pref.getColorNotificationText(), getResources().getDimension(R.dimen.stroke_width_badge_circle),
                        getResources().getDimension(R.dimen.stroke_width_button)),
                start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(text);
    }

    /**
     * Shrinks the label from defaultTextSize until its longest word fits the button's width.
     */
    public void applyTextSizeForButtonMenu(final MyButton button, final String text, final float defaultTextSize) {
        if (button == null || TextUtils.isEmpty(text)) {
            return;
        }
        button.post(new Runnable() {
            @Override
            public void run() {
                int width = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
                if (width <= 0) {
                    return;
                }
                Paint paint = new Paint(button.getPaint());
                paint.setTextSize(defaultTextSize);
                float widest = 0;
                for (String word : text.split("\\s+")) {
                    widest = Math.max(widest, paint.measureText(word));
                }
                if (widest > width) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * width / widest);
                }
            }
        });
    }

    // =============================================================================================
    // Toast, please wait, rename box

    @Override
    public Toast toast(int stringId, boolean lengthLong) {
        return toast(getStringCustom(stringId), lengthLong);
    }

    @Override
    public Toast toast(String message, boolean lengthLong) {
        return toast(message, lengthLong, false);
    }

    /**
     * Always a visible toast; the speech screens route the two-argument forms to the speaker.
     */
    public Toast toast(String message, boolean lengthLong, boolean visualOnly) {
        return toast(message, lengthLong, visualOnly, null);
    }

    /**
     * previous (a toast shown before) is cancelled, so repeated messages do not queue up.
     */
    public Toast toast(String message, boolean lengthLong, boolean visualOnly, Toast previous) {
        if (previous != null) {
            previous.cancel();
        }
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        Toast toast = Toast.makeText(this, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public void showPleaseWait() {
        showPleaseWait(getStringCustom(R.string.gl_please_wait));
    }

    @Override
    public void showPleaseWait(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tvPleaseWait == null) {
                    return;
                }
                tvPleaseWait.setText(message);
                ((View) tvPleaseWait.getParent()).setVisibility(View.VISIBLE);
                if (fullscreenInsets != null) {
                    fullscreenInsets.updateWaitOverlayInsets();
                }
            }
        });
    }

    @Override
    public void hidePleaseWait() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tvPleaseWait == null) {
                    return;
                }
                ((View) tvPleaseWait.getParent()).setVisibility(View.GONE);
                if (btnPleaseWaitCancel != null) {
                    btnPleaseWaitCancel.setVisibility(View.GONE);
                }
                if (fullscreenInsets != null) {
                    fullscreenInsets.updateWaitOverlayInsets();
                }
            }
        });
    }

    public boolean isVisiblePleaseWait() {
        return tvPleaseWait != null && ((View) tvPleaseWait.getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * Binds the rename box (etRename with its Cancel and Save buttons) of the layout.
     */
    public void setEditTextRename() {
        etRename = findViewById(R.id.etRename);
        btnCancelRename = findViewById(R.id.btnCancelRename);
        btnSaveRename = findViewById(R.id.btnSaveRename);
        setOnClickListener(btnCancelRename);
        setOnClickListener(btnSaveRename);
    }

    /**
     * Opens the rename box with label as hint (also read aloud) and text to edit.
     */
    public void showEditTextRename(String label, String text) {
        if (etRename == null) {
            setEditTextRename();
        }
        if (etRename == null) {
            return;
        }
        etRename.setHint(label);
        etRename.setTag(label);
        setText(etRename, text, true);
        ((View) etRename.getParent()).setVisibility(View.VISIBLE);
        etRename.requestFocus();
        UtilSystemAndroid.showKeyboard(this, etRename);
    }

    /**
     * Returns true when the box was open.
     */
    public boolean hideEditTextRename() {
        if (etRename == null || ((View) etRename.getParent()).getVisibility() != View.VISIBLE) {
            return false;
        }
        UtilSystemAndroid.hideKeyboard(this, etRename);
        ((View) etRename.getParent()).setVisibility(View.GONE);
        return true;
    }

    public void onEditTextRenameChanged(String text) {
        hideEditTextRename();
    }

    public void onEditTextRenameCancelled() {
        hideEditTextRename();
    }

    /**
     * Notification from the phone keypads.
     */
    public void onKeyboardTextChanged(String text) {
    }

    // =============================================================================================
    // Colours and shapes

    public int getPixelsFromRes(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    public Drawable createShape(int radiusId, int strokeWidthId, int colorStroke, int colorFill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(getResources().getDimension(radiusId));
        shape.setStroke(getResources().getDimensionPixelSize(strokeWidthId), colorStroke);
        shape.setColor(colorFill);
        return shape;
    }

    /**
     * Button background in the button colours: normal, pressed, selected (also focused) and
     * disabled.
     */
    public Drawable getMyButtonBackground() {
        int edge = pref.getColorButtonEdge();
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                createShape(R.dimen.radius_button, R.dimen.stroke_width_button, edge, pref.getColorButtonBackgroundDisabled()));
        states.addState(new int[]{android.R.attr.state_pressed},
                createShape(R.dimen.radius_button, R.dimen.stroke_width_button, edge, pref.getColorButtonBackgroundPressed()));
        states.addState(new int[]{android.R.attr.state_selected},
                createShape(R.dimen.radius_button, R.dimen.stroke_width_button, edge, pref.getColorButtonBackgroundSelected()));
        states.addState(new int[]{android.R.attr.state_focused},
                createShape(R.dimen.radius_button, R.dimen.stroke_width_button, edge, pref.getColorButtonBackgroundSelected()));
        states.addState(new int[]{},
                createShape(R.dimen.radius_button, R.dimen.stroke_width_button, edge, pref.getColorButtonBackgroundNormal()));
        return states;
    }

    /**
     * The button background in the custom button colours, or the given drawable without them.
     */
    public Drawable getMyButtonBackground(int drawableId) {
        return pref.hasColorsForButton() ? getMyButtonBackground() : getDrawable(drawableId);
    }

    public int getColorForIconButton() {
        return pref.getColorForIconButton();
    }

    public void setMarginTopBottom(View view, int margin, boolean isBottom) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (isBottom) {
                params.bottomMargin = margin;
            } else {
                params.topMargin = margin;
            }
            view.setLayoutParams(params);
        }
    }

    public void setMarginLeftRight(View view, int marginLeft, int marginRight) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = marginLeft;
            params.rightMargin = marginRight;
            view.setLayoutParams(params);
        }
    }

    /**
     * Label, background and icon of a menu button; icon 0 removes the icon, -1 keeps it.
     */
    public void setButtonNormal(MyButton button, String label, int icon) {
        if (button == null) {
            return;
        }
        button.setText(label);
        button.setBackground(getMyButtonBackground());
        button.setTextColor(pref.getColorTextButton());
        if (icon > 0) {
            setButtonImage(button, icon, getColorForIconButton());
        } else if (icon == 0) {
            button.setTopDrawable(null);
        }
    }

    public void setButtonImage(MyButton button, int icon, int colorFilter) {
        Drawable drawable = getDrawable(icon);
        if (drawable != null) {
            setButtonImage(button, drawable.mutate(), colorFilter);
        }
    }

    /**
     * colorFilter 0 leaves the icon's own colours (and clears an earlier filter while
     * canClearColorFilter is set).
     */
    public void setButtonImage(MyButton button, Drawable drawable, int colorFilter) {
        if (button == null || drawable == null) {
            return;
        }
        if (colorFilter != 0) {
            drawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        } else if (canClearColorFilter) {
            drawable.clearColorFilter();
        }
        button.setTopDrawable(drawable);
    }

    /**
     * Applies every custom colour to the screen.
     */
    public void updateColors() {
        updateColorsWindow(rlMain);
        updateColorsHeader(tvHeader, true);
        updateColorsButtons(true);
        updateColorsEditText(rlMain);
        forceUpdateColors = false;
    }

    public void updateColorsWindow(View root) {
        if (root == null) {
            return;
        }
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{pref.getColorWindowBackgroundTop(), pref.getColorWindowBackgroundBottom()}));
        if (pref.hasColorWindowText()) {
            applyWindowText(root, pref.getColorWindowText());
        }
    }

    private void applyWindowText(View view, int color) {
        if (view instanceof Button || view instanceof EditText || view == tvHeader) {
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyWindowText(group.getChildAt(i), color);
            }
        }
    }

    public void updateColorsHeader(TextView header, boolean force) {
        if (header != null && (force || pref.hasColorsForHeader())) {
            header.setTextColor(pref.getColorHeaderText());
            header.setBackgroundColor(pref.getColorHeaderBackground());
        }
    }

    /**
     * Header bar of the launcher and the dialer: background, texts and the signal and battery
     * icons.
     */
    public void updateColorsHeaderLauncherOrDialer() {
        if (!pref.hasColorsForHeader()) {
            return;
        }
        if (llTop != null) {
            llTop.setBackgroundColor(pref.getColorHeaderBackground());
        }
        for (TextView textView : new TextView[]{tvHeader, tvTime, tvDate}) {
            if (textView != null) {
                textView.setTextColor(pref.getColorHeaderText());
            }
        }
        for (ImageView icon : new ImageView[]{ivSignal, ivBattery}) {
            if (icon != null) {
                if (pref.hasColorForHeaderIcon()) {
                    icon.setColorFilter(pref.getColorHeaderIcons(), PorterDuff.Mode.SRC_IN);
                } else if (canClearColorFilter) {
                    icon.clearColorFilter();
                }
            }
        }
    }

    /**
     * Badge colours of the counters (views named tvCounter...).
     */
    public void updateColorsNotifications(View view) {
        if (view == null || !pref.hasColorsForNotification()) {
            return;
        }
        if (view instanceof TextView) {
            String name = view.getId() != View.NO_ID ? UtilSystemAndroid.getResourceName(this, view.getId(), false) : null;
            if (name != null && name.startsWith("tvCounter")) {
                ((TextView) view).setTextColor(pref.getColorNotificationText());
                view.setBackground(createShape(R.dimen.radius_badge_circle, R.dimen.stroke_width_badge_circle,
                        pref.getColorNotificationEdge(), pref.getColorNotificationBackground()));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateColorsNotifications(group.getChildAt(i));
            }
        }
    }

    public void updateColorsButtons(boolean force) {
        updateColorsButtons(rlMain, force);
    }

    public void updateColorsButtons(View view, boolean force) {
        if (view instanceof Button) {
            updateColorButton((Button) view, force);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateColorsButtons(group.getChildAt(i), force);
            }
        }
    }

    public void updateColorButton(Button button) {
        updateColorButton(button, false);
    }

    public void updateColorButton(Button button, boolean force) {
        if (button != null && (force || pref.hasColorsForButton())) {
            button.setBackground(getMyButtonBackground());
            button.setTextColor(pref.getColorTextButton());
        }
    }

    public void updateColorsEditText(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(pref.getColorEditTextText());
            view.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button,
                    pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateColorsEditText(group.getChildAt(i));
            }
        }
    }

    /**
     * Opens the colour picker for typeColor; the result comes to onColorPickerFinished.
     */
    public void showColorPicker(TypeColor typeColor) {
        Intent intent = new Intent(this, ColorPickerActivity.class);
        intent.putExtra(ColorPickerActivity.EXTRA_TYPE, typeColor.name());
        intent.putExtra(ColorPickerActivity.EXTRA_COLOR, pref.getColorByType(typeColor));
        intent.putExtra(ColorPickerActivity.EXTRA_TITLE, tvHeader != null ? tvHeader.getText().toString() : "");
        startActivityForResult(intent, ColorPickerActivity.REQUEST_CODE_PICK_COLOR);
    }

    /**
     * The screens store the colour; the main menu and this screen are repainted.
     */
    public void onColorPickerFinished(TypeColor typeColor, int color) {
        pref.setFlagMainMenuRefresh();
        forceUpdateColors = true;
    }

    public void updateFullscreenWindowInsets() {
        if (rlMain == null) {
            return;
        }
        if (fullscreenInsets == null) {
            View header = findViewById(R.id.llTop);
            fullscreenInsets = new FullscreenWindowInsets(getWindow(), rlMain, header != null ? header : tvHeader,
                    (TextView) findViewById(R.id.tvTime), (TextView) findViewById(R.id.tvDate),
                    tvPleaseWait != null ? (View) tvPleaseWait.getParent() : null);
        }
        fullscreenInsets.setFullscreen(isFullScreen);
    }

    /**
     * Battery icon: the percentage as text, or a gauge when the numeric battery is off.
     * Integer.MAX_VALUE (unknown) shows nothing.
     */
    public void setImageBackgroundByPercentageBattery(ImageView imageView, int percent) {
        if (imageView == null) {
            return;
        }
        if (percent == Integer.MAX_VALUE) {
            imageView.setImageDrawable(null);
        } else if (pref.isBatteryNumeric()) {
            BatteryPercentageDrawable drawable = imageView.getDrawable() instanceof BatteryPercentageDrawable
                    ? (BatteryPercentageDrawable) imageView.getDrawable() : new BatteryPercentageDrawable();
            drawable.setColors(pref.getColorHeaderText(), Color.TRANSPARENT);
            drawable.setOutlineEnabled(true);
            drawable.setPercentage(percent);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(createGauge(percent, Gravity.LEFT, ClipDrawable.HORIZONTAL));
        }
    }

    /**
     * Signal icon: a gauge of the percentage; -1 (unknown) is an empty gauge.
     */
    public void setImageBackgroundByPercentageSignal(ImageView imageView, int percent) {
        if (imageView != null) {
            imageView.setImageDrawable(createGauge(percent, Gravity.BOTTOM, ClipDrawable.VERTICAL));
        }
    }

    private Drawable createGauge(int percent, int gravity, int orientation) {
        int color = pref.getColorHeaderText();
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(getResources().getDimensionPixelSize(R.dimen.stroke_width_button), color);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        ClipDrawable level = new ClipDrawable(fill, gravity, orientation);
        level.setLevel(Math.max(0, Math.min(percent, 100)) * 100);
        return new LayerDrawable(new Drawable[]{frame, level});
    }

    public void updateCurrentDate(TextView textView) {
        if (textView != null) {
            long now = System.currentTimeMillis();
            textView.setText(UtilString.getNameDayOfWeek(now) + " " + UtilString.getDayOfMonth(now, isCountryUsa));
        }
    }

    /**
     * The clock, or the operator name in its place (lock screen).
     */
    public void updateTimeOrOperatorName(TextView textView, String operatorName, boolean showOperator, float textSize) {
        if (textView == null) {
            return;
        }
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (showOperator && !TextUtils.isEmpty(operatorName)) {
            textView.setText(operatorName);
        } else {
            textView.setText(getStringInfoTime());
        }
    }

    // =============================================================================================
    // Info, question, list and error screens; their answers go to a Result

    public void showInfo(String title, String text, int requestCode) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("com.quavotro.intent.extra.title", title);
        intent.putExtra("com.quavotro.intent.extra.data", text);
        intent.putExtra("com.quavotro.intent.extra.type", requestCode);
        startActivityForResult(intent, requestCode);
    }

    public void showQuestion(String text, Result result) {
        showQuestion(getStringCustom(R.string.gl_info), text, getStringCustom(R.string.gl_yes),
                getStringCustom(R.string.gl_no), result);
    }

    /**
     * InfoActivity with request 160; OK answers code 1, anything else -1.
     */
    public void showQuestion(String title, String text, String labelYes, String labelNo, Result result) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("com.quavotro.intent.extra.title", title);
        intent.putExtra("com.quavotro.intent.extra.data", text);
        intent.putExtra("com.quavotro.intent.extra.value", UtilString.createArrayStr(new String[]{labelYes, labelNo}));
        intent.putExtra("com.quavotro.intent.extra.type", REQUEST_QUESTION);
        results.put(REQUEST_QUESTION, result);
        startActivityForResult(intent, REQUEST_QUESTION);
    }

    public void showList(String title, List<String> items, Result result) {
        showList(title, items, result, REQUEST_LIST, -1);
    }

    /**
     * ListActivity; a choice answers code 1 with its index, closing without one -1 with -1. The
     * last item is the cancel row.
     */
    public void showList(String title, List<String> items, Result result, int requestCode, int selectedIndex) {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.title", title);
        intent.putExtra("com.quavotro.intent.extra.data", UtilString.createArrayStr(new ArrayList<>(items)));
        intent.putExtra(ListActivity.EXTRA_SELECTED_INDEX, selectedIndex);
        intent.putExtra(ListActivity.EXTRA_CANCEL_INDEX, items.size() - 1);
        results.put(requestCode, result);
        startActivityForResult(intent, requestCode);
    }

    public void showError(String text, String details) {
        Log.e(TAG, "showError: " + text + " (" + details + ")");
        if (ui == null) {
            ui = new UtilUI(this);
        }
        ui.showDialogInfo(getStringCustom(R.string.gl_error), text, getStringCustom(R.string.gl_ok), null);
    }

    /**
     * Asks for missing permissions; openSettings sends a yes to the app's settings screen.
     */
    public void showDialogPermission(final boolean openSettings, final Result result) {
        showQuestion(getStringCustom(R.string.gl_no_permissions), new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1 && openSettings) {
                    canShowSystem = true;
                    UtilSystemAndroid.showSettingsAppDetails(BaseActivity.this, getPackageName());
                }
                return result == null || result.onResult(code, data);
            }
        });
    }

    public void showDialogPermissionPhone() {
        final boolean canAsk = permissions.shouldShowRequestPermissionRationale(PERMISSIONS_PHONE);
        showDialogPermission(!canAsk, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1 && canAsk) {
                    checkPermissionsPhone(true);
                }
                return true;
            }
        });
    }

    public void showDialogPermissionsSms() {
        final boolean canAsk = permissions.shouldShowRequestPermissionRationale(PERMISSIONS_SMS);
        showDialogPermission(!canAsk, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1 && canAsk) {
                    checkPermissionsSms(true);
                }
                return true;
            }
        });
    }

    public void showDialogDefaultDialerNeeded() {
        showQuestion(getStringCustom(R.string.gl_set_always) + " (" + getStringCustom(R.string.gl_phone) + ")", new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1) {
                    setDefaultDialer();
                }
                return true;
            }
        });
    }

    public void showDialogChangeSmsApp(Activity activity) {
        showQuestion(getStringCustom(R.string.gl_change_default_sms_app), new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1) {
                    setDefaultSmsApp();
                }
                return true;
            }
        });
    }

    public void showDialogInfoSendMms() {
        showInfo(getStringCustom(R.string.gl_info), getStringCustom(R.string.gl_download_mms_mobile_connection), REQUEST_INFO);
    }

    /**
     * Volume changes are refused while Do Not Disturb is on.
     */
    public void showInfoDoNotDisturb() {
        showInfo(getStringCustom(R.string.gl_warning),
                getStringCustom(R.string.gl_volume) + " : " + getStringCustom(R.string.gl_disabled), REQUEST_INFO);
    }

    public void showQuestionPasswordNeeded(Result result) {
        showQuestion(getStringCustom(R.string.gl_question_set_password), result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK;
        Result result = results.remove(requestCode);
        if (result != null) {
            if (requestCode == REQUEST_QUESTION) {
                result.onResult(ok ? 1 : -1, data);
            } else {
                int chosen = ok && data != null ? data.getIntExtra("com.quavotro.intent.extra.id", -1) : -1;
                result.onResult(chosen >= 0 ? 1 : -1, chosen);
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_PASSWORD:
                if (ok && data != null) {
                    runPasswordEntered(data.getStringExtra("com.quavotro.intent.extra.phone_number"),
                            data.getIntExtra("com.quavotro.intent.extra.type_result", TypeResult.None.getValue()));
                }
                break;
            case REQUEST_OPTIONS_MAIN_MENU:
                if (ok && data != null) {
                    onResultOptionsMainMenu(data.getIntExtra("com.quavotro.intent.extra.index", -1));
                }
                break;
            case ColorPickerActivity.REQUEST_CODE_PICK_COLOR:
                if (ok && data != null) {
                    onColorPickerFinished(TypeColor.valueOf(data.getStringExtra(ColorPickerActivity.EXTRA_TYPE)),
                            data.getIntExtra(ColorPickerActivity.EXTRA_COLOR, 0));
                }
                break;
            case REQUEST_ENTER_NUMBER:
                // The number of a new contact; its name comes next.
                if (ok && data != null && data.getIntExtra("com.quavotro.intent.extra.type_result",
                        TypeResult.None.getValue()) == TypeResult.AddContactName.getValue()) {
                    startActivityEnterNameForResults(this, REQUEST_EDIT_CONTACT, TypeResult.AddContactName.getValue(),
                            -1L, -1, data.getStringExtra("com.quavotro.intent.extra.phone_number"), "");
                }
                break;
            case REQUEST_ENTER_SERIAL_KEY:
                if (ok && data != null) {
                    String keySerial = data.getStringExtra("com.quavotro.intent.extra.name");
                    pref.setTmpSerialKey(keySerial);
                    pref.setFlagTmpSerialKeySent(true);
                    // The key is only sent; the server's signed answer is verified and saved by
                    // UpdateTask.
                    initUpdate(keySerial.replaceAll("-", ""), false);
                }
                break;
            case REQUEST_DEFAULT_DIALER:
                onDefaultDialerResult(isDefaultDialer());
                break;
            case REQUEST_DEFAULT_SMS:
                onDefaultSmsAppResult(UtilSystemAndroid.isRoleSMS(this, roleManager));
                break;
            case REQUEST_SD_CARD:
                UtilSdCard.runPermissionSdCard(this, resultCode, data);
                if (UtilSdCard.isPermissionGranted(this)) {
                    onSdCardPermissionsGranted();
                }
                break;
        }
    }

    // =============================================================================================
    // Password for options

    /**
     * True when the options password must be asked first.
     */
    public boolean canShowPassword(boolean passwordEntered) {
        return !passwordEntered && pref.isPasswordForOptions();
    }

    /**
     * The number keypad in password mode; a correct password reaches onPasswordCorrect(type).
     * Without a stored password (or for EnterNewPassword) the entered one becomes the password.
     */
    public void startActivityPassword(TypeResult typeResult) {
        startActivityEnterNumberForResults(this, REQUEST_PASSWORD, typeResult.getValue(), -1L, -1, null, -1, null);
    }

    private void runPasswordEntered(String password, int typeResult) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        if (typeResult == TypeResult.EnterNewPassword.getValue() || !pref.isPasswordForOptions()) {
            pref.setPasswordForOptions(password);
            isPasswordEnabled = true;
            if (grandPhone != null && grandPhone.isConnected()) {
                grandPhone.setPasswordForOptions(password);
            }
            if (grandSms != null && grandSms.isConnected()) {
                grandSms.setPasswordForOptions(password);
            }
            toast(R.string.gl_action_success, false);
            onPasswordCorrect(typeResult);
        } else if (password.equals(pref.getPasswordForOptions())) {
            onPasswordCorrect(typeResult);
        } else {
            toast(R.string.gl_invalid_value, true);
        }
    }

    /**
     * Notification: the password asked for typeResult was right.
     */
    public void onPasswordCorrect(int typeResult) {
    }

    public void removePasswordForOptions() {
        pref.removePasswordForOptions();
        isPasswordEnabled = false;
        if (grandPhone != null && grandPhone.isConnected()) {
            grandPhone.setPasswordForOptions("");
        }
        if (grandSms != null && grandSms.isConnected()) {
            grandSms.setPasswordForOptions("");
        }
    }

    // =============================================================================================
    // Types of the contact, number and name screens

    public boolean isTypeSms() {
        return type == TypeResult.NewSms.getValue() || type == TypeResult.SmsForward.getValue();
    }

    public boolean isTypeNewMms() {
        return type == TypeResult.NewMms.getValue();
    }

    public boolean isTypeGetHelpNumber() {
        return type == TypeResult.GetHelpNumber.getValue() || type == TypeResult.GetNumberLocationGuardian.getValue();
    }

    public boolean isTypeShortcutToContact() {
        return type == TypeResult.ShortcutToContact.getValue();
    }

    public boolean isTypeEditContact() {
        return type == TypeResult.EditContactNumber.getValue();
    }

    public boolean isTypeAddEditContactNumber() {
        return type == TypeResult.AddContactName.getValue() || type == TypeResult.EditContactNumber.getValue();
    }

    public boolean isTypeAddEditContactName() {
        return type == TypeResult.AddContactName.getValue() || type == TypeResult.EditContactName.getValue();
    }

    public boolean isTypeSetMyPhoneNumber() {
        return type == TypeResult.SetMyPhoneNumber.getValue();
    }

    public boolean isTypeKeyboardTones() {
        return type == TypeResult.KeyboardTones.getValue();
    }

    public boolean isTypePassword() {
        return type == TypeResult.EnterNewPassword.getValue()
                || type == TypeResult.GetNumberLocationGuardian.getValue()
                || (type >= TypeResult.EnterPasswordEditBlocked.getValue()
                && type <= TypeResult.EnterPasswordOptionsSms.getValue());
    }

    // =============================================================================================
    // Screens started from here, with the extras they read

    public void startActivityContacts(int typeResult, String value) {
        Intent intent = new Intent(this, ContactsListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type_result", typeResult);
        intent.putExtra("com.quavotro.intent.extra.value", value);
        intent.putExtra("com.quavotro.intent.extra.index_page", indexPage);
        startActivityForResult(intent, REQUEST_CONTACTS);
    }

    /**
     * Picks a contact; the answer comes back as request 7437 with this screen's page, slot and
     * feature echoed.
     */
    public void startActivityContactsForResult(TypeResult typeResult, String phoneNumber, String message) {
        Intent intent = new Intent(this, ContactsListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type_result", typeResult.getValue());
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.message", message);
        intent.putExtra("com.quavotro.intent.extra.id", id);
        intent.putExtra("com.quavotro.intent.extra.index_page", indexPage);
        intent.putExtra("com.quavotro.intent.extra.position", position);
        intent.putExtra("com.quavotro.intent.extra.value", valueFeature);
        startActivityForResult(intent, REQUEST_CONTACTS_PICK);
    }

    public void startActivityCalls(long countMissed) {
        Intent intent = new Intent(this, CallsListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.count", countMissed);
        startActivityForResult(intent, REQUEST_CALLS);
    }

    /**
     * Messages of type 0 (unread), 1 (received) or 2 (sent).
     */
    public void startActivitySms(int typeMessages, long countUnread) {
        Intent intent = new Intent(this, SmsListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type", typeMessages);
        startActivity(intent);
    }

    /**
     * Returns false (after asking for the SMS permissions) when nothing was started.
     */
    public boolean startActivitySendSms(String phoneNumber, String message) {
        if (!checkPermissionsSms(true)) {
            return false;
        }
        Intent intent = new Intent(this, SendSmsActivity.class);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.message", message);
        if (uriMms != null) {
            intent.putExtra("com.quavotro.intent.extra.uri", uriMms);
        }
        startActivity(intent);
        return true;
    }

    public boolean isMessageExists() {
        return !TextUtils.isEmpty(phoneNumber) && (!TextUtils.isEmpty(message) || uriMms != null);
    }

    public void startActivityEnterNumberForResults(Activity activity, int requestCode, int typeResult, long id,
                                                   int index, String phoneNumber, int state, String name) {
        Intent intent = new Intent(activity, EnterNumberActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type_result", typeResult);
        intent.putExtra("com.quavotro.intent.extra.id", id);
        intent.putExtra("com.quavotro.intent.extra.index", index);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.state", state);
        intent.putExtra("com.quavotro.intent.extra.name", name);
        activity.startActivityForResult(intent, requestCode);
    }

    public void startActivityEnterNameForResults(Context context, int requestCode, int typeResult, long id,
                                                 int index, String phoneNumber, String name) {
        Intent intent = new Intent(context, EnterNameActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type_result", typeResult);
        intent.putExtra("com.quavotro.intent.extra.id", id);
        intent.putExtra("com.quavotro.intent.extra.index", index);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.name", name);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityEnterLocationCommand(Activity activity, int requestCode, String command) {
        startActivityEnterNameForResults(activity, requestCode, TypeResult.EnterLocationCommand.getValue(),
                -1L, -1, null, command);
    }

    public void startActivityEnterSerialKey(Activity activity) {
        startActivityEnterNameForResults(activity, REQUEST_ENTER_SERIAL_KEY, TypeResult.EnterKeySerial.getValue(),
                -1L, -1, null, null);
    }

    /**
     * A new contact: its number first (request 7438), then its name (request 7439).
     */
    public void addNewContact() {
        if (checkPermissionsPhone(true)) {
            startActivityEnterNumberForResults(this, REQUEST_ENTER_NUMBER, TypeResult.AddContactName.getValue(),
                    -1L, -1, null, -1, null);
        }
    }

    /**
     * Reloads the contacts together with the SIM contacts.
     */
    public void importContacts() {
        loadContactsFromPhone(true, true);
    }

    public void runButtonBlocked() {
        if (!pref.hasPhonesBlocked()) {
            toast(R.string.gl_no_data, true);
            return;
        }
        Intent intent = new Intent(this, BlockedListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.count", countPhoneCallsMissed);
        startActivity(intent);
    }

    public void startActivityMainMenu(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void startActivityPrivacyPolicyDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isExistsActivity()) {
                    startActivityForResult(new Intent(BaseActivity.this, PrivacyPolicyActivity.class), REQUEST_PRIVACY_POLICY);
                }
            }
        }, 500);
    }

    public void showOptions(boolean forResult) {
        Intent intent = new Intent(this, OptionsActivity.class);
        if (forResult) {
            startActivityForResult(intent, REQUEST_MAIN_MENU_CHANGED);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The menu of a home screen slot; the chosen entry comes to onResultOptionsMainMenu.
     */
    public void showOptionsMainMenu(boolean passwordEntered) {
        startActivityForResult(new Intent(this, OptionsMainMenuActivity.class), REQUEST_OPTIONS_MAIN_MENU);
    }

    /**
     * Notification: entry of the slot menu (0 rename, 1 function, 2 layout).
     */
    public void onResultOptionsMainMenu(int index) {
    }

    public void showFeaturesActivity(int position, String valueFeature, boolean forResult) {
        Intent intent = new Intent(this, FeaturesListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.index_page", indexPage);
        intent.putExtra("com.quavotro.intent.extra.position", position);
        intent.putExtra("com.quavotro.intent.extra.value", valueFeature);
        if (forResult) {
            startActivityForResult(intent, REQUEST_MAIN_MENU_CHANGED);
        } else {
            startActivity(intent);
        }
    }

    public void showButtonLayoutsActivity(int position, String valueLayout, boolean forResult) {
        Intent intent = new Intent(this, LayoutsListActivity.class);
        intent.putExtra("com.quavotro.intent.extra.index_page", indexPage);
        intent.putExtra("com.quavotro.intent.extra.position", position);
        intent.putExtra("com.quavotro.intent.extra.value", valueLayout);
        if (forResult) {
            startActivityForResult(intent, REQUEST_MAIN_MENU_CHANGED);
        } else {
            startActivity(intent);
        }
    }

    public void showSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public void showSettingsDefaults(boolean forResult) {
        Intent intent = new Intent(this, SettingsDefaultsActivity.class);
        if (forResult) {
            startActivityForResult(intent, REQUEST_SETTINGS_DEFAULTS);
        } else {
            startActivity(intent);
        }
    }

    public void showInfoDefaultSettingsAfterFirstStart() {
        showInfo(getStringCustom(R.string.gl_info), getStringCustom(R.string.gl_set_defaults_settings), REQUEST_INFO_DEFAULTS);
    }

    public void showAbout(Activity activity) {
        showAbout(activity, false);
    }

    private void showAbout(Activity activity, boolean initUpdate) {
        Intent intent = new Intent(activity, InfoActivity.class);
        intent.putExtra("com.quavotro.intent.extra.title", getStringCustom(R.string.gl_about));
        intent.putExtra("com.quavotro.intent.extra.data", getString(R.string.app_name) + "\n" + BuildConfig.VERSION_NAME);
        intent.putExtra("com.quavotro.intent.extra.type", REQUEST_ABOUT);
        intent.putExtra("com.quavotro.intent.extra.init_update", initUpdate);
        activity.startActivityForResult(intent, REQUEST_ABOUT);
    }

    public void openUrlHelp() {
        if (!UtilNetworkAndroid.isOnline(this)) {
            toast(R.string.gl_no_internet, true);
            return;
        }
        canShowSystem = true;
        UtilSystemAndroid.openUrl(this, getStringCustom(R.string.gl_help),
                BuildConfig.PROTOCOL + BuildConfig.DOMAIN + "/?id=" + getPackageName());
    }

    public String getPathToConfigFile(String fileName) {
        File dir = getExternalFilesDir(null);
        return new File(dir != null ? dir : getFilesDir(), fileName).getAbsolutePath();
    }

    public Intent getLaunchIntent(String packageName, boolean newTask) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Rebuilds the screen, e.g. after the font scale changed.
     */
    public void refreshActivity(boolean reloadPreferences) {
        if (reloadPreferences) {
            loadPreferences();
        }
        recreate();
    }

    public void setFontScale(float scale) {
        fontScale = scale;
        if (grandPhone != null && grandPhone.isConnected()) {
            grandPhone.setFontScale(scale);
        }
        if (grandSms != null && grandSms.isConnected()) {
            grandSms.setFontScale(scale);
        }
    }

    // =============================================================================================
    // Phone

    /**
     * Hands the number to DialerActivity, which places the call through Telecom. Finishing after
     * the call is left to the speech screens, which set the result first.
     */
    public boolean callTo(String phoneNumber, boolean finishAfterCall) {
        if (TextUtils.isEmpty(phoneNumber)) {
            toast(R.string.gl_invalid_value, true);
            return false;
        }
        if (!checkPermissionsPhone(true)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
        intent.setClass(this, DialerActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * The result of the contact screens after a call was started: outgoing ringing with the number.
     */
    public void setResultOutgoingRinging(String phoneNumber) {
        Intent intent = new Intent();
        intent.putExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_OUTGOING_RINGING);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        setResult(RESULT_OK, intent);
    }

    public void runShortcutContact(int indexPage, int position) {
        String number = pref.getShortcutContactPhoneNumber(indexPage, position);
        if (TextUtils.isEmpty(number)) {
            toast(R.string.gl_no_data, true);
        } else {
            callTo(number, false);
        }
    }

    public DbContact getContactByPosition(int indexPage, int position) {
        String number = pref.getShortcutContactPhoneNumber(indexPage, position);
        return TextUtils.isEmpty(number) ? null : UtilContacts.getContactByNumber(this, number);
    }

    public boolean isExistsHelpPhoneNumber() {
        return !TextUtils.isEmpty(pref.getHelpNumber());
    }

    public void runBtnHelp() {
        if (isExistsHelpPhoneNumber()) {
            callTo(pref.getHelpNumber(), false);
        } else {
            toast(R.string.gl_add_contact, true);
        }
    }

    public void playTone(char digit) {
        InCallServiceImpl.playTone(this, digit);
    }

    public boolean isPhoneCallIdle() {
        return InCallServiceImpl.isIdle()
                && (grandPhone == null || !grandPhone.isConnected() || grandPhone.isPhoneIdle());
    }

    public boolean isPhoneCallRinging() {
        return InCallServiceImpl.isRinging() || (grandPhone != null && grandPhone.isPhoneRinging());
    }

    public boolean isPhoneCallRingingOutgoing() {
        return InCallServiceImpl.isRingingOutgoing() || (grandPhone != null && grandPhone.isPhoneRingingOutgoing());
    }

    public boolean isPhoneCallStarted() {
        return InCallServiceImpl.isStarted();
    }

    /**
     * Unseen missed calls, from the phone companion while connected.
     */
    public long getCountPhoneCallsMissed() {
        if (grandPhone != null && grandPhone.isConnected()) {
            return grandPhone.getCountPhoneCallsUnseen();
        }
        return DbPhoneCalls.getCount(this, DbCore.TYPE_MISSED_UNSEEN);
    }

    public boolean isWaitingForCallDeletion() {
        return taskCallsDeletion != null;
    }

    private Thread taskCallsDeletion;

    /**
     * Options of the shown call: delete it, delete all, cancel.
     */
    public void showOptionsCall(Activity activity, boolean passwordEntered) {
        if (canShowPassword(passwordEntered)) {
            startActivityPassword(TypeResult.EnterPasswordEditCall);
            return;
        }
        final ArrayList<String> items = new ArrayList<>();
        items.add(getStringCustom(R.string.gl_delete));
        items.add(getStringCustom(R.string.gl_delete_all));
        items.add(getStringCustom(R.string.gl_cancel));
        final long idCall = id;
        showList(getTitleForOptions(getStringCustom(R.string.gl_call)), items, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                int chosen = (Integer) data;
                if (chosen == 0) {
                    deleteCalls(idCall);
                } else if (chosen == 1) {
                    showQuestionDeleteAllCalls();
                }
                return true;
            }
        });
    }

    public void showQuestionDeleteAllCalls() {
        showQuestion(getStringQuestionDelete(getStringCustom(R.string.gl_calls)), new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1) {
                    deleteCalls(-1L);
                }
                return true;
            }
        });
    }

    /**
     * Deletes one call (or all with -1) off the UI thread; onAllCallsDeleted reports the end.
     */
    private void deleteCalls(final long idCall) {
        if (taskCallsDeletion != null) {
            return;
        }
        showPleaseWait();
        taskCallsDeletion = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = idCall == -1L ? DbPhoneCalls.deleteAll(BaseActivity.this)
                        : DbPhoneCalls.deleteById(BaseActivity.this, idCall);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskCallsDeletion = null;
                        onAllCallsDeleted(result);
                    }
                });
            }
        });
        taskCallsDeletion.start();
    }

    public void onAllCallsDeleted(boolean success) {
        hidePleaseWait();
        toast(success ? R.string.gl_action_success : R.string.gl_action_failed, false);
    }

    public void chooseOutgoingSim() {
        new OutgoingAccountSelection(this, getStringCustom(R.string.gl_outgoing_sim), getStringCustom(R.string.gl_cancel))
                .choose(new Result() {
                    @Override
                    public boolean onResult(int code, Object data) {
                        if (code == 1 && data != null) {
                            toast(String.valueOf(data), false);
                        }
                        updateControls();
                        return true;
                    }
                });
    }

    /**
     * Returns true when the outgoing SIM list was opened because none is chosen.
     */
    public boolean chooseOutgoingSimIfMissing() {
        if (!checkPermissionsPhone()) {
            return false;
        }
        return !new OutgoingAccountSelection(this, getStringCustom(R.string.gl_outgoing_sim),
                getStringCustom(R.string.gl_cancel)).ensure(this::updateControls, this::updateControls);
    }

    /**
     * Signal of the preferred SIM and the own number, reported to onPhoneSignalStrengthChanged
     * and onPhoneInfoRegistered.
     */
    public void registerPhoneInfo() {
        if (phoneSignal == null) {
            phoneSignal = new PreferredPhoneSignal(this, new PhoneListener() {
                @Override
                public void onPhoneSignalStrengthChanged(int signalStrength) {
                    BaseActivity.this.onPhoneSignalStrengthChanged(signalStrength);
                }

                @Override
                public void onPhoneCellLocationChanged(int cid, int lac, double latitude, double longitude) {
                }
            });
            phoneSignal.start();
        }
        if (phoneInfo == null && permissions.isGranted(Permissions.Permission.ReadPhoneState)) {
            phoneInfo = new PhoneInfo(this, false, false, false, true);
            onPhoneInfoRegistered();
        }
    }

    public void unregisterPhoneInfo() {
        if (phoneSignal != null) {
            phoneSignal.stop();
            phoneSignal = null;
        }
        if (phoneInfo != null) {
            phoneInfo.destroy();
            phoneInfo = null;
        }
    }

    /**
     * Notification: PhoneInfo read the own number (PhoneInfo.phoneNumber).
     */
    public void onPhoneInfoRegistered() {
    }

    public void onPhoneSignalStrengthChanged(int signalStrength) {
        runPhoneSignalStrengthChanged(signalStrength);
    }

    public void runPhoneSignalStrengthChanged(final int value) {
        levelSignal = value < 0 ? -1 : Math.min(value, 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBackgroundByPercentageSignal(ivSignal, levelSignal);
            }
        });
    }

    public String getPreferredPhoneOperatorName() {
        String name = phoneSignal != null ? phoneSignal.getOperatorName() : "";
        if (TextUtils.isEmpty(name) && grandPhone != null && grandPhone.isConnected()) {
            name = grandPhone.getPhoneProvideName();
        }
        if (TextUtils.isEmpty(name)) {
            name = PhoneInfo.operatorName;
        }
        return name == null ? "" : name;
    }

    /**
     * Calls' states sent by InCallServiceImpl (PhoneCallsReceiver.sendBroadcastStateChanged).
     */
    public void onPhoneCallStateChanged(int callState, String phoneNumber) {
        updateControls();
    }

    /**
     * Notification: the speakerphone was switched during a call.
     */
    public void onPhoneSpeakerChanged(boolean isPhoneSpeakerOn) {
    }

    public void showMyPhoneNumber(String phoneNumber) {
        if (pref.isVisiblePhoneNumber() && !TextUtils.isEmpty(phoneNumber)) {
            toast(getStringCustom(R.string.gl_info_phone_number) + " "
                    + UtilContacts.formatPhoneNumberHumanReadable(pref, phoneNumber), true);
        }
    }

    // =============================================================================================
    // Messages

    /**
     * Options of the messages: delete all (of selectedResId's kind), download or save the MMS,
     * cancel.
     */
    public void showOptionsSms(final int selectedResId, boolean passwordEntered, boolean showDownloadMms, boolean showSaveMms) {
        this.selectedResId = selectedResId;
        if (canShowPassword(passwordEntered)) {
            startActivityPassword(TypeResult.EnterPasswordOptionsSms);
            return;
        }
        final ArrayList<String> items = new ArrayList<>();
        final String itemDeleteAll = getStringCustom(R.string.gl_delete_all);
        final String itemDownload = getStringCustom(R.string.gl_update);
        final String itemSave = getStringCustom(R.string.gl_save_to) + " " + getStringCustom(R.string.gl_gallery);
        items.add(itemDeleteAll);
        if (showDownloadMms) {
            items.add(itemDownload);
        }
        if (showSaveMms) {
            items.add(itemSave);
        }
        items.add(getStringCustom(R.string.gl_cancel));
        showList(getTitleForOptions(getStringCustom(R.string.gl_messages)), items, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                int chosen = (Integer) data;
                if (chosen < 0) {
                    return true;
                }
                String item = items.get(chosen);
                if (item.equals(itemDeleteAll)) {
                    showQuestionDeleteAllSms(selectedResId);
                } else if (item.equals(itemDownload)) {
                    startMmsDownload();
                } else if (item.equals(itemSave)) {
                    saveMms();
                }
                return true;
            }
        });
    }

    private void showQuestionDeleteAllSms(final int questionResId) {
        showQuestion(getStringCustom(questionResId), new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1) {
                    try {
                        if (questionResId == R.string.gl_question_delete_all_sms_sent) {
                            DbMessages.deleteAllByType(BaseActivity.this, DbMessage.TYPE_SENT);
                        } else {
                            DbMessages.deleteAllByType(BaseActivity.this, DbMessage.TYPE_RECEIVED);
                            DbMessages.deleteAllByType(BaseActivity.this, DbMessage.TYPE_RECEIVED_UNREAD);
                        }
                        toast(R.string.gl_action_success, false);
                    } catch (SecurityException e) {
                        showDialogPermissionsSms();
                    }
                    updateControls();
                    loadListAsync(4);
                }
                return true;
            }
        });
    }

    /**
     * Saves the shown MMS; the message screens implement it.
     */
    public void saveMms() {
    }

    /**
     * Downloads the shown MMS (by its content location); MmsReceived announces its arrival.
     */
    public void startMmsDownload() {
        if (messages.isEmpty() || index < 0 || index >= messages.size()) {
            return;
        }
        DbMessage sms = messages.get(index);
        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, sms.getId());
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"ct_l"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                showPleaseWait();
                DownloadManager.getInstance().downloadMultimediaMessage(this, cursor.getString(0), uri, true,
                        SmsManager.getDefaultSmsSubscriptionId());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "startMmsDownload", e);
            toast(R.string.gl_action_failed, true);
        }
    }

    /**
     * The images of the shown MMS in the gallery.
     */
    public void showPhotoFromMms() {
        if (messages.isEmpty() || index < 0 || index >= messages.size()) {
            return;
        }
        ArrayList<MmsAttachment> attachments = new ArrayList<>(MmsUtil.getAttachments(this, messages.get(index), false));
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("com.quavotro.intent.extra.type", PhotoBaseActivity.SourceType.Mms.name());
        intent.putExtra("com.quavotro.launcher.grandlauncher.extra.list", attachments);
        startActivity(intent);
    }

    /**
     * Update available told by the server's message: About checks and asks.
     */
    public void runSmsReceivedUpdateAvailable() {
        showAbout(this, true);
    }

    // =============================================================================================
    // Lists loaded in the background

    /**
     * Loads the screen's list off the UI thread; action tells the screen why.
     */
    public void loadListAsync(final int action) {
        onListLoadingStarted(action);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded;
                try {
                    loaded = loadList();
                } catch (RuntimeException e) {
                    Log.e(TAG, "loadListAsync", e);
                    loaded = false;
                }
                final boolean success = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isExistsActivity()) {
                            onListLoadingFinished(action, success);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the screen's list; false when the screen has none.
     */
    public boolean loadList() {
        return false;
    }

    /**
     * Notification: a list load starts.
     */
    public void onListLoadingStarted(int action) {
    }

    /**
     * Notification: a list load ended.
     */
    public void onListLoadingFinished(int action, boolean success) {
    }

    // =============================================================================================
    // Permissions

    public boolean checkPermissionsPhone() {
        return checkPermissionsPhone(false);
    }

    public boolean checkPermissionsPhone(boolean request) {
        boolean granted = Permissions.isPermissionsGranted(this, PERMISSIONS_PHONE);
        if (!granted && request) {
            permissions.request(PERMISSIONS_PHONE, Permissions.REQUEST_PERMISSIONS_PHONE);
        }
        return granted;
    }

    public boolean checkPermissionsSms() {
        return checkPermissionsSms(false);
    }

    public boolean checkPermissionsSms(boolean request) {
        boolean granted = Permissions.isPermissionsGranted(this, PERMISSIONS_SMS);
        if (!granted && request) {
            permissions.request(PERMISSIONS_SMS, Permissions.REQUEST_PERMISSIONS_SMS);
        }
        return granted;
    }

    public static Permissions.Permission[] getPermissionsCamera() {
        return new Permissions.Permission[]{Permissions.Permission.Camera};
    }

    public static Permissions.Permission[] getPermissionsGallery() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new Permissions.Permission[]{Permissions.Permission.ReadMediaImages}
                : new Permissions.Permission[]{Permissions.Permission.ReadExternalStorage};
    }

    public static Permissions.Permission[] getPermissionsMms() {
        return new Permissions.Permission[]{Permissions.Permission.SendSms, Permissions.Permission.ReceiveMms,
                Permissions.Permission.ReadSms};
    }

    public boolean isPermissionCameraGranted() {
        return permissions.isGranted(Permissions.Permission.Camera);
    }

    public boolean isPermissionGalleryGranted() {
        return permissions.isAllPermissionsGranted(getPermissionsGallery(), false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, names, grantResults);
        permissions.onRequestPermissionsResult(this, requestCode, names, grantResults);
    }

    /**
     * Sends the granted groups to onPermissionsPhoneGranted, onPermissionsSmsGranted and
     * onPermissionsCameraGranted; granted contacts are loaded again.
     */
    @Override
    public void onPermissionsResult(int requestCode, String[] names, int[] grantResults) {
        super.onPermissionsResult(requestCode, names, grantResults);
        if (grantResults.length == 0 || !Permissions.isPermissionsResultsGranted(grantResults)) {
            return;
        }
        if (requestCode == Permissions.REQUEST_PERMISSIONS_PHONE) {
            onPermissionsPhoneGranted();
        } else if (requestCode == Permissions.REQUEST_PERMISSIONS_SMS) {
            onPermissionsSmsGranted();
        } else if (requestCode == Permissions.REQUEST_PERMISSIONS_CAMERA
                || Permissions.Permission.getByValue(requestCode) == Permissions.Permission.Camera) {
            onPermissionsCameraGranted();
        } else if (Permissions.Permission.getByValue(requestCode) == Permissions.Permission.ReadContacts) {
            loadContacts(true);
        }
    }

    /**
     * Notification: access to the SD card was granted (request 191).
     */
    public void onSdCardPermissionsGranted() {
    }

    // =============================================================================================
    // Default apps

    public boolean isDefaultDialer() {
        return UtilSystemAndroid.isRoleDialer(this, roleManager);
    }

    public void setDefaultDialer() {
        canShowSystem = true;
        UtilSystemAndroid.setDefaultPhoneApp(this, getPackageName(), REQUEST_DEFAULT_DIALER, roleManager);
    }

    public void setDefaultSmsApp() {
        canShowSystem = true;
        UtilSystemAndroid.setDefaultSmsApp(this, getPackageName(), REQUEST_DEFAULT_SMS, roleManager);
    }

    /**
     * As default dialer the phone permissions are asked for.
     */
    public void onDefaultDialerResult(boolean isDefaultDialer) {
        if (isDefaultDialer) {
            checkPermissionsPhone(true);
        }
    }

    /**
     * As default SMS app the SMS permissions are asked for.
     */
    public void onDefaultSmsAppResult(boolean isDefaultSmsApp) {
        if (isDefaultSmsApp) {
            checkPermissionsSms(true);
        }
    }

    /**
     * Notification: whether this app is the home app, after it was checked.
     */
    public void onDefaultLauncherResult(boolean isDefaultLauncher) {
    }

    /**
     * True when this app is the home app; otherwise asks (once) to make it so.
     */
    public boolean checkDefaultLauncher(Activity activity) {
        boolean isDefault = UtilSystemAndroid.isDefaultLauncher(this, getPackageName());
        if (!isDefault && !pref.isQuestionDefaultLauncher()) {
            pref.setQuestionDefaultLauncher();
            showQuestion(getStringCustom(R.string.gl_question_change_launcher), new DefaultLauncherResult(this, activity));
        }
        onDefaultLauncherResult(isDefault);
        return isDefault;
    }

    /**
     * With other home apps installed, asks to make this one the default.
     */
    public void checkOtherLaunchers() {
        boolean isDefault = UtilSystemAndroid.isDefaultLauncher(this, getPackageName());
        if (!isDefault && UtilSystemAndroid.getListLaunchers(this, null).size() > 1) {
            showQuestion(getStringCustom(R.string.gl_question_change_launcher), new DefaultLauncherResult(this, this));
        }
        onDefaultLauncherResult(isDefault);
    }

    public boolean isNotificationsServiceEnabled() {
        return NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
    }

    /**
     * Opens the notification access settings (result 167) when forced, or once when the access is
     * missing.
     */
    public boolean isAccessToNotificationsAllowed(boolean canShowSettings, boolean force) {
        boolean allowed = isNotificationsServiceEnabled();
        if (canShowSettings && (force || (!allowed && pref.isEnabledOpenSettingsNotifications()))) {
            if (!force) {
                pref.setEnableOpenSettingsNotifications(false);
            }
            try {
                canShowSystem = true;
                startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_NOTIFICATIONS_ACCESS);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "isAccessToNotificationsAllowed", e);
            }
        }
        return allowed;
    }

    public boolean canDrawOverlay(Activity activity, boolean showSettings) {
        canShowSystem = true;
        return UtilSystemAndroid.canDrawScreenOverlay(activity, REQUEST_DRAW_OVERLAY, showSettings);
    }

    /**
     * Counts of the apps' notifications by package (NotificationHandlerService).
     */
    public int getCountNotificationsByPackageName(Bundle counts, String packageName) {
        return counts == null ? 0 : counts.getInt(packageName, 0);
    }

    /**
     * Notification of the home screen with the counts of the shortcuts' apps.
     */
    public void applyNotificationsCountersForApps(Bundle counts) {
    }

    /**
     * Screens without slots have no slot buttons.
     */
    public MyButton getButtonByPosition(int position) {
        return null;
    }

    /**
     * Shown over the system keyguard while the launcher's own lock screen is on.
     */
    public void updateKeyguard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(isLockScreenOn);
        }
    }

    public void moveToFrontDelayed(long delayMillis) {
        handler.removeCallbacks(runnableMoveToFront);
        handler.postDelayed(runnableMoveToFront, delayMillis);
    }

    public void removeMoveToFront() {
        handler.removeCallbacks(runnableMoveToFront);
    }

    /**
     * Brings the screen back (always on top, or a screen that asked with canMoveToForeground)
     * unless the user went to a system screen on purpose.
     */
    public boolean moveToFront() {
        if (canShowSystem || !(isAlwaysOnTop || canMoveToForeground)) {
            return false;
        }
        canMoveToForeground = false;
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    // =============================================================================================
    // Sound

    public boolean isSilentMode() {
        return audio.isRingerSilent();
    }

    /**
     * Returns false when the ringer may not be changed (no Do Not Disturb access).
     */
    public boolean setRingerModeSilent(boolean silent) {
        try {
            audio.setRingerMode(silent);
        } catch (SecurityException e) {
            Log.w(TAG, "setRingerModeSilent", e);
            return false;
        }
        pref.setModeSilent(silent);
        return true;
    }

    /**
     * The custom volume (percent) on the ring, notification and music streams.
     */
    public void setVolumeLevel(int percent, boolean withSound, boolean checkDoNotDisturb) {
        if (checkDoNotDisturb && UtilAudio.isDoNotDisturb(this)) {
            return;
        }
        setVolumeLevel(percent, AudioManager.STREAM_RING, withSound, true, false);
        setVolumeLevel(percent, AudioManager.STREAM_NOTIFICATION, false, true, false);
        setVolumeLevel(percent, AudioManager.STREAM_MUSIC, false, true, false);
        if (grandPhone != null && grandPhone.isConnected()) {
            grandPhone.setVolumeLevel(percent);
        }
        if (grandSms != null && grandSms.isConnected()) {
            grandSms.setVolumeLevel(percent);
        }
    }

    public boolean setVolumeLevel(int level, int streamType, boolean withSound, boolean setByPercent, boolean checkDoNotDisturb) {
        if (checkDoNotDisturb && UtilAudio.isDoNotDisturb(this)) {
            return false;
        }
        return audio.setVolumeLevel(level, streamType, withSound, setByPercent);
    }

    /**
     * Without the system volume the custom level is applied again.
     */
    public void setVolumeLevelToDefault() {
        if (!isEnabledVolumeSystem && !isSilentMode()) {
            setVolumeLevel(levelVolume, false, true);
        }
    }

    // =============================================================================================
    // Receivers

    /**
     * Battery, power, screen, boot, speakerphone and call states; registered once.
     */
    public void registerReceivers() {
        if (receiverSystem == null) {
            receiverSystem = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runSystemBroadcast(intent, isInitialStickyBroadcast());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_BOOT_COMPLETED);
            filter.addAction(InCallServiceImpl.ACTION_SET_SPEAKER_CHANGED);
            UtilSystemAndroid.registerBroadcastReceiver(this, receiverSystem, filter, false);
        }
        if (receiverPhoneCalls == null) {
            receiverPhoneCalls = new PhoneCallsReceiver() {
                @Override
                public void onCallStateChanged(Context context, int callState, String phoneNumber) {
                    onPhoneCallStateChanged(callState, phoneNumber);
                }
            };
            UtilSystemAndroid.registerBroadcastReceiver(this, receiverPhoneCalls,
                    new IntentFilter(ACTION_CALL_STATE_CHANGED), false);
        }
    }

    private void runSystemBroadcast(Intent intent, boolean initial) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            if (initial) {
                isBatteryCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            }
            if (level >= 0 && scale > 0) {
                onBatteryChanged(level * 100 / scale);
            }
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            onPowerConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            onPowerDisconnected();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            timeMillisScreenOff = System.currentTimeMillis();
            onScreenBackLightChanged(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            onScreenBackLightChanged(true);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onSystemBootCompleted();
        } else if (InCallServiceImpl.ACTION_SET_SPEAKER_CHANGED.equals(action)) {
            onPhoneSpeakerChanged(intent.getBooleanExtra(InCallServiceImpl.EXTRA_VALUE, false));
        }
    }

    /**
     * Received SMS (com.quavotro.lib.sms.action.SMS_RECEIVED) and MMS notifications.
     */
    public void registerReceiverSms() {
        if (receiverSms != null) {
            return;
        }
        receiverSms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_SMS_RECEIVED.equals(intent.getAction())) {
                    onSmsReceived(intent.getStringExtra("com.quavotro.intent.extra.phone_number"),
                            intent.getStringExtra("com.quavotro.intent.extra.message"));
                } else {
                    onMmsReceived("", "");
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
        UtilSystemAndroid.registerBroadcastReceiver(this, receiverSms, filter, false);
        try {
            UtilSystemAndroid.registerBroadcastReceiver(this, receiverSms,
                    new IntentFilter(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION, "application/vnd.wap.mms-message"), true);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "registerReceiverSms", e);
        }
    }

    public void unregisterReceivers() {
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{receiverSystem, receiverPhoneCalls, receiverSms}) {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        }
        receiverSystem = null;
        receiverPhoneCalls = null;
        receiverSms = null;
    }

    public void onBatteryChanged(int level) {
        levelBattery = level;
        setImageBackgroundByPercentageBattery(ivBattery, level);
    }

    public void onPowerConnected() {
        isBatteryCharging = true;
    }

    public void onPowerDisconnected() {
        isBatteryCharging = false;
    }

    /**
     * Notification: the screen went on (true) or off.
     */
    public void onScreenBackLightChanged(boolean lightOn) {
    }

    /**
     * Notification: the system finished booting while this screen was open.
     */
    public void onSystemBootCompleted() {
    }

    public void onSmsReceived(String phoneNumber, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    public void onMmsReceived(String phoneNumber, String message) {
        onSmsReceived(phoneNumber, message);
    }

    // =============================================================================================
    // Speech (spoken by SpeechBaseActivity; screens without speech only show)

    public void talk(String text) {
        talk(text, false);
    }

    /**
     * Nothing to speak without the speech service.
     */
    public void talk(String text, boolean addMode) {
    }

    public boolean isSpeakerRunning() {
        return false;
    }

    public boolean isRecognizerRunning() {
        return false;
    }

    public boolean isFingerPressed() {
        return false;
    }

    /**
     * Without the speech screens the voice assistant is offered from the store.
     */
    public void initUpdateVoiceAssistant(boolean canShowQuestionUpdate) {
        canShowSystem = true;
        UtilSystemAndroid.openUrlFromGooglePlay(this, getStringCustom(R.string.gl_open_url), PACKAGE_VOICE_ASSISTANT);
    }

    public void showDialogQuestionDownloadApk(String title, final String packageName) {
        showQuestion(title, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                if (code == 1) {
                    if (PACKAGE_VOICE_ASSISTANT.equals(packageName)) {
                        initUpdateVoiceAssistant(false);
                    } else {
                        canShowSystem = true;
                        UtilSystemAndroid.openUrlFromGooglePlay(BaseActivity.this, getStringCustom(R.string.gl_open_url), packageName);
                    }
                }
                return true;
            }
        });
    }

    // =============================================================================================
    // Licence, trial and updates

    public String getLicenseKey() {
        return License.getKeySerial(this);
    }

    /**
     * Loads the stored licence and verifies it; true only for a valid one.
     */
    public boolean loadLicense() {
        license = new License(this, getPackageName(), deviceInfo);
        return license.verify();
    }

    public boolean isLicenseOK() {
        if (license == null) {
            return loadLicense();
        }
        return license.isOK();
    }

    public boolean hasLicenseIdentityAccess() {
        return LicensePolicy.hasDeviceIdAccess(Build.VERSION.SDK_INT,
                permissions.isGranted(Permissions.Permission.ReadPhoneState), deviceInfo.hasCarrierPrivileges());
    }

    /**
     * Counts the offline trial; below Q the storage permission for its markers is asked when
     * requestPermissions is set.
     */
    public void initTrialOffline(boolean requestPermissions) {
        trialOffline = new TrialOffline(pref, TIME_MILLIS_TRIAL);
        if (requestPermissions && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !permissions.isGranted(Permissions.Permission.ReadExternalStorage)) {
            permissions.request(new Permissions.Permission[]{Permissions.Permission.ReadExternalStorage,
                    Permissions.Permission.WriteExternalStorage}, Permissions.REQUEST_PERMISSIONS_TRIAL);
        }
    }

    public boolean isTrialExpired() {
        if (isLicenseOK()) {
            return false;
        }
        if (trialOffline == null) {
            initTrialOffline(false);
        }
        boolean expired = trialOffline.isExpired();
        if (expired) {
            pref.setFlagTrialFinished();
        }
        return expired;
    }

    public String getTrialDaysLeftStr() {
        if (trialOffline == null) {
            initTrialOffline(false);
        }
        long days = (trialOffline.getTimeMillisLeft() + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
        return MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.WIDE)
                .format(new Measure(days, MeasureUnit.DAY));
    }

    /**
     * Starts the trial (first start) and tells the days left once a day.
     */
    public void initTrial() {
        initTrialOffline(true);
        if (isTrialExpired()) {
            showDialogTrial(this, true);
        } else if (!isLicenseOK() && UtilDate.isTimeElapsed(pref.getTimeMillisLastShowTrialLeft(), DateUtils.DAY_IN_MILLIS)) {
            pref.setTimeMillisLastShowTrialLeft();
            toast(getStringCustom(R.string.gl_no_license) + "\n" + getTrialDaysLeftStr(), true);
        }
        connectToGrandPhoneAndGrandSms();
    }

    /**
     * The trial's end (expired) or the missing licence; Buy opens About with the licence options.
     */
    public void showDialogTrial(final Activity activity, boolean expired) {
        String text = expired ? getStringCustom(R.string.gl_trial_expired)
                : getStringCustom(R.string.gl_no_license) + "\n" + getTrialDaysLeftStr();
        showQuestion(getStringCustom(R.string.gl_license), text, getStringCustom(R.string.gl_buy),
                getStringCustom(R.string.gl_cancel), new Result() {
                    @Override
                    public boolean onResult(int code, Object data) {
                        if (code == 1) {
                            showAbout(activity);
                        }
                        return true;
                    }
                });
    }

    /**
     * Checks this app's version and licence at the update server; with canShowQuestionUpdate a new
     * version is asked about before it is downloaded.
     */
    public void initUpdate(String keySerial, final boolean canShowQuestionUpdate) {
        if (!UtilNetworkAndroid.isOnline(this)) {
            toast(R.string.gl_no_internet, true);
            return;
        }
        showPleaseWait();
        taskUpdate = new UpdateTask(this, getPackageName(), pref);
        taskUpdate.setListener(new UpdateListenerAdapter() {
            @Override
            public void onSimpleHttpError(int code, String note) {
                onUpdateError(code, note);
            }

            @Override
            public void onUpdateError(final int code, final String note) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePleaseWait();
                        if (LicensePolicy.isExplicitLicenseRejection(code) || code == UpdateErrors.ERROR_LICENSE_NOT_VERIFIED) {
                            license = null;
                            onLicenseError(code, note);
                        } else {
                            showErrorUpdate(code, note);
                        }
                    }
                });
            }

            @Override
            public void onUpdateNewVersionAvailable(boolean forceUpdate, final long version, final String url,
                                                    final String[] loginPassword) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePleaseWait();
                        license = null;
                        onUpdateEnabled(String.valueOf(version), null);
                        runUpdateAvailableAbout(true, String.valueOf(version), null);
                        if (canShowQuestionUpdate) {
                            showQuestion(getStringQuestionUpdate(getString(R.string.app_name)), new Result() {
                                @Override
                                public boolean onResult(int code, Object data) {
                                    if (code == 1) {
                                        downloadUpdate(url, getPackageName(), loginPassword);
                                    }
                                    return true;
                                }
                            });
                        } else {
                            downloadUpdate(url, getPackageName(), loginPassword);
                        }
                    }
                });
            }

            @Override
            public void onUpdateUpToDate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePleaseWait();
                        license = null;
                        onUpdateUpToDate1();
                    }
                });
            }
        });
        taskUpdate.checkVersion(URL_UPDATE, getPackageName(), keySerial, true);
    }

    /**
     * Notification: a newer version is available.
     */
    public void onUpdateEnabled(String version, String[] changelog) {
    }

    /**
     * Notification for the About screen: an update is (not) available.
     */
    public void runUpdateAvailableAbout(boolean enabled, String version, String[] changelog) {
    }

    public void onUpdateUpToDate1() {
        toast(R.string.gl_no_updates, false);
    }

    public void onLicenseError(int code, String message) {
        toast(getStringCustom(R.string.gl_key_license_invalid) + " (" + code + ")", true);
    }

    public void showErrorUpdate(int code, String message) {
        hidePleaseWait();
        if (code == UpdateErrors.ERROR_CONNECTION || code == UpdateErrors.ERROR_NO_RESPONSE) {
            toast(R.string.gl_no_internet, true);
        } else {
            toast(getTextError(code, message), true);
        }
    }

    /**
     * Downloads the package (progress in the please-wait box, which can cancel it) and installs it
     * through a PackageInstaller session.
     */
    public void downloadUpdate(String url, final String packageName, String[] loginPassword) {
        if (taskDownload != null) {
            return;
        }
        final UpdateTask task = new UpdateTask(this, packageName, pref);
        taskDownload = task;
        task.setListener(new UpdateListenerAdapter() {
            @Override
            public void onSimpleHttpStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPleaseWait();
                        if (btnPleaseWaitCancel != null) {
                            btnPleaseWaitCancel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onSimpleHttpDownloadProgress(final int percent) {
                showPleaseWait(getStringCustom(R.string.gl_please_wait) + " " + percent + "%");
            }

            @Override
            public void onSimpleHttpDownloaded(String filePath) {
                taskDownload = null;
                hidePleaseWait();
                task.startInstall(packageName, filePath);
            }

            @Override
            public void onSimpleHttpDownloadCancelled() {
                taskDownload = null;
                hidePleaseWait();
            }

            @Override
            public void onSimpleHttpError(int code, String note) {
                onUpdateError(code, note);
            }

            @Override
            public void onUpdateError(final int code, final String note) {
                taskDownload = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorUpdate(code, note);
                    }
                });
            }
        });
        task.update(url, loginPassword);
    }

    public void cancelDownloadUpdate() {
        if (taskDownload != null) {
            taskDownload.cancelUpdate();
            taskDownload = null;
        }
        hidePleaseWait();
    }

    // =============================================================================================
    // Contact photos and the companion apps

    /**
     * Photos of the contacts on the buttons; paused and resumed with the screen.
     */
    public ContactPhotoBinder contactPhotos() {
        if (photoBinder == null) {
            photoBinder = new ContactPhotoBinder(this);
            if (grandPhone != null && grandPhone.isConnected()) {
                photoBinder.setRemotePhone(grandPhone);
            }
        }
        return photoBinder;
    }

    /**
     * Binds the phone and SMS companions (when installed at their minimum versions) and sends them
     * the settings once connected; when already connected (the screens call it on resume), sends
     * them again what changed meanwhile.
     */
    public void connectToGrandPhoneAndGrandSms() {
        if (grandPhone == null) {
            grandPhone = new GrandPhone(this, new GrandPhone.GrandPhoneListener() {
                @Override
                public void onPhoneCountCallsUpdated(int countNewCalls) {
                    countPhoneCallsMissed = countNewCalls;
                    updateControls();
                }

                @Override
                public void onPhoneSignalStrengthChanged(int signalStrength) {
                    BaseActivity.this.onPhoneSignalStrengthChanged(signalStrength);
                }

                @Override
                public void onConnected(int countNewCalls) {
                    countPhoneCallsMissed = countNewCalls;
                    if (photoBinder != null) {
                        photoBinder.setRemotePhone(grandPhone);
                    }
                    sendSettingsToGrandPhone();
                    updateControls();
                }

                @Override
                public void onDisconnected() {
                    if (photoBinder != null) {
                        photoBinder.setRemotePhone(null);
                    }
                }

                @Override
                public void onError(GrandPhone.PhoneError error, Object data) {
                    Log.w(TAG, "GrandPhone: " + error);
                }
            });
        }
        if (grandPhone.isConnected()) {
            sendSettingsToGrandPhone();
        }
        grandPhone.connect(BuildConfig.MIN_VERSION_CODE_GRAND_PHONE);

        if (grandSms == null) {
            grandSms = new GrandSMS(this, new GrandSMS.GrandSmsListener() {
                @Override
                public void onConnected(int countMessages) {
                    countMessagesUnread = countMessages;
                    sendSettingsToGrandSms();
                    updateControls();
                }

                @Override
                public void onCountSmsUnseenUpdated(int countMessages) {
                    countMessagesUnread = countMessages;
                    updateControls();
                }

                @Override
                public void onDisconnected() {
                }

                @Override
                public void onError(GrandSMS.SmsError error, Object data) {
                    Log.w(TAG, "GrandSMS: " + error);
                }
            });
            grandSms.connect(BuildConfig.MIN_VERSION_CODE_GRAND_SMS);
        } else if (!grandSms.isConnected()) {
            grandSms.connect(BuildConfig.MIN_VERSION_CODE_GRAND_SMS);
        } else {
            sendSettingsToGrandSms();
        }
    }

    /**
     * Sends the colours to both companions, or connects them (which sends everything).
     */
    public void updateCustomColorsGrandPhoneAndSms() {
        String colors = getCustomColorsJson();
        if (grandPhone != null && grandPhone.isConnected()) {
            grandPhone.setCustomColors(colors);
        }
        if (grandSms != null && grandSms.isConnected()) {
            grandSms.setCustomColors(colors);
        }
        if (grandPhone == null || grandSms == null) {
            connectToGrandPhoneAndGrandSms();
        }
    }

    private String getCustomColorsJson() {
        try {
            return pref.isExistsCustomColors() ? pref.getCustomColors().toJson() : "";
        } catch (Exception e) {
            Log.e(TAG, "getCustomColorsJson", e);
            return "";
        }
    }

    private String getCustomLangJson() {
        try {
            return pref.isExistsCustomLang() ? pref.getCustomLang().toJson() : "";
        } catch (Exception e) {
            Log.e(TAG, "getCustomLangJson", e);
            return "";
        }
    }

    private void sendSettingsToGrandPhone() {
        if (grandPhone.getVersionCustomColors() != pref.getVersionCustomColors()) {
            grandPhone.setCustomColors(getCustomColorsJson());
        }
        if (grandPhone.getVersionCustomLang() != pref.getVersionCustomLang()) {
            grandPhone.setCustomLang(getCustomLangJson());
        }
        if (grandPhone.getTimeMillisBlockedNumbers() != pref.getTimeMillisBlockedNumbers()) {
            grandPhone.setBlockedNumbers(pref.getListPhonesBlocked(), pref.getTimeMillisBlockedNumbers());
        }
        grandPhone.setFontScale(pref.getFontScale(1.0f));
        grandPhone.setVolumeLevel(pref.getLevelVolume());
        grandPhone.enableVolumeSystem(pref.isEnabledVolumeSystem());
        grandPhone.setShowOptions(pref.isShowOptions());
        grandPhone.setPasswordForOptions(pref.isPasswordForOptions() ? pref.getPasswordForOptions() : "");
        grandPhone.setTrialExpired(isTrialExpired());
        grandPhone.enableSpeaker(pref.isFlagSpeakerOn());
        grandPhone.enableSpeakerUI(pref.isEnabledVoiceForUI());
        grandPhone.enableSpeakerIncomingCalls(pref.isEnabledVoiceIncomingCalls());
        grandPhone.setSpeakerDuringCall(pref.isSpeakerDuringCallOn());
    }

    private void sendSettingsToGrandSms() {
        if (grandSms.getVersionCustomColors() != pref.getVersionCustomColors()) {
            grandSms.setCustomColors(getCustomColorsJson());
        }
        if (grandSms.getVersionCustomLang() != pref.getVersionCustomLang()) {
            grandSms.setCustomLang(getCustomLangJson());
        }
        if (grandSms.getTimeMillisBlockedNumbers() != pref.getTimeMillisBlockedNumbers()) {
            grandSms.setBlockedNumbers(pref.getListPhonesBlocked(), pref.getTimeMillisBlockedNumbers());
        }
        grandSms.setFontScale(pref.getFontScale(1.0f));
        grandSms.setVolumeLevel(pref.getLevelVolume());
        grandSms.enableVolumeSystem(pref.isEnabledVolumeSystem());
        grandSms.setShowOptions(pref.isShowOptions());
        grandSms.setPasswordForOptions(pref.isPasswordForOptions() ? pref.getPasswordForOptions() : "");
        grandSms.setTrialExpired(isTrialExpired());
        grandSms.enableSpeaker(pref.isFlagSpeakerOn());
        grandSms.enableSpeakerUI(pref.isEnabledVoiceForUI());
    }
}
