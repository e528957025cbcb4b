/*
 * Runs a home screen with two stacked layouts: a grid of up to eight configurable buttons
 * (positions 0–7) and a lock screen, with isLocked() read from the lock layout's visibility.
 * setMenu drives the switches: runLock shows the lock layout, runUnlock1 reveals the second unlock
 * button, and runUnlock2 shows the grid and reloads it. loadMenuFromPreferences fills listMenu
 * with the stored button name for each position on the current indexPage, then applies labels,
 * icons, app shortcuts, custom labels, contact photos and counter badges in that order.
 * Missed-call, unread-message and app-notification counts live in shared fields, and
 * setCounterEvents pushes them to the grid badges or the lock-screen counters depending on the
 * lock state. Two loops on the shared handler refresh the clock (every 5 s) and the charging
 * animation (every 500 ms); onResume starts them, and onPause and onDestroy remove them.
 */
package com.quavotro.launcher.grandlauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ApplicationsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.MyApplication;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.TypeColor;
import com.quavotro.launcher.grandlauncher.ui.core.WrappedDrawable;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;
import com.quavotro.launcher.grandlauncher.ui.photo.PhotosActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.LocalSmsReceiver;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.telephony.CallLogContentObserver;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.Locale;

import androidx.core.content.ContextCompat;

public class LauncherActivity extends SpeechBaseActivity
{
    /**
     * How long the battery icon must stay pressed before the runnable posted in onBatteryTouch
     * opens the options. A release, a cancel, a second pointer or a move past the touch slop
     * before then removes it.
     */
    private static final long TIME_MILLIS_BATTERY_OPTIONS_HOLD = 5000L;
    /**
     * Used in two places: onResume locks once the recorded screen-off time is at least this old,
     * and canSetLockScreen doubles it (10 000 ms) when checking the stored lock time.
     */
    private static final long TIME_MILLIS_AUTO_LOCK_SCREEN = 5000L; // 5 Sec
    /**
     * Frames of the charging animation. updateBatteryCharging steps through them with a modulo, so
     * while charging the icon cycles 0, 15, 50, 80, 100, 0, … whatever the real level is.
     */
    private static final int[] BATTERY_CHARGING_LEVELS = {0, 15, 50, 80, 100};
    private static final String TAG = LauncherActivity.class.getSimpleName();

    // Lock screen
    private RelativeLayout includeLockScreen;
    /**
     * Holds the big clock and the centre text. setLockScreenDateTime makes it visible again on
     * every refresh.
     */
    private RelativeLayout rlCenterLock;
    /**
     * Shown instead of tvCenterLock whenever any of the three counts is non-zero (see
     * setLockScreenNotifications).
     */
    private RelativeLayout rlCounterNotificationsLock;
    private TextView tvTimeBigLock;
    /**
     * Shows the weekday and date only while there are no missed calls and no unread messages.
     * Tapping it speaks whatever text it holds.
     */
    private TextView tvCenterLock;
    /**
     * Lock-screen call and SMS counters. setCounterEvents writes to these instead of the grid
     * badges while isLocked() is true.
     */
    private TextView tvCounterCallLock;
    private ImageView ivCounterCallLock;
    private TextView tvCounterSmsLock;
    private ImageView ivCounterSmsLock;
    private TextView tvCounterAppsNotifications;
    /**
     * Rows around the lock counters. setCounterEvents toggles them between VISIBLE and GONE in
     * both lock states, so they already match the counts when the lock screen appears.
     */
    private LinearLayout llCounterCallLock;
    private LinearLayout llCounterSmsLock;
    private LinearLayout llCounterAppsNotifications;
    /**
     * Two-step unlock. A tap on btnUnlock1 (Unlock1) hides it and turns btnUnlock2 into the real
     * unlock button. In locked silent mode, runLock instead shows btnUnlock2 as a disabled silent
     * indicator.
     */
    private MyButton btnUnlock1;
    private MyButton btnUnlock2;

    // Phone
    private boolean canStartLauncher;
    /**
     * Own phone number row. showMyPhoneNumber and setVisibleMenuButtons toggle it and move the
     * button table's margin with it.
     */
    private TextView tvPhoneNumber;
    private LinearLayout llPhoneNumber;
    /**
     * Both are resolved again on every loadMenuFromPreferences to the badge of the visible
     * position that holds the phone (or SMS) button or a shortcut to one of the listed dialer (or
     * SMS) apps. They are null when no such position exists, and setCounterEvents then skips the
     * update while unlocked.
     */
    private TextView tvCounterPhoneFromPref; // button from preferences
    private TextView tvCounterSmsFromPref; // button from preferences

    // Menu buttons
    private RelativeLayout includeMainMenu;
    private TableLayout tlButtons;
    private TableLayout tlLock;
    private TableRow trButtonsTop;
    private TableRow trButtonsCenter;
    private TableRow trButtonsBottom;
    private TableRow trButtonsBottom1;
    private RelativeLayout rlTopLeft;
    private RelativeLayout rlTopRight;
    private RelativeLayout rlCenterLeft;
    private RelativeLayout rlCenterRight;
    private RelativeLayout rlBottomLeft;
    private RelativeLayout rlBottomRight;
    private RelativeLayout rlBottom1Left;
    private RelativeLayout rlBottom1Right;
    private MyButton btnTopLeft;
    private MyButton btnTopRight;
    private MyButton btnCenterLeft;
    private MyButton btnCenterRight;
    private MyButton btnBottomLeft;
    private MyButton btnBottomRight;
    private MyButton btnBottom1Left;
    private MyButton btnBottom1Right;
    private TextView tvCounterTopLeft;
    private TextView tvCounterTopRight;
    private TextView tvCounterCenterLeft;
    private TextView tvCounterCenterRight;
    private TextView tvCounterBottomLeft;
    private TextView tvCounterBottomRight;
    private TextView tvCounterBottom1Left;
    private TextView tvCounterBottom1Right;
    /**
     * Reference text size in pixels for the menu buttons. It is captured in initMainMenu, reset in
     * setDefaultTextSizeForMenuButtons, and passed to applyTextSizeForButtonMenu when a label is
     * fitted.
     */
    private float defaultTextSizeMenuButton;
    /**
     * Clock size captured once from tvTime in initHeader and passed to updateTimeOrOperatorName on
     * every clock refresh.
     */
    private float defaultTextSizeClockMainMenu;

    /**
     * counterKeyBack and timeMillisKeyDown form the repeated back-press detector in
     * canShowDialogOptions.
     */
    private int counterKeyBack;
    private long timeMillisKeyDown;
    /**
     * Created in onCreate. Many paths call light.isOn() without a null check, so they depend on
     * onCreate having run.
     */
    private FlashLight light;
    private int lastCallState;
    /**
     * Registered in startPhoneCalls and unregistered in onDestroy.
     */
    private CallLogContentObserver observerCallLog;
    /**
     * Each loop runnable is non-null only while it is scheduled. The start methods check for null
     * so a second loop is never posted, and the stop methods remove it and set it to null.
     */
    private Runnable runnableUpdateUIDateTime;
    private Runnable runnableUpdateUIBatteryCharging;
    /**
     * Non-null from touch-down until the hold fires or is cancelled. On ACTION_UP, onBatteryTouch
     * reads non-null as "hold not fired yet" to decide whether the touch was a plain click.
     */
    private Runnable runnableBatteryOptionsHold;
    /**
     * Created lazily and kept, so removeCallbackStartSpeakerDelayed in onDestroy removes the same
     * instance that onCreate posted.
     */
    private Runnable runnableStartVoiceSpeakerDelayed;
    /**
     * Index into BATTERY_CHARGING_LEVELS. levelBatteryCharging holds the current frame value,
     * which replaces the real percent while charging.
     */
    private int counterBatteryCharging;
    private int levelBatteryCharging;
    private long timeMillisLockScreen;     // определяет время блокировки экрана
    /**
     * True only when the lock screen is enabled, the screen is off, and the stored lock time is at
     * least 10 s old (2 × 5000 ms). It also copies the stored time into timeMillisLockScreen.
     * Example: stored at t, screen off, checked at t + 12 s → true. runLock calls this before
     * writing the new lock time.
     */
    private boolean canSetLockScreen() {
        if(pref.isLockScreenOn() && !UtilSystemAndroid.isScreenOn(LauncherActivity.this)) {
            timeMillisLockScreen = pref.getTimeMillisLockScreen();
            return UtilDate.isTimeElapsed(timeMillisLockScreen,TIME_MILLIS_AUTO_LOCK_SCREEN * 2, true);
        }
        return false;
    }
    /**
     * Gates startPhoneCalls: the call-log observer is created only while this is true.
     */
    private boolean canDeleteCallsHistory = false;
    /**
     * Set when runButtonSms has to ask for the default SMS role. onDefaultSmsAppResult reads and
     * clears it, and reopens the SMS flow only if the request came from the button.
     */
    private boolean canShowActivitySms;
    /**
     * Set to true by a manual lock and to false by the second unlock step, in both cases only when
     * isAlwaysOnTop is false.
     */
    private boolean canLockAfterMissingCall;
    private boolean canTalkMissedCallsAndMessagesAfter;

    /**
     * Together with isExistsUnreadMessages, lets setLockScreenDateTime leave tvCenterLock alone
     * while there is something to report.
     */
    private boolean isExistsMissedCalls() {
        return countPhoneCallsMissed > 0;
    }

    private boolean isExistsUnreadMessages() {
        return countMessagesUnread > 0;
    }

    /**
     * Maps a resolved button id to its label. A contact shortcut takes the contact name at
     * (indexPage, position) in upper case; an empty name is returned unchanged, so the result can
     * be null there. Ids not listed, such as btnEmpty, give "".
     */
    private String getButtonTextById(int keyButtonId, int position) {
        switch (keyButtonId) {
            case R.id.btnPhone:
                return getStringCustom(R.string.gl_phone);
            case R.id.btnSms:
                return getStringCustom(R.string.gl_messages);
            case R.id.btnFlashlight:
                return getStringCustom(R.string.gl_flashlight);
            case R.id.btnPhotos:
                return getStringCustom(R.string.gl_photos);
            case R.id.btnOptions:
                return getStringCustom(R.string.gl_options);
            case R.id.btnApplications:
                return getStringCustom(R.string.gl_applications);
            case R.id.btnSilent:
                return getStringCustom(R.string.gl_silent);
            case R.id.btnLock:
                return getStringCustom(R.string.gl_lock);
            case R.id.btnPrev:
                return getStringCustom(R.string.gl_back);
            case R.id.btnNext:
                return getStringCustom(R.string.gl_next);
            case R.id.btnHelp:
                return getStringCustom(R.string.gl_help);
            case R.id.btnShortcut:
                return getStringCustom(R.string.gl_shortcut);
            case R.id.btnShortcutContact:
                // Uses the current indexPage, so the label follows the page being loaded.
                DbContact contact = getContactByPosition(indexPage, position);
                if (contact != null) {
                    final String displayName = contact.getName();
                    return !TextUtils.isEmpty(displayName) ? displayName.toUpperCase() : displayName;
                }
                return "";
            case R.id.btnRemoved:
                return getStringCustom(R.string.gl_removed);
        }
        return "";
    }

    /**
     * Maps a resolved id to its drawable. The silent icon follows the current ringer mode. App and
     * contact shortcuts give -1, because loadShortcuts and loadContactPhotos supply their images.
     * Unmapped ids give 0.
     */
    private int getButtonImageById(int keyButtonId) {
        switch (keyButtonId) {
            case R.id.btnPhone:
                return R.drawable.call;
            case R.id.btnSms:
                return R.drawable.sms;
            case R.id.btnFlashlight:
                return R.drawable.torch;
            case R.id.btnPhotos:
                return R.drawable.photos;
            case R.id.btnOptions:
                return R.drawable.settings;
            case R.id.btnApplications:
                return R.drawable.applications;
            case R.id.btnSilent:
                return isSilentMode() ? R.drawable.volume_off : R.drawable.volume_on;
            case R.id.btnLock:
                return R.drawable.locked;
            case R.id.btnPrev:
                return R.drawable.prev;
            case R.id.btnNext:
                return R.drawable.next;
            case R.id.btnHelp:
                return R.drawable.sos;
            case R.id.btnShortcut:
            case R.id.btnShortcutContact:
                return -1;
        }
        return 0;
    }

    /**
     * Compares the button by reference with the eight slot fields. Bottom left is 4 and bottom
     * right is 5, matching getButtonByPosition. Any other button, such as the unlock buttons,
     * gives -1.
     */
    private int getButtonPosition(Button button) {
        if (button == btnTopLeft)
            return 0;
        if (button == btnTopRight)
            return 1;
        if (button == btnCenterLeft)
            return 2;
        if (button == btnCenterRight)
            return 3;
        if (button == btnBottomRight)
            return 5;
        if (button == btnBottomLeft)
            return 4;
        if (button == btnBottom1Left)
            return 6;
        if (button == btnBottom1Right)
            return 7;
        return -1;
    }

    /**
     * Rebuilds the grid for indexPage. Row and cell visibility comes first, then listMenu, then
     * base labels and icons. App shortcuts come next, then custom labels (so a user label
     * overrides an app label), then contact photos. Last comes a request for active notifications.
     * Any page switch, rename or unlock calls this.
     */
    private void loadMenuFromPreferences() {

        loadButtonsVisibilityFromPreferences();

        // Writes phone and SMS into page 0 positions 0 and 1 when empty, so these two are stored
        // in preferences and not only used as defaults.
        if (TextUtils.isEmpty(pref.getMenuValue(0, 0, ""))) {
            String valueLayout = UtilSystemAndroid.getResourceName(this, R.id.btnPhone);
            pref.setMenuValue(0, 0, valueLayout);
        }
        if (TextUtils.isEmpty(pref.getMenuValue(0, 1, ""))) {
            String valueLayout = UtilSystemAndroid.getResourceName(this, R.id.btnSms);
            pref.setMenuValue(0, 1, valueLayout);
        }

        // Cleared first so entries from the previous page cannot survive. Page 0 defaults to
        // phone, SMS, flashlight, photos, options and silent; later pages default to btnEmpty.
        listMenu.clear();
        listMenu.put(0, pref.getMenuValue(indexPage,
                0, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnPhone)));
        listMenu.put(1, pref.getMenuValue(indexPage,
                1, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnSms)));
        listMenu.put(2, pref.getMenuValue(indexPage,
                2, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnFlashlight)));
        listMenu.put(3, pref.getMenuValue(indexPage,
                3, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnPhotos)));
        listMenu.put(5, pref.getMenuValue(indexPage,
                5, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnSilent)));
        listMenu.put(4, pref.getMenuValue(indexPage,
                4, indexPage > 0 ? UtilSystemAndroid.getResourceName(this, R.id.btnEmpty) :
                                   UtilSystemAndroid.getResourceName(this, R.id.btnOptions)));
        // Positions 6 and 7 have no default button: an unset value stays "".
        listMenu.put(7, pref.getMenuValue(indexPage, 7, ""));
        listMenu.put(6, pref.getMenuValue(indexPage, 6, ""));

        // Resets all eight sizes before setButtonFromPreferences, so every label is fitted
        // starting from the same dimension value.
        setDefaultTextSizeForMenuButtons();
        setButtonFromPreferences(btnTopLeft, 0);
        setButtonFromPreferences(btnTopRight, 1);
        setButtonFromPreferences(btnCenterLeft, 2);
        setButtonFromPreferences(btnCenterRight, 3);
        setButtonFromPreferences(btnBottomRight, 5);
        setButtonFromPreferences(btnBottomLeft, 4);
        setButtonFromPreferences(btnBottom1Left, 6);
        setButtonFromPreferences(btnBottom1Right, 7);
        // Runs while tvCounterPhoneFromPref and tvCounterSmsFromPref still point at the previous
        // page's badges, so those get hidden before the two fields are resolved again.
        hideCounters();
        tvCounterPhoneFromPref = findTextViewCounterShortcutsByButtonId(R.id.btnPhone, null);
        tvCounterSmsFromPref = findTextViewCounterShortcutsByButtonId(R.id.btnSms, null);
        // Counts are pushed after the badge lookup, so they land on this page's positions.
        updatePhoneCallsCount();
        updateMessagesCount();
        loadShortcuts();
        loadLabelsCustom(); // пользовательские надписи
        loadContactPhotos();

        // Reset here. applyNotificationsCountersForApps sets it again from the size of the bundle
        // it receives.
        countAppsNotifications = 0;
        // This local shadows the field. While locked, both page and count are passed as -1 instead
        // of the grid values.
        int indexPage = isLocked() ? -1 : this.indexPage;
        int countButtons = isLocked() ? -1 : getCountButtonsPerPage();
        NotificationHandlerService.getActiveNotifications(this, indexPage, countButtons);
    }

    // Загрузить пользовательские надписи с именами
    private void loadLabelsCustom() {
        // Walks the eight positions. A non-empty stored label replaces the text, and the size is
        // reset to the default before fitting, so a long label from an earlier pass does not
        // shrink this one.
        for(int i = 0; i <= 7; i++) {
            String label = pref.getBtnMenuLabel(indexPage, i);
            if(!TextUtils.isEmpty(label)) {
                MyButton button = getButtonByPosition(i);
                if(button != null) {
                    button.setText(label);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizeMenuButton);
                    applyTextSizeForButtonMenu(button, label, defaultTextSizeMenuButton);
                }
            }
        }
    }

    /**
     * Counts listMenu entries whose stored name does not contain "btnRemoved". Empty strings
     * count, so page 0 with positions 6 and 7 unset gives 8. An empty map gives 6.
     */
    private int getCountButtonsPerPage() {
        if(!listMenu.isEmpty()) {
            int count = 0;
            for(int position : listMenu.keySet()) {
                String button = listMenu.get(position);
                //noinspection ConstantConditions
                if(!button.contains("btnRemoved")) {
                    count += 1;
                }
            }
            return count;
        }
        return 6; // Default buttons
    }

    /**
     * For each position with a stored package, an uninstalled package has its shortcut preference
     * removed; otherwise the app icon and label go on the button and the label is fitted to the
     * default size.
     */
    private void loadShortcuts() {
        for(int i = 0; i <= 7; i++) {
            String packageName = pref.getAppShortcut(indexPage, i);
            if(!TextUtils.isEmpty(packageName)) {
                MyButton button = getButtonByPosition(i);
                ApplicationInfo applicationInfo = getApplicationInfo(packageName);
                if(applicationInfo == null) {
                    pref.removeAppShortcut(indexPage, i); // зачистка

                } else {
                    String buttonText = setButtonShortcut(button, applicationInfo);
                    if(!TextUtils.isEmpty(buttonText)) {
                        applyTextSizeForButtonMenu(button, buttonText, defaultTextSizeMenuButton);
                    }
                }
            }
        }
    }

    /**
     * Returns null when PackageManager throws NameNotFoundException, that is, when the package is
     * not installed.
     */
    private ApplicationInfo getApplicationInfo(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isApplicationExists(String packageName) {
        return getApplicationInfo(packageName) != null;
    }

    /**
     * Fixed list of dialer and contacts packages, plus this suite's own phone app.
     * findTextViewCounterShortcutsByButtonId uses it to let a shortcut to these apps carry the
     * missed-call badge.
     */
    private boolean isShortcutToDialerApp(String packageName) {
        return packageName.equals("com.android.dialer") ||
               packageName.equals("com.google.android.dialer") ||
               packageName.equals("com.android.contacts") ||
               packageName.equals(GrandPhone.PACKAGE_NAME_GRAND_PHONE);
    }

    /**
     * Fixed list of SMS packages plus this suite's own SMS app. It selects the unread badge slot,
     * and onButtonClick uses it to mark system SMS as read before launching.
     */
    private boolean isShortcutToSmsApp(String packageName) {
        return packageName.equals("com.android.messaging") ||       // AOSP
               packageName.equals("com.google.android.apps.messaging") || // Google
               packageName.equals("com.android.mms") ||
               packageName.equals(GrandSMS.PACKAGE_NAME_GRAND_SMS);
    }

    /**
     * Sets the upper-cased app label, the icon scaled to the call icon's width, and a fresh button
     * background. Returns the label, or null when applicationInfo is null or any step throws.
     */
    private String setButtonShortcut(MyButton refButton, ApplicationInfo applicationInfo) {
        if(applicationInfo != null) {
            try {
                PackageManager pm = getPackageManager();
                CharSequence label = pm.getApplicationLabel(applicationInfo);
                String buttonLabel = TextUtils.isEmpty(label) ? "" :
                        label.toString().toUpperCase();

                int colorFilter = 0;
                setButtonImageScaled(refButton, applicationInfo.loadUnbadgedIcon(getPackageManager()), colorFilter);

                Drawable background = getMyButtonBackground();
                refButton.setBackground(background);

                refButton.setText(buttonLabel);
                return buttonLabel;

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Scale the icon to the width of the phone icon
    private void setButtonImageScaled(MyButton button, Drawable drawable, int colorFilter) {
        float[] referenceSize = getSizeMenuIcon(R.drawable.call, 1.0f);
        float[] currentSize = getSizeMenuIcon(drawable, 1.0f);
        float scale = referenceSize[0] / currentSize[0];
        setButtonImage(button, setSizeMenuIcon(drawable, new WrappedDrawable(drawable), scale), colorFilter);
    }

    /**
     * COMPLEX_UNIT_PX returns the value unchanged, so the result is the intrinsic size times
     * scale. Drawables without an intrinsic size give -1.
     */
    private float[] getSizeMenuIcon(Drawable drawable, final float scale) {

        float sizeX = drawable.getIntrinsicWidth();
        float sizeY = drawable.getIntrinsicHeight();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        sizeX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, sizeX, metrics) * scale;
        sizeY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, sizeY, metrics) * scale;
        return new float[]{sizeX, sizeY};
    }

    /**
     * Sets dest's bounds to src's intrinsic size times scale, truncated to int, for example 95.7 →
     * 95. Non-positive results leave dest's bounds untouched.
     */
    private Drawable setSizeMenuIcon(Drawable src, Drawable dest, float scale) {
        float[] newSize = getSizeMenuIcon(src, scale);

        if(newSize != null && newSize[0] > 0 && newSize[1] > 0) {
            dest.setBounds(0, 0, (int) newSize[0], (int) newSize[1]);
        }
        return dest;
    }

    private float[] getSizeMenuIcon(int imageResourceFor, final float scale) {
        return getSizeMenuIcon(ContextCompat.getDrawable(this, imageResourceFor), scale);
    }

    /**
     * Applies the dimension in pixels to all eight buttons, then reads it back from btnTopLeft so
     * defaultTextSizeMenuButton holds the size actually applied.
     */
    private void setDefaultTextSizeForMenuButtons() {
        btnTopLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnTopRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnCenterLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnCenterRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnBottomLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnBottomRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnBottom1Left.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));
        btnBottom1Right.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_menu_buttons));

        this.defaultTextSizeMenuButton = btnTopLeft.getTextSize();
    }

    /**
     * For each shortcut position, the badge shows the bundle's count for that package, via
     * getCountNotificationsByPackageName. The total becomes the number of entries in the bundle.
     * While locked, the app counter row and the lock screen are refreshed as well.
     */
    @Override
    public void applyNotificationsCountersForApps(Bundle list) {

        // for shortcuts to apps
        for(int i = 0; i <= 7; i++) {
            String packageName = pref.getAppShortcut(indexPage, i);
            if(!TextUtils.isEmpty(packageName)) {
                int countNotification = getCountNotificationsByPackageName(list, packageName);
                TextView refTextViewCounterByPosition = getTextViewCounterByPosition(i);
                setCounterNotifications(refTextViewCounterByPosition, countNotification);
            }
        }

        // total
        this.countAppsNotifications = list.size();

        if(isLocked()) {
            llCounterAppsNotifications.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            setCounterNotifications(this.tvCounterAppsNotifications, list.size());
            updateLockScreen();
        }
    }

    /**
     * Resolves the stored name to an id, then applies label and icon and any state for that kind
     * of button. Any exception is printed and swallowed, so one bad entry leaves the other slots
     * intact.
     */
    private void setButtonFromPreferences(MyButton button, int position) {
        String value = listMenu.get(position);

        // Compared with the literal "id/btnShortcutContact", the same form loadContactPhotos
        // checks. Any other content clears a photo left from an earlier assignment of this button.
        if (!"id/btnShortcutContact".equals(value)) {
            contactPhotos().clear(button);
        }

        try {
            int buttonId = UtilSystemAndroid.getResourceIdInt(this, value);
            String label = getButtonTextById(buttonId, position);
            int icon = getButtonImageById(buttonId);
            setButtonNormal(button, label, icon);

            if(buttonId == R.id.btnSilent) {
                // Silent while locked: if silent mode is on, setButtonSilent updates btnUnlock2,
                // not this button; if it is off, this button is hidden. Unlocked, the selected
                // state mirrors the ringer mode.
                if(this.isLocked()) {
                    if (isSilentMode()) {
                        setButtonSilent();
                    } else {
                        button.setVisibility(View.INVISIBLE);
                    }

                } else
                    button.setSelected(isSilentMode());

            }else if(buttonId == R.id.btnNext) {
                // Next is hidden while locked, so paging stays on the first page.
                if(this.isLocked())
                    button.setVisibility(View.INVISIBLE);

            }else if(buttonId == R.id.btnFlashlight) {
                button.setSelected(light.isOn());

            }else if(buttonId == R.id.btnRemoved) {
                // A removed slot hides the whole cell layout, not just the button.
                RelativeLayout rl = this.getButtonLayoutByPosition(position);
                if(rl != null)
                    rl.setVisibility(View.GONE);
            }

            TextUtils.isEmpty(button.getText().toString());

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Загрузить фотографии для контактов
    @SuppressWarnings("ConstantConditions")
    private void loadContactPhotos() {
        // Copied into a local so the callback writes to the page that was loaded, even if
        // indexPage changes before the lookup finishes.
        int indexPage = this.indexPage;

        int phoneCallIconHeight = 0;
        Drawable refDrawablePhone = ContextCompat.getDrawable(this, R.drawable.call);
        if(refDrawablePhone != null)
            phoneCallIconHeight = refDrawablePhone.getIntrinsicHeight();

        for(int position : listMenu.keySet()) {
            String buttonByPosition = listMenu.get(position);
            if("id/btnShortcutContact".equals(buttonByPosition)) { // контакты

                MyButton button = getButtonByPosition(position);
                String lastPhoneNumber = pref.getShortcutContactPhoneNumber(indexPage, position);
                if(button != null) {
                    if(TextUtils.isEmpty(lastPhoneNumber)) { // удалено
                        contactPhotos().clear(button);
                        continue;
                    }

                    button.setContactPhotoReferenceIconHeight(phoneCallIconHeight);
                    contactPhotos().bind(button, -1, pref.getShortcutContactLookup(indexPage, position),
                            lastPhoneNumber, MyButton.ContactPhotoMode.SHORTCUT, lookupKey -> {
                                // проверяем ещё раз для надёжности
                                String currentPhoneNumber = pref.getShortcutContactPhoneNumber(indexPage, position);
                                // сравниваем, иначе контакт мог измениться если обновление медленное
                                if(lastPhoneNumber.equals(currentPhoneNumber)) {
                                    pref.setShortcutContactLookup(lookupKey, indexPage, position);
                                }
                            });

                }
            }
        }
    }

    /**
     * Same position numbering as getButtonByPosition. Positions outside 0–7 give null.
     */
    private TextView getTextViewCounterByPosition(int position) {
        switch (position) {
            case 0:
                return tvCounterTopLeft;
            case 1:
                return tvCounterTopRight;
            case 2:
                return tvCounterCenterLeft;
            case 3:
                return tvCounterCenterRight;
            case 4:
                return tvCounterBottomLeft;
            case 5:
                return tvCounterBottomRight;
            case 6:
                return tvCounterBottom1Left;
            case 7:
                return tvCounterBottom1Right;
            default:
                return null;
        }
    }

    /**
     * Returns the badge of the first visible position, in listMenu key order, that holds
     * keyButtonId itself or an app shortcut in that button's category. Example: position 5 holds a
     * shortcut to "com.android.mms" and keyButtonId is btnSms → tvCounterBottomRight. If nothing
     * matches, defValue is returned.
     */
    private TextView findTextViewCounterShortcutsByButtonId(int keyButtonId, TextView defValue) {
        for(int position : listMenu.keySet()) {
            String value = listMenu.get(position);
            int buttonResId = UtilSystemAndroid.getResourceIdInt(this, value);
            // Visibility is stored per page and position, so a hidden slot never receives a badge.
            boolean exists = pref.getMenuButtonVisibility(indexPage, position);

            if(exists && (
                         (buttonResId == keyButtonId)
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, GrandPhone.PACKAGE_NAME_GRAND_PHONE))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, GrandSMS.PACKAGE_NAME_GRAND_SMS))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.android.dialer"))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.google.android.dialer"))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.google.android.apps.messaging"))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.android.mms"))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.android.messaging"))
                            ||
                         (isMenuShortcutDefaultSystemApp(keyButtonId, buttonResId, position, "com.android.contacts"))
                       )) {

                return getTextViewCounterByPosition(position);
            }
        }
        return defValue;
    }

    /**
     * All three must hold: the slot is an app shortcut, packageName belongs to the key's category
     * (dialer for phone, SMS app for SMS), and the shortcut stored at this position is exactly
     * packageName.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean isMenuShortcutDefaultSystemApp(int keyButtonId, int buttonResId, int position, String packageName) {
        return (buttonResId == R.id.btnShortcut) &&
               (
                   ((keyButtonId == R.id.btnPhone) && (isShortcutToDialerApp(packageName))) ||
                   ((keyButtonId == R.id.btnSms) && (isShortcutToSmsApp(packageName)))
               ) &&
                             packageName.equals(pref.getAppShortcut(indexPage, position));
    }

    /**
     * INVISIBLE keeps each badge's space in the layout; setCounterNotifications later shows the
     * badges that have counts.
     */
    private void hideCounters() {
        if(tvCounterPhoneFromPref != null) tvCounterPhoneFromPref.setVisibility(View.INVISIBLE);
        if(tvCounterSmsFromPref != null) tvCounterSmsFromPref.setVisibility(View.INVISIBLE);
        tvCounterTopLeft.setVisibility(View.INVISIBLE);
        tvCounterTopRight.setVisibility(View.INVISIBLE);
        tvCounterCenterLeft.setVisibility(View.INVISIBLE);
        tvCounterCenterRight.setVisibility(View.INVISIBLE);
        tvCounterBottomLeft.setVisibility(View.INVISIBLE);
        tvCounterBottomRight.setVisibility(View.INVISIBLE);
        tvCounterBottom1Left.setVisibility(View.INVISIBLE);
        tvCounterBottom1Right.setVisibility(View.INVISIBLE);
    }

    /**
     * On first use, page 0 positions 6 and 7 are stored as hidden. Each cell is then shown or
     * hidden from its stored flag (default true), and a row is hidden only when both of its cells
     * are hidden. The flags for the fourth row default to false.
     */
    private void loadButtonsVisibilityFromPreferences() {
        // bottom1 buttons are hidden by default
        if (!pref.isExistsMenuButtonVisibility(0, 6))
            pref.setMenuButtonVisibility(0, 6, false);
        if (!pref.isExistsMenuButtonVisibility(0, 7))
            pref.setMenuButtonVisibility(0, 7, false);

        for (int i = 0; i <= 7; i++) {
            RelativeLayout refButtonLayout = getButtonLayoutByPosition(i);
            boolean visible = pref.getMenuButtonVisibility(indexPage, i, true);

            if(visible) {
                String valueLayout = pref.getMenuValue(indexPage, i, "");

                int visibility = visible ? View.VISIBLE : View.GONE;
                refButtonLayout.setVisibility(visibility);
            } else
                refButtonLayout.setVisibility(View.GONE);
        }

        boolean visible;

        // show top row?
        visible = pref.getMenuButtonVisibility(indexPage, 0) ||
                  pref.getMenuButtonVisibility(indexPage, 1);

        trButtonsTop.setVisibility(visible ? View.VISIBLE : View.GONE);

        // show center row?
        visible = pref.getMenuButtonVisibility(indexPage, 2) ||
                  pref.getMenuButtonVisibility(indexPage, 3);

        trButtonsCenter.setVisibility(visible ? View.VISIBLE : View.GONE);

        // show bottom row?
        visible = pref.getMenuButtonVisibility(indexPage, 4) ||
                  pref.getMenuButtonVisibility(indexPage, 5);

        trButtonsBottom.setVisibility(visible ? View.VISIBLE : View.GONE);

        // show bottom1 row?
        visible = pref.getMenuButtonVisibility(indexPage, 6, false) ||
                  pref.getMenuButtonVisibility(indexPage, 7, false);

        trButtonsBottom1.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An Integer.MAX_VALUE level omits the percent. With canShowTimeElapsed the percent follows
     * the label on one line, and a charging notice or the time since the last unplug is added.
     * Example: 42, not charging, unplugged 3 h ago → label 42%, then the last-charging text, then
     * the elapsed time.
     */
    private String getStrBatteryInfo(int batteryLevel, boolean canShowTimeElapsed) {

        StringBuffer batteryInfo = new StringBuffer();
        if(batteryLevel != Integer.MAX_VALUE) {
            batteryInfo.append(getStringCustom(R.string.gl_battery));
            batteryInfo.append(canShowTimeElapsed ? " " : "\n");
            batteryInfo.append(batteryLevel);
            batteryInfo.append("%");
        }
        if (canShowTimeElapsed) {
            if(isBatteryCharging) {
                batteryInfo.append("\n");
                batteryInfo.append(getStringCustom(R.string.gl_info_charging));
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                // 0 means no unplug time is recorded (onPowerConnected removes it), and then only
                // the percent is shown.
                long timePowerDisconnected = pref.getTimePowerDisconnected(0L);
                if(timePowerDisconnected > 0L) {
                    batteryInfo.append("\n");
                    batteryInfo.append(getStringCustom(R.string.gl_info_last_charging));
                    batteryInfo.append(": ");
                    batteryInfo.append("\n");
                    batteryInfo.append(getStrTimeElapsed(currentTimeMillis - timePowerDisconnected, currentTimeMillis));
                }
            }
        }
        return batteryInfo.toString();
    }

    /**
     * Picks DateUtils resolution from the duration: under a minute → seconds, under an hour →
     * minutes, one day up to a week → days, anything else (1 h–1 day, or a week and more) → hours.
     * Example: 90 min → hour resolution. The result is upper-cased in the default locale.
     */
    private String getStrTimeElapsed(long duration, long currentMillis){
        long minResolution;
        if (duration < DateUtils.MINUTE_IN_MILLIS) {
            minResolution = DateUtils.SECOND_IN_MILLIS;
        } else if (duration < DateUtils.HOUR_IN_MILLIS) {
            minResolution = DateUtils.MINUTE_IN_MILLIS;
        } else if (duration >= DateUtils.DAY_IN_MILLIS && duration < DateUtils.WEEK_IN_MILLIS) {
            minResolution = DateUtils.DAY_IN_MILLIS;
        } else {
            minResolution = DateUtils.HOUR_IN_MILLIS;
        }
        return DateUtils.getRelativeTimeSpanString(
                currentMillis - duration,
                currentMillis,
                minResolution
        ).toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Spoken when the lock-screen call counter is tapped; getStringCountMessagesUnread does the
     * same for messages.
     */
    private String getStringCountCallsMissed() {
        return getStringCustom(R.string.gl_count_of_missed_calls) + " : " + countPhoneCallsMissed;
    }

    private String getStringCountMessagesUnread() {
        return getStringCustom(R.string.gl_count_new_messages) + " : " + countMessagesUnread;
    }

    /**
     * Positions 0–7 run left to right, top to bottom: 4 is bottom left, 5 bottom right, 6 and 7
     * the fourth row. Anything else gives null.
     */
    @Override
    public MyButton getButtonByPosition(int position) {
        switch (position) {
            case 0:
                return btnTopLeft;
            case 1:
                return btnTopRight;
            case 2:
                return btnCenterLeft;
            case 3:
                return btnCenterRight;
            case 4:
                return btnBottomLeft;
            case 5:
                return btnBottomRight;
            case 6:
                return btnBottom1Left;
            case 7:
                return btnBottom1Right;
            default:
                return null;
        }
    }

    public RelativeLayout getButtonLayoutByPosition(int position) {
        switch (position) {
            case 0:
                return rlTopLeft;
            case 1:
                return rlTopRight;
            case 2:
                return rlCenterLeft;
            case 3:
                return rlCenterRight;
            case 4:
                return rlBottomLeft;
            case 5:
                return rlBottomRight;
            case 6:
                return rlBottom1Left;
            case 7:
                return rlBottom1Right;

            default:
                return null;
        }
    }

    /**
     * Night mode gives the button a fresh background at alpha 160; otherwise the existing
     * background is set to 255. Callers in this class pass true.
     */
    private void setButtonLocked(Button button, boolean isThemeNightMode) {
        int alpha = isThemeNightMode ? 160 : 255;

        if(isThemeNightMode)
            button.setBackground(getMyButtonBackground());

        Drawable background = button.getBackground();
        if(background != null)
            background.setAlpha(alpha);
    }

    /**
     * Picks the lock-screen counter or the grid badge by lock state. A null grid badge, meaning no
     * phone or SMS slot on this page, skips the text but also the row toggle below.
     */
    private void setCounterEvents(boolean isCallCount, long count) {
        TextView referenceTextView =
                isCallCount ? (this.isLocked() ? tvCounterCallLock : tvCounterPhoneFromPref) :
                              (this.isLocked() ? tvCounterSmsLock : tvCounterSmsFromPref);

        if(referenceTextView == null)
            return;

        setCounterNotifications(referenceTextView, count);

        if(count > 0)
            (isCallCount ? llCounterCallLock : llCounterSmsLock).setVisibility(View.VISIBLE);
        else
            (isCallCount ? llCounterCallLock : llCounterSmsLock).setVisibility(View.GONE);
    }

    /**
     * Counts under 10 are padded with a space on each side (3 → " 3 "), and larger counts are
     * written as is (12 → "12"). Badge colours are applied only when colours are configured. Zero
     * or less hides and clears the badge.
     */
    private void setCounterNotifications(TextView referenceTextView, long count) {
        if(count > 0) {

            StringBuffer countStr = new StringBuffer();
            if(count < 10) {
                countStr.append(" ");
                countStr.append(count);
                countStr.append(" ");
            } else
                countStr.append(count);

            referenceTextView.setVisibility(View.VISIBLE);

            if(pref.hasColorsForNotification()) {
                referenceTextView.setTextColor(pref.getColorNotificationText());

                // Градиент обводки и фона
                Drawable drawable = createShape(R.dimen.radius_badge_circle, R.dimen.stroke_width_badge_circle,
                        pref.getColorNotificationEdge(), pref.getColorNotificationBackground());
                referenceTextView.setBackground(drawable);
            }

            referenceTextView.setText(countStr.toString());
        } else {
            referenceTextView.setVisibility(View.GONE);
            referenceTextView.setText("");
        }
    }

    /**
     * Date first, then the clock view, which gets either the time or the operator name depending
     * on lock state and call idleness. The header shows the operator name only unlocked and not
     * full screen; the text "NULL" in any case is treated as empty.
     */
    private void setCurrentDateTime() {
        updateCurrentDate(tvDate);

        String phoneOperatorName = getPreferredPhoneOperatorName().toUpperCase(Locale.getDefault());

        updateTimeOrOperatorName(tvTime, phoneOperatorName, this.isLocked() && isPhoneCallIdle(),
                defaultTextSizeClockMainMenu);

        if(!this.isLocked()) {
            if(!this.isFullScreen) {
                if(!TextUtils.isEmpty(phoneOperatorName) && !phoneOperatorName.equalsIgnoreCase("NULL")) {
                    tvHeader.setText(phoneOperatorName);

                } else
                    tvHeader.setText("");
            }
        }
    }

    /**
     * Replaces the clock text with the operator name. runLock calls it only while the lock layout
     * is still hidden.
     */
    public void setOperatorName() {
        String phoneOperatorName = getPreferredPhoneOperatorName().toUpperCase(Locale.getDefault());
        tvTime.setText(phoneOperatorName);
    }

    /**
     * DOWN schedules the 5 s hold unless the proximity sensor is near. UP counts as a click only
     * if the hold is still pending and the view is still pressed, and then calls performClick so
     * onClick shows battery info. A hold that fired or a move outside the bounds plus slop means
     * no click. Example: lift after 2 s → click; after 5 s → options only. Returning true consumes
     * every event.
     */
    private boolean onBatteryTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelBatteryOptionsHold();
                if(!isSensorProximityNear) {
                    v.setPressed(true);

                    runnableBatteryOptionsHold = () -> batteryOptionsHoldAction();
                    handler.postDelayed(runnableBatteryOptionsHold, TIME_MILLIS_BATTERY_OPTIONS_HOLD);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                cancelBatteryOptionsHold();
                break;

            case MotionEvent.ACTION_UP:
                // Non-null means the hold has not fired; together with isPressed, that marks a
                // short tap.
                boolean clickPerformed = runnableBatteryOptionsHold != null;
                if(clickPerformed && v.isPressed())
                    cancelBatteryOptionsHold();
                else
                    clickPerformed = false;

                cancelBatteryOptionsHold();
                if(clickPerformed) {
                    v.performClick();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                float x = event.getX();
                float y = event.getY();
                if(x < -touchSlop || x > v.getWidth() + touchSlop || y < -touchSlop || y > v.getHeight() + touchSlop) {
                    cancelBatteryOptionsHold();
                }
                break;
        }
        return true;
    }

    /**
     * Cancels first, which clears the runnable and unpresses the icon, so the ACTION_UP that
     * follows is not taken as a click.
     */
    private void batteryOptionsHoldAction() {
        cancelBatteryOptionsHold();
        if(!isSensorProximityNear)
            showOptions(false); // display options
    }

    /**
     * Safe to call repeatedly: it removes the pending runnable only when one exists, and always
     * unpresses the icon.
     */
    private void cancelBatteryOptionsHold() {
        if(runnableBatteryOptionsHold != null) {
            handler.removeCallbacks(runnableBatteryOptionsHold);
            runnableBatteryOptionsHold = null;
        }
        if(ivBattery != null)
            ivBattery.setPressed(false);
    }

    /**
     * Page 0 shows Lock or Options in the bottom-left slot depending on isLockScreenOn; other
     * pages show Back there.
     */
    private void setButtonLock() {
        if(this.indexPage == 0) {
            if(this.isLockScreenOn) {
                String text = getStringCustom(R.string.gl_lock);
                setButtonNormal(this.btnBottomLeft, text, R.drawable.locked);

            } else {
                String text = getStringCustom(R.string.gl_options);
                setButtonNormal(this.btnBottomLeft, text, R.drawable.settings);
            }
        } else{
            setButtonNormal(this.btnBottomLeft, getStringCustom(R.string.gl_back), R.drawable.prev);
        }
    }

    /**
     * Rows of button ids handed to setArrayButtons: three rows of two unlocked, one row (lock,
     * silent) locked. onResume and the lock and unlock handlers pick between them.
     */
    private void setArrayButtonsUnlocked() {
        int[][] myArray = new int[][] {
                { R.id.btnPhone, R.id.btnSms },
                { R.id.btnFlashlight, R.id.btnPhotos },
                { R.id.btnLock, R.id.btnSilent },
        };
        setArrayButtons(myArray);
    }

    private void setArrayButtonsLocked() {
        int[][] myArray = new int[][] {
                { R.id.btnLock, R.id.btnSilent },
        };
        setArrayButtons(myArray);
    }

    /**
     * Only when no call is active, the current mode is applied again through setMenu, which reruns
     * the whole runLock or runUnlock2 transition, including its preference writes. The
     * phone-number row and table margin change only when the preference differs from the current
     * visibility. Full screen shows clock, date and signal/battery and hides the header; otherwise
     * the reverse.
     */
    private void setVisibleMenuButtons() {

        if(this.isPhoneCallIdle()) { // Idle

            MenuMode menu = this.isLocked() ? MenuMode.Lock : MenuMode.Unlock2;
            setMenu(menu);
        }

        // Phone number layout
        boolean isVisible = llPhoneNumber.getVisibility() == View.VISIBLE;
        if(isVisible) {
            if(!this.isVisiblePhoneNumber) { // поменялось
                setMarginTopBottom(this.tlButtons, getResources().getDimensionPixelSize(R.dimen.margin_button), false);
                llPhoneNumber.setVisibility(View.GONE);
            }

        } else {
            if (this.isVisiblePhoneNumber) { // поменялось
                setMarginTopBottom(this.tlButtons, 0, false);
                llPhoneNumber.setVisibility(View.VISIBLE);
            }
        }

        // FullScreen mode
        tvTime.setVisibility(this.isFullScreen ? View.VISIBLE : View.GONE);
        tvDate.setVisibility(this.isFullScreen ? View.VISIBLE : View.GONE);
        tvHeader.setVisibility(this.isFullScreen ? View.GONE : View.VISIBLE);
        llSignalBattery.setVisibility(this.isFullScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the stored number only when the visibility preference is on; onPhoneInfoRegistered
     * supplies the detected number later.
     */
    private void updateMyPhoneNumber() {
        if(pref.isVisiblePhoneNumber()) {
            String myPhoneNumber = pref.getMyPhoneNumber();
            showMyPhoneNumber(myPhoneNumber);
        }
    }

    /**
     * Opens the dialer UI first. If this app is not the default dialer and
     * canInvokeOnDefaultAction is set, it asks to open the first other dialer's settings (request
     * 7444, whose result reruns with false, true); Cancel reruns with false, false. With no other
     * dialer, or with canInvokeOnErrorOrAlways, it toasts and calls callTo with "". Returns true
     * only on the plain path.
     */
    private boolean runButtonPhone(boolean canInvokeOnDefaultAction, boolean canInvokeOnErrorOrAlways) {

        String myDialer = getPackageName();
        if(!checkPermissionsPhone(true)) {
            return false;
        }

        // A call that is not idle resumes the in-call screen instead of starting PhoneActivity.
        if (!InCallServiceImpl.isIdle()) {
            InCallServiceImpl.resumeDialer(this);

        } else {
            startActivity(new Intent(this, PhoneActivity.class));
        }

        if (!UtilSystemAndroid.isDefaultActionDialer(this, myDialer) && canInvokeOnDefaultAction) {
            ArrayList<String> dialerPackages = UtilSystemAndroid.getPackageNameDefaultActionDialers(this, myDialer);
            if (dialerPackages.isEmpty()) {
                canInvokeOnErrorOrAlways = true;
            }
            else {
                showQuestion(getStringCustom(R.string.gl_warning),
                        getStringCustom(R.string.gl_info_reset_default_dialer),
                        getStringCustom(R.string.gl_ok),
                        getStringCustom(R.string.gl_cancel),
                        new Result() {

                            @Override
                            public boolean onResult(int resultCode, Object data) {
                                if (resultCode == 1) {
                                    String otherPackage = dialerPackages.get(0);
                                    Intent intent = UtilSystemAndroid.createIntentSettingsAppDetails(LauncherActivity.this, otherPackage);
                                    startActivityForResult(intent, 7444);

                                } else
                                    runButtonPhone(false, false);

                                return true;
                            }
                        });

                return false;
            }
        }

        if (canInvokeOnErrorOrAlways) {
            toast(getStringCustom(R.string.gl_set_always) + " (" + getStringCustom(R.string.gl_phone) + ")", true);
            UtilSystemAndroid.callTo(this, "", true);
        } else
           return true;

        return false;
    }

    /**
     * With the SMS role, Android 13+ without the post-notifications permission goes to this app's
     * settings and counts as handled; otherwise the SMS screen opens. Without the role, it flags
     * canShowActivitySms, requests the role and returns false, so onDefaultSmsAppResult finishes
     * the job.
     */
    private boolean runButtonSms() {
        if (UtilSystemAndroid.isRoleSMS(LauncherActivity.this, roleManager)) {
            if(isAndroid13OrNewer() && !hasPermissionPostNotifications()) {
                UtilSystemAndroid.toastLong(LauncherActivity.this,
                        getStringCustom(R.string.gl_allow_access_to_notifications));
                UtilSystemAndroid.showSettingsAppDetails(LauncherActivity.this, getPackageName());
                return true;
            }
            return runBtnSmsClick();

        }
        else {
            canShowActivitySms = true;
            setDefaultSmsApp();
        }
        return false;
    }

    /**
     * Returns false when SMS permissions are missing, after checkPermissionsSms(true);
     * onPermissionsSmsGranted re-enters through runButtonSms.
     */
    private boolean runBtnSmsClick() {
        if (!checkPermissionsSms(true))
            return false;

        startActivity(new Intent(this, SmsActivity.class));
        return true;
    }

    /**
     * Branches on the button's text. If it reads Options, it opens options while the speaker runs,
     * or otherwise restores the position-3 label from listMenu. Otherwise it opens photos, after a
     * camera permission request if needed; onPermissionsCameraGranted completes that path.
     */
    private void runBtnPhotos(Button refButton) {
        if (refButton.getText().equals(getStringCustom(R.string.gl_options))) {
            if(isSpeakerRunning())
                showOptions(false);
            else {
                MyButton button = btnCenterRight;
                int keyButtonId = UtilSystemAndroid.getResourceIdInt(this, listMenu.get(3));
                // position is the field onButtonClick set for the tapped button.
                String text = getButtonTextById(keyButtonId, position);
                button.setText(text);
            }

        } else {

            if (!isPermissionCameraGranted()) {
                permissions.request(BaseActivity.getPermissionsCamera(), Permissions.REQUEST_PERMISSIONS_CAMERA);
            } else
                showPhotosActivity();
        }
    }

    /**
     * The flashlight is switched off through setFlashlight, which also recomputes the backlight,
     * before PhotosActivity starts.
     */
    private void showPhotosActivity() {

        if(light != null && light.isOn()) {
            setFlashlight(false);
        }
        startActivity(new Intent(this, PhotosActivity.class));
    }

    @Override
    public void onRecognitionPartialResult(String text) {}

    @Override
    public void onRecognitionSwitch(final String language) {}

    @Override
    public void onRecognitionTimeout() {}

    @Override
    public void onBatteryChanged(int percent) {
        runBatteryChanged(this, percent);
    }

    /**
     * The level is stored at once; the icon update is posted with runOnUiThread, so this can be
     * called from any thread.
     */
    private void runBatteryChanged(Context context, final int percent) {
        levelBattery = percent;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBackgroundByPercentageBattery(ivBattery, percent);
            }
        });
    }

    /**
     * While charging, the animation frame replaces the real percent, so level updates cannot
     * overwrite the animation.
     */
    @Override
    public void setImageBackgroundByPercentageBattery(ImageView imageView, int percent) {
        super.setImageBackgroundByPercentageBattery(imageView, this.isBatteryCharging ? levelBatteryCharging : percent);
    }

    /**
     * Clearing the unplug time makes getStrBatteryInfo show only the charging line until the next
     * disconnect.
     */
    @Override
    public void onPowerConnected() {
        super.onPowerConnected();

        isBatteryCharging = true;
        pref.removeTimePowerDisconnected();
        startUpdateUIBatteryCharging(); // анимация зарядки
    }

    /**
     * Shows the current frame and advances the index with wrap-around. Example: index 4 shows 100,
     * and the next index is 0.
     */
    private void updateBatteryCharging() {

        if(isBatteryCharging) {
            levelBatteryCharging = BATTERY_CHARGING_LEVELS[counterBatteryCharging];
            setImageBackgroundByPercentageBattery(ivBattery, levelBatteryCharging);
            counterBatteryCharging = (counterBatteryCharging + 1) % BATTERY_CHARGING_LEVELS.length;
        }
    }

    /**
     * Does nothing unless charging with no loop running. It restarts at frame 0, shows the first
     * frame after 100 ms, then repeats every 500 ms.
     */
    private void startUpdateUIBatteryCharging() {
        if(isBatteryCharging && runnableUpdateUIBatteryCharging == null) {
            counterBatteryCharging = 0;
            levelBatteryCharging = 0;
            final int timeDelayMillis = 500;
            runnableUpdateUIBatteryCharging = new Runnable() {
                @Override
                public void run() {
                    updateBatteryCharging();
                    handler.postDelayed(this, timeDelayMillis);
                }
            };
            handler.postDelayed(runnableUpdateUIBatteryCharging, 100);
        }
    }

    /**
     * Removes the loop and clears the field, so startUpdateUIBatteryCharging can post a fresh one
     * later.
     */
    private void stopUpdateUIBatteryCharging() {
        handler.removeCallbacks(runnableUpdateUIBatteryCharging);
        runnableUpdateUIBatteryCharging = null;
    }

    /**
     * The lock state is the lock layout's visibility: runLock sets VISIBLE and runUnlock2 sets
     * INVISIBLE. It needs initLockScreen to have run.
     */
    @Override
    public boolean isLocked() {
        return includeLockScreen.getVisibility() == View.VISIBLE;
    }

    /**
     * Records the unplug time for getStrBatteryInfo, puts the real level back on the icon and
     * stops the animation.
     */
    @Override
    public void onPowerDisconnected() {
        super.onPowerDisconnected();
        isBatteryCharging = false;
        pref.setTimePowerDisconnected(System.currentTimeMillis());
        setImageBackgroundByPercentageBattery(ivBattery, levelBattery);
        stopUpdateUIBatteryCharging();
    }

    private void talkSilentMode() {
        talk(getStringCustom(R.string.gl_silent_on), true);
    }

    /**
     * Adds each non-zero count on its own line. Example: 2 missed, 0 unread → only the missed
     * line. Both zero gives an empty string, which is still passed to talkDelayed after 500 ms.
     */
    private void talkMissedCallsAndMessages() {
        StringBuffer message = new StringBuffer();
        if(countPhoneCallsMissed > 0) {
            message.append(getStringCustom(R.string.gl_count_of_missed_calls));
            message.append(" : ");
            message.append(countPhoneCallsMissed);
        }
        if(countMessagesUnread > 0) {
            if(message.length() > 0)
                message.append("\n");
            message.append(getStringCustom(R.string.gl_count_new_messages));
            message.append(" : ");
            message.append(countMessagesUnread);
        }
        talkDelayed(message.toString(), true, 500);
    }

    /**
     * Reads PhoneInfo.phoneNumber on the UI thread and passes it to showMyPhoneNumber, which
     * ignores it if empty or hidden.
     */
    @Override
    public void onPhoneInfoRegistered() {
        super.onPhoneInfoRegistered();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = PhoneInfo.phoneNumber;
                showMyPhoneNumber(phoneNumber);
            }
        });
    }

    /**
     * Stores the label for the field position on the current page, then reloads the grid so
     * loadLabelsCustom applies it.
     */
    @Override
    public void onEditTextRenameChanged(String text) {
        super.onEditTextRenameChanged(text);

        pref.setBtnMenuLabel(text, indexPage, position);
        loadMenuFromPreferences();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A press within 250 ms of the last recorded one increments counterKeyBack, and a slower one
     * resets it to 0. Example: releases at t, t+100, t+200 → false, false, true. A true return
     * skips updating timeMillisKeyDown, so the next press is measured against the earlier time.
     */
    private boolean canShowDialogOptions() {
        long timeMillis = System.currentTimeMillis();
        if((timeMillis - timeMillisKeyDown) < 250) {
            counterKeyBack += 1;
            if(counterKeyBack >= 2)
                return true;
        } else {
            counterKeyBack = 0;
        }
        timeMillisKeyDown = timeMillis;
        return false;
    }

    /**
     * For the back key, super.onKeyUp is not called; three quick releases open the options.
     */
    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.canShowDialogOptions()) {
                    showOptions(false);// display options
                }
                return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * onPause and onDestroy call this; registerAllReceivers runs from onCreate, onNewIntent and
     * onResume and also registers the SMS receiver.
     */
    private void unregisterAllReceivers() {
        unregisterReceivers();
        unregisterPhoneInfo();
    }

    private void registerAllReceivers() {
        registerReceivers();
        registerPhoneInfo();
        registerReceiverSms();
    }

    /**
     * Phone: results present but permissions still missing → phone dialog. SMS: any denial → ask
     * again through checkPermissionsSms(true). Code 29 is ignored. Any other code with a denial
     * shows a dialog: OK requests the same permissions with the same code again, Cancel finishes
     * the activity.
     */
    @Override
    public void onPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Permissions.REQUEST_PERMISSIONS_PHONE) {
            if (grantResults.length > 0) {
                if (!Permissions.isPermissionsGranted(this, BaseActivity.PERMISSIONS_PHONE))
                   showDialogPermissionPhone();
            }

        } else if (requestCode == Permissions.REQUEST_PERMISSIONS_SMS) {
            if (grantResults.length > 0) {
                if (!Permissions.isPermissionsResultsGranted(grantResults))
                    checkPermissionsSms(true);
            }
        } else if (requestCode == 29) {
            // nothing to do
        } else {
            // additional permissions requested
            if(!Permissions.isPermissionsResultsGranted(grantResults)) {
                showDialogPermission(false, new Result() {
                    @Override
                    public boolean onResult(int resultCode, Object data) {

                        if (resultCode == 1) {
                            if (!LauncherActivity.this.permissions.isGranted(grantResults)) {
                                LauncherActivity.this.permissions.request(permissions, requestCode);
                            }

                        } else finish();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * As default dialer with phone permissions, it imports contacts once when pref.isFirstRun(10)
     * is true, then checks notification access. Otherwise it shows the default-dialer dialog.
     */
    @Override
    public void onDefaultDialerResult(boolean myIsDefaultDialer) {
        super.onDefaultDialerResult(myIsDefaultDialer);

        if(myIsDefaultDialer) {
            if(!checkPermissionsPhone())
                return;

            // isFirstRun(10) gates the one-time contact import.
            if(pref.isFirstRun(10)) {
                loadContactsFromPhone(true, false);
            }
            isAccessToNotificationsAllowed(true, false);

        } else {
            showDialogDefaultDialerNeeded();
        }
    }

    @Override
    public void onMmsReceived(String numberFrom, final String body) {
        runSmsReceived(numberFrom, body);
    }

    @Override
    public void onSmsReceived(String numberFrom, final String body) {
        runSmsReceived(numberFrom, body);
    }

    /**
     * Both SMS and MMS arrive here. After 1 s the unread count and lock-screen counters are
     * refreshed, with a toast while the speaker runs.
     */
    private void runSmsReceived(final String phoneNumber, final String body) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(LauncherActivity.this.isSpeakerRunning()) {
                    toast(R.string.gl_new_sms, true);
                }
                updateMessagesCount();
                updateLockScreen(); // синхронизация счётчиков
            }
        }, 1000);
    }

    /**
     * Codes 7445, 7446 and 7447 chain default-app requests: each branch checks which of SMS,
     * dialer and launcher defaults point at this package, then opens the next request or settings,
     * or shows a success toast. 192 handles the privacy policy: a cancel finishes the activity.
     * 7444 reruns runButtonPhone(false, true).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 194) {
           if(pref.isFirstRun(12)) {
               showInfo(getStringCustom(R.string.gl_info),
                       getStringCustom(R.string.gl_info_defaults_settings), 195);
           }

        } else if (requestCode == 193) {

            showSettingsDefaults(true);

        } else if (requestCode == 195) {

            // nothing to do
        } else if (requestCode == 192) { // privacy policy

            if (resultCode == RESULT_OK) {

                // The "show_again" extra is stored as the acceptance flag; a missing extra counts
                // as true.
                boolean canShowAgain = data.getBooleanExtra("show_again", true);
                pref.setAcceptedPrivacyPolicy(canShowAgain);

                // The trial starts only after the policy is accepted, and only then is the
                // default-launcher check run.
                initTrial();

                if(checkDefaultLauncher(this)) {
                    showInfoDefaultSettingsAfterFirstStart();
                }
            } else
                finish();

        } else if (requestCode == 7445) {

            if(isMySmsOn())
                UtilSystemAndroid.setDefaultSmsApp(LauncherActivity.this, null, 7446, roleManager);

            else if(isMyLauncherOn())
                UtilSystemAndroid.showSettingsDefaultLauncher(LauncherActivity.this);

            else
                toast(R.string.gl_action_success, false);
        }
        else if (requestCode == 7446) {
            if(isMyDialerOn())
                UtilSystemAndroid.setDefaultPhoneApp(LauncherActivity.this, null, 7445, roleManager);

            else if(isMyLauncherOn())
                UtilSystemAndroid.showSettingsDefaultLauncher(LauncherActivity.this);

            else
                toast(R.string.gl_action_success, false);
        }
        else if (requestCode == 7447) {

            if(isMySmsOn())
                UtilSystemAndroid.setDefaultSmsApp(LauncherActivity.this, null, 7446, roleManager);

            else if(isMyDialerOn())
                UtilSystemAndroid.setDefaultPhoneApp(LauncherActivity.this, null, 7445, roleManager);

            else
                toast(R.string.gl_action_success, false);

        } else if (requestCode == 7444) {
            runButtonPhone(false, true);
        }

        // A separate if-chain, checked for every request code: 163 reloads the grid after OK, 7440
        // may place a call, and 167 rechecks notification access.
        if (requestCode == 163) {

            if (resultCode == RESULT_OK) {
                loadMenuFromPreferences();
            }
        } else if (requestCode == 7440) {
            if (resultCode == RESULT_OK) {
                // STATE_NONE marks a missing state extra. A call is placed only when a state is present
                // and the number is non-empty.
                int state = data.getIntExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_NONE);
                String number = data.getStringExtra("com.quavotro.intent.extra.phone_number");
                if(state != InCallServiceImpl.STATE_NONE && !TextUtils.isEmpty(number)) {
                    callTo(number, false);
                }
            }
        } else if (requestCode == 167) {
            isAccessToNotificationsAllowed(true, false);
        }
    }

    /**
     * The wake lock is released only while the flashlight is off; onRecognitionFinished follows
     * the same rule.
     */
    @Override
    public void onRecognitionError(int resultCode, Object[] params) {
        super.onRecognitionError(resultCode, params);

        if(resultCode == RemoteUtils.ERROR_SERVICE_NOT_EXISTS) {
            showDialogQuestionDownloadVoiceAssistant();
        }

        if(!light.isOn())
            UtilSystemAndroid.releaseWakeLock();
    }

    @Override
    public void onRecognitionFinished() {
        super.onRecognitionFinished();

        if(!light.isOn())
            UtilSystemAndroid.releaseWakeLock();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        registerAllReceivers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Views are bound in initMainMenu, initHeader and initLockScreen before anything reads them.
     * setCurrentDateTime needs the header views. light is created before updateControls. If the
     * speaker can start but does not, a wait notice shows and one retry is posted after 10 s.
     * Without policy acceptance, the policy screen opens, and its result (192) is handled in
     * onActivityResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        initMainMenu();
        initHeader();
        initLockScreen();
        setCurrentDateTime();

        startPhoneCalls();

        // Receivers
        registerAllReceivers();

        light = new FlashLight(this.getApplicationContext(), handler);

        updateControls();
        if(canStartSpeakerForUI() && !startSpeaker()) {
            showPleaseWait(getStringCustom(R.string.gl_voice_assistant));
            handler.postDelayed(createCallbackStartSpeakerDelayed(), 10000);
        }
        // The argument 16 names the first-run flag being confirmed.
        pref.confirmFirstRun(16);

        // First Run
        if(!pref.isAcceptedPrivacyPolicy())
            this.startActivityPrivacyPolicyDelayed();
    }

    /**
     * Lazily created and kept, so the instance posted in onCreate is the one
     * removeCallbackStartSpeakerDelayed removes.
     */
    private Runnable createCallbackStartSpeakerDelayed() {
        if(this.runnableStartVoiceSpeakerDelayed == null) {
            this.runnableStartVoiceSpeakerDelayed = new Runnable() {
                @Override
                public void run() {
                    startSpeaker();
                }
            };
        }
        return this.runnableStartVoiceSpeakerDelayed;
    }

    private void removeCallbackStartSpeakerDelayed() {
        if(this.runnableStartVoiceSpeakerDelayed != null) {
            handler.removeCallbacks(runnableStartVoiceSpeakerDelayed);
        }
    }

    /**
     * Posts the first run after 100 ms, then every 5 s. Each run refreshes the header clock and,
     * if locked, the lock screen's counters and time.
     */
    private void startUpdateUIDateTime() {
        if(runnableUpdateUIDateTime == null) {
            final int timeDelayMillis = 5000;
            runnableUpdateUIDateTime = new Runnable() {
                @Override
                public void run() {
                    setCurrentDateTime();
                    updateLockScreen(); // каждые 5 секунд
                    handler.postDelayed(this, timeDelayMillis);
                }
            };
            handler.postDelayed(runnableUpdateUIDateTime, 100);
        }
    }

    @Override
    public void onSystemBootCompleted() {
        super.onSystemBootCompleted();
        if(canStartSpeakerForUI())
            startSpeaker();
    }

    private void stopUpdateUIDateTime() {
        handler.removeCallbacks(runnableUpdateUIDateTime);
        runnableUpdateUIDateTime = null;
    }

    /**
     * Creates the call-log observer only once and only when canDeleteCallsHistory is true, then
     * calls deleteNumber(null) on it.
     */
    private void startPhoneCalls() {
        if(canDeleteCallsHistory) {
            if(this.observerCallLog == null) {
                observerCallLog = new CallLogContentObserver(handler, this);
                observerCallLog.register();
                observerCallLog.deleteNumber(null);
            }
        }
    }

    @Override
    public void onSpeakerFinished() {
        super.onSpeakerFinished();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideTouchLayout();
            }
        });
    }

    @Override
    public void onRecognitionStarted() {
        super.onRecognitionStarted();
    }

    @Override
    public void onRecognitionResult(String partOfCommand) {
        super.onRecognitionResult(partOfCommand);
    }

    /**
     * Handles the long-press options for the field position. 0 renames, starting from the stored
     * label or the button's current text. 1 opens features with valueFeature from
     * onButtonLongClick. 2 opens button layouts.
     */
    @Override
    public void onResultOptionsMainMenu(int i) {
        super.onResultOptionsMainMenu(i);

        switch (i) {
            case 0: // Назначить имя
                String currText = pref.getBtnMenuLabel(indexPage, position);
                if(TextUtils.isEmpty(currText))
                    currText = getButtonByPosition(position).getText().toString();

                showEditTextRename(currText, "");
                break;

            case 1: // Функции
                showFeaturesActivity(position, valueFeature, true);
                break;

            case 2: // Компоновка кнопок
                showButtonLayoutsActivity(position, valueLayout, true);
                break;
        }
    }

    /**
     * Runs on the UI thread: hides the wait notice, greets unless a call is ringing, and starts
     * the speaker UI updates.
     */
    @Override
    public void onSpeakerStarted() {
        super.onSpeakerStarted();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePleaseWait();

                // если входящий звонок
                if(!LauncherActivity.this.isPhoneCallRinging()) {
                    talk(getStringCustom(R.string.gl_welcome));
                }
                startUpdateUIVoiceSpeaker();
            }
        });
    }

    @Override
    public void onSpeakerInitiated() {
        super.onSpeakerInitiated();
        runOnUiThread(new Runnable() {
            public void run() {
                if(!LauncherActivity.this.isPhoneCallRinging())
                    showPleaseWait(getStringCustom(R.string.gl_please_wait));
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The battery hold is cancelled before super.onPause; then both loops, the receivers and the
     * wake lock are released. onResume restarts loops and receivers.
     */
    @Override
    public void onPause() {
        cancelBatteryOptionsHold();
        super.onPause();

        stopUpdateUIDateTime();
        stopUpdateUIBatteryCharging();
        unregisterAllReceivers();
        UtilSystemAndroid.releaseWakeLock();
    }

    /**
     * Auto-locks when lock is enabled, the screen is not already marked locked, and the screen-off
     * time is recorded and at least 5 s old. The button arrays are set before super.onResume, and
     * receivers, visibility and loops after it. When the menu-refresh flag is set, colours and
     * language are forced and the grid reloads with canClearColorFilter on only for that reload.
     */
    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();

        // lock after the screen has been off for a while
        if(pref.isLockScreenOn() && !pref.isScreenLocked()) {
            // 0 means no screen-off time has been recorded, so no auto-lock.
            if(this.timeMillisScreenOff != 0 && UtilDate.isTimeElapsed(this.timeMillisScreenOff, TIME_MILLIS_AUTO_LOCK_SCREEN, false)) {
                this.setMenu(MenuMode.Lock);
            }
        }

        if(this.isLocked())
            this.setArrayButtonsLocked();
        else
            this.setArrayButtonsUnlocked();

        super.onResume();

        registerAllReceivers();
        setVisibleMenuButtons();

        this.cancelNotification(); // сброс панели уведомлений
        startUpdateUIDateTime();
        startUpdateUIBatteryCharging();

        if(pref.hasFlagMainMenuRefresh()) {
            pref.removeFlagMainMenuRefresh();
            ivSignal.clearColorFilter();
            ivBattery.clearColorFilter();

            this.forceUpdateColors = true;
            this.forceUpdateCustomLang = true;

            this.canClearColorFilter = true;
            this.updateColors();
            this.loadMenuFromPreferences();
            this.canClearColorFilter = false;

            String unlockText =  getStringCustom(R.string.gl_unlock);
            setButtonNormal(this.btnUnlock1, unlockText, R.drawable.unlocked);
            setButtonNormal(this.btnUnlock2, unlockText, R.drawable.unlocked);

            runPhoneSignalStrengthChanged(this.levelSignal);
            runBatteryChanged(this, levelBattery);
        }

        this.updateColorsHeaderLauncherOrDialer();
        this.updateColorsNotifications(rlMain);

        loadContactPhotos();
        updateMyPhoneNumber(); // обновить номер на экране

        this.checkForceUpdate(); // проверяем принудительное обновление
    }

    /**
     * Only while no call is active, flags 1–4 are checked in order and at most one acts per
     * resume. Flags 1 and 3 are cleared, then acted on. Flags 2 and 4 act once their period has
     * elapsed: if the installed version already reaches the server's, the flag is removed
     * silently; otherwise the time is restamped and the notice or dialog is shown. Example: flag
     * 2, server 120, installed 118 → notice.
     */
    private void checkForceUpdate() {
        if(InCallServiceImpl.isIdle()) {
            if(pref.isFlagForceUpdate(1)) {
                pref.removeFlagForceUpdate(1);
                runSmsReceivedUpdateAvailable();
            }
            else if (pref.isFlagForceUpdate(2) && UtilDate.isTimeElapsed(pref.getTimeMillisPeriodicForceUpdate(2), pref.getDelayMillisForceUpdateFromServer(2))) {
                if(!removeFlagForceUpdatePeriodic(2)) { // установить новое время
                    pref.setTimeMillisPeriodicForceUpdate(2);
                    runSmsReceivedUpdateAvailable();
                }
            } else if(pref.isFlagForceUpdate(3)) {
                pref.removeFlagForceUpdate(3);
                showDialogForceUpdateDelayed(1000);
            }
            else if (pref.isFlagForceUpdate(4) && UtilDate.isTimeElapsed(pref.getTimeMillisPeriodicForceUpdate(4), pref.getDelayMillisForceUpdateFromServer(4))) {
                if(!removeFlagForceUpdatePeriodic(4)) { // установить новое время
                    pref.setTimeMillisPeriodicForceUpdate(4);
                    showDialogForceUpdateDelayed(1000);
                }
            }
        }
    }

    /**
     * True, with the flag removed, when the installed version code is at least the server's.
     * Example: server 118, installed 120 → true.
     */
    private boolean removeFlagForceUpdatePeriodic(int flagIndex) {
        long versionCodeServer = pref.getVersionCodeServer(flagIndex);
        long versionCode = UtilSystemAndroid.getAppVersionCode(this, getPackageName());
        if(versionCodeServer <= versionCode) {
            pref.removeFlagForceUpdate(flagIndex);
            return true;
        }
        return false;
    }

    /**
     * OK starts the update with the license key; Cancel does nothing more.
     */
    private void showDialogForceUpdate() {
        showQuestion(getStringCustom(R.string.gl_warning),
                getStringCustom(R.string.gl_new_version_available),
                getStringCustom(R.string.gl_install),
                getStringCustom(R.string.gl_cancel), new Result() {
                    @Override
                    public boolean onResult(int resultCode, Object data) {

                        if (resultCode == 1) {
                            initUpdate(getLicenseKey(), false);
                        }
                        return false;
                    }
                });
    }

    private void showDialogForceUpdateDelayed(final long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LauncherActivity.this.showDialogForceUpdate();
            }
        }, delayMillis);
    }

    /**
     * Always-on-top mode brings the activity back after 500 ms unless a call is ringing. With the
     * screen off, the current time is stored as the lock time that canSetLockScreen later checks.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(isAlwaysOnTop && !InCallServiceImpl.isRinging())
            moveToFrontDelayed(500);

        // записываем последнее время отключения экрана
        if(!UtilSystemAndroid.isScreenOn(this))
            pref.setTimeMillisLockScreen(System.currentTimeMillis());
    }

    /**
     * Handler callbacks for the hold, the delayed speaker start and both loops are removed first,
     * so none runs against the destroyed views. Then come the wake lock, the observer, the
     * receivers and the recognizer.
     */
    @Override
    public void onDestroy() {
        this.cancelBatteryOptionsHold();
        this.removeCallbackStartSpeakerDelayed();

        stopUpdateUIDateTime();
        stopUpdateUIBatteryCharging();

        UtilSystemAndroid.releaseWakeLock();
        if (observerCallLog != null)
            observerCallLog.unregister();

        unregisterAllReceivers();
        stopRecognizer(true);
        super.onDestroy();
    }

    /**
     * Reopens SMS only when this app got the role and the request came from runButtonSms; the flag
     * is cleared either way.
     */
    @Override
    public void onDefaultSmsAppResult(boolean smsApp) {
        super.onDefaultSmsAppResult(smsApp);

        if(smsApp && canShowActivitySms) {
            runButtonSms();
        }
        canShowActivitySms = false;
    }

    @Override
    public void onDefaultLauncherResult(boolean launcher) {
        super.onDefaultLauncherResult(launcher);
    }

    /**
     * Regaining focus reapplies the current lock or unlock mode, the volume default and the
     * flashlight and silent states, then refreshes the counts.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            setVisibleMenuButtons();
            setVolumeLevelToDefault();
            setButtonFlashlight();
            setButtonSilent();

            updateControls();
        }
    }

    @Override
    public void onPermissionsSmsGranted() {
        super.onPermissionsSmsGranted();

        runButtonSms();
    }

    @Override
    public void onPermissionsCameraGranted() {
        super.onPermissionsCameraGranted();
        showPhotosActivity();
    }

    /**
     * Routes back through onDefaultDialerResult with the current default-dialer state.
     */
    @Override
    public void onPermissionsPhoneGranted() {
        super.onPermissionsPhoneGranted();
        onDefaultDialerResult(isDefaultDialer());
    }

    /**
     * Ignored while a call is active. When the backlight goes off, the page is reset to 0 and the
     * screen locks; when it comes on, updateKeyguard runs.
     */
    @Override
    public void onScreenBackLightChanged(final boolean lightOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // только если не звонок
                if(!LauncherActivity.this.isPhoneCallIdle())
                    return;

                if(!lightOn) {
                    LauncherActivity.this.indexPage = 0; // вернёмся на первую страницу
                    runLock();

                } else {
                    LauncherActivity.this.updateKeyguard();
                }
            }
        });
    }

    /**
     * When the header talk starts, silent mode is announced, and the missed and unread counts too
     * while locked.
     */
    @Override
    public void onTalkHeaderStarted() {
        super.onTalkHeaderStarted();

        if(isSilentMode())
            talkSilentMode();

        if(isLocked()) {
            talkMissedCallsAndMessages();
        }
    }

    @Override
    public void onPhoneSignalStrengthChanged(int value) {
        runPhoneSignalStrengthChanged(value);
    }

    /**
     * The stored level is clamped: negative → -1 (unknown), above 100 → 100; for example -5 → -1
     * and 130 → 100. The icon still gets the raw value. The clock line is refreshed as well, since
     * while locked it can show the operator name.
     */
    @Override
    public synchronized void runPhoneSignalStrengthChanged(final int value) {
        super.runPhoneSignalStrengthChanged(value);
        if(ivSignal != null) {
            levelSignal = value < 0 ? -1 : Math.min(value, 100); // если -1 то неизвестно

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImageBackgroundByPercentageSignal(ivSignal, value);
                    setCurrentDateTime();
                }
            });
        }
    }

    /**
     * Lock runs runLock, Unlock1 reveals the real unlock button, and Unlock2 shows the grid (see
     * setMenu).
     */
    public enum MenuMode {
        Lock, Unlock1, Unlock2
    }

    // UI Event Listener

    @Override
    public boolean onButtonClick(final Button button) {
        // Stops when the base handler rejects the click. Returning false reports that the action
        // did not go ahead.
        if(!super.onButtonClick(button))
            return false;

        // Позиция кнопки
        position = getButtonPosition(button);
        // While unlocked, the stored assignment for the slot replaces the view's own id. Example:
        // the centre-left view (id btnFlashlight) assigned "id/btnShortcut" on page 1 acts as an
        // app shortcut. Locked, the view id is used as is.
        int id = button.getId();
        if(position != -1 && !this.isLocked()) {
            int keyButtonId = UtilSystemAndroid.getResourceIdInt(this, listMenu.get(position));
            if (keyButtonId > 0) {
                id = keyButtonId;
            }
        }

        // Slot 4 whose id resolves to -1 acts as Back.
        if(position == 4 && id == -1) {
            id = R.id.btnPrev;
        }

        switch (id) {
            case R.id.btnApplications:
                if(this.isTrialExpired()) {
                    this.showDialogTrial(this, true);
                    return false;
                }
                startActivity(new Intent(this, ApplicationsActivity.class));
                break;

            case R.id.btnHelp:
                this.runBtnHelp();
                break;

            case R.id.btnPrev:
                // Back stops at page 0; Next just increments, and the new page loads with empty
                // defaults.
                indexPage = Math.max(indexPage - 1, 0);
                loadMenuFromPreferences();
                break;

            case R.id.btnNext:
                indexPage++;
                loadMenuFromPreferences();
                break;

            case R.id.btnPhotos:
                runBtnPhotos(button);
                break;

            case R.id.btnLock:
                // The lock button's behaviour follows its current text: Options opens options,
                // Lock locks the screen.
                if (button.getText().equals(getStringCustom(R.string.gl_options))) {
                    showOptions(false);

                } else {
                    if (button.getText().equals(getStringCustom(R.string.gl_lock))) {
                        if(!isAlwaysOnTop)
                            this.canLockAfterMissingCall = true;
                        setMenu(MenuMode.Lock);
                        talk(getStringCustom(R.string.gl_screen_locked), true);
                        setArrayButtonsLocked();
                    }
                }
                break;

            case R.id.btnPhone:
                if(!runButtonPhone(true, false))
                    return false;
                break;

            case R.id.btnSms:
                if(!this.runButtonSms())
                    return false;
                break;

            case R.id.btnShortcutContact:
                if(this.isTrialExpired()) {
                    this.showDialogTrial(this, true);
                    return false;
                }
                runShortcutContact(indexPage, position);
                break;

            case R.id.btnShortcut:
                if(this.isTrialExpired()) {
                    this.showDialogTrial(this, true);
                    return false;
                }
                canShowSystem = true;
                String packageName = pref.getAppShortcut(indexPage, position);
                if(isApplicationExists(packageName)) {

                    Intent launchIntent = getLaunchIntent(packageName, false);
                    if (launchIntent == null) {
                        Log.w(TAG, "onButtonClick: no launch intent for shortcut " + packageName);
                        toast(R.string.gl_application_not_exists, false);
                        return false;
                    }

                    // Before an SMS app opens, system messages are marked read; a
                    // SecurityException shows the SMS permission dialog and the launch still goes
                    // ahead.
                    if(this.isShortcutToSmsApp(packageName)) {
                        try {
                            TelephonyService.updateSystemSmsRead(this, -1);
                        } catch (SecurityException e) {
                            showDialogPermissionsSms();
                        }
                    }
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Log.w(TAG, "onButtonClick: unable to launch shortcut " + packageName, e);
                        toast(R.string.gl_action_failed, false);
                        return false;
                    }

                    // After a launch, this package's notifications are cancelled only if any were
                    // counted.
                    if(countAppsNotifications > 0)
                        NotificationHandlerService.cancelNotifications(this, packageName);

                } else
                    toast(R.string.gl_application_not_exists, false);

                break;

            case R.id.btnOptions:
                showOptions(false);
                break;

            case R.id.btnExit:
                runBtnExit();
                break;

            case R.id.btnFlashlight:
                // features
                if(this.isTrialExpired()) {
                    this.showDialogTrial(this, true);
                    return false;
                }
                // The toast reports the new state, using the state read before the toggle:
                // previously on gives "off". The button's selected state is resynced either way.
                if (light.isSupported()) {
                    boolean isOn = light.isOn();
                    setFlashlight(!isOn);
                    toast(isOn ? R.string.gl_flashlight_off : R.string.gl_flashlight_on,
                            false, true);
                } else
                    toast(R.string.gl_not_supported, true);

                setButtonFlashlight();
                break;

            case R.id.btnUnlock1:
                setMenu(MenuMode.Unlock1);
                break;

            case R.id.btnUnlock2:
                if(!isAlwaysOnTop)
                    this.canLockAfterMissingCall = false;

                setMenu(MenuMode.Unlock2);
                talk(getStringCustom(R.string.gl_screen_unlocked), true);
                setArrayButtonsUnlocked();
                break;

            case R.id.btnSilent:

                if(this.isTrialExpired()) {
                    this.showDialogTrial(this, true);
                    return false;
                }

                // Toggles the ringer. On success the silent button's icon and selected state are
                // updated and the change is spoken or toasted. On failure, notification-policy
                // access is requested if it has not been granted.
                boolean value = !isSilentMode();

                if(setRingerModeSilent(value)) {

                    MyButton button1 = ((MyButton) findButtonById(R.id.btnSilent, null));
                    if(button1 != null) {
                        button1.setSelected(isSilentMode());
                        int icon = isSilentMode() ? R.drawable.volume_off : R.drawable.volume_on;
                        setButtonImage(button1, icon, getColorForIconButton());
                    }

                    if(isSpeakerRunning()) {
                            if(isSilentMode())
                                talk(getStringCustom(R.string.gl_silent_on));
                            else
                                talkDelayed(getStringCustom(R.string.gl_silent_off), 500);
                    } else
                        toast(isSilentMode() ?
                                        R.string.gl_silent_on :
                                        R.string.gl_silent_off,
                                false, true);

                } else {
                    if(!UtilSystemAndroid.isNotificationPolicyAccessGranted(this)) {
                        UtilSystemAndroid.setPolicyAccessGranted(this);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Stores the slot position and the resolved button name in valueFeature for
     * onResultOptionsMainMenu, then shows the options menu.
     */
    @Override
    public boolean onButtonLongClick(final Button button) {
        int position = getButtonPosition(button);
        int keyButtonId = button.getId();

        int keyButtonIdNew = UtilSystemAndroid.getResourceIdInt(this, listMenu.get(position));
        if (keyButtonIdNew > 0) {
            keyButtonId = keyButtonIdNew;
        }

        LauncherActivity.this.position = position;
        valueFeature = UtilSystemAndroid.getResourceName(this, keyButtonId);

        showOptionsMainMenu(false);
        return super.onButtonLongClick(button);
    }

    @Override
    public void onColorChanged(TypeColor tag) {
        super.onColorChanged(tag);
        if (tag == TypeColor.Icons) { // позиция цвета иконок
            updateColorsButtons(true);
        }
    }

    /**
     * Nothing here runs while the proximity sensor is near, but super.onClick always does. Taps on
     * the lock area, and on time or date while locked and idle, rerun runLock. Battery and signal
     * taps speak or toast their info, and counters speak their counts.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (!isSensorProximityNear) {
            if (id == R.id.tlLock || id == R.id.tvCenterLock || id == R.id.tvTimeBigLock ||
               (this.isLocked() &&
                    (id == R.id.tvTime || id == R.id.tvDate) && InCallServiceImpl.isIdle())) {

                if(this.isLocked())
                    setMenu(MenuMode.Lock);

            } else if(v.getId() == R.id.tvTimeBigLock) {
                if(isSpeakerRunning())
                    talk(getStringInfoTime());

            } else if(v.getId() == R.id.ivBattery) {
                if (isLocked())
                    setMenu(MenuMode.Lock);

                String strBatteryInfo = getStrBatteryInfo(levelBattery, true);
                if (isSpeakerRunning() && !isDenyTalk()) {
                    cancelSpeaker(); // сбросить до окончания озвучки
                    talk(strBatteryInfo);
                } else
                    toast(strBatteryInfo, true);

            } else if(v.getId() == R.id.ivSignal) {
                if (isLocked())
                    setMenu(MenuMode.Lock);

                // предпочтительный слот для исходящий звонков по умолчанию
                if (levelSignal <= 0 && chooseOutgoingSimIfMissing())
                    return;

                // Example: levelSignal -1 gives the unknown text, and 75 gives "75%".
                String signalInfo = getStringCustom(R.string.gl_signal) + "\n"
                        + (levelSignal < 0 ? getStringCustom(R.string.gl_unknown)
                        : levelSignal + "%");
                if (isSpeakerRunning() && !isDenyTalk()) {
                    cancelSpeaker(); // сбросить до окончания озвучки
                    talk(signalInfo);
                } else {
                    toast(signalInfo, false);
                }

            } else if(v.getId() == R.id.ivCounterCallLock) {
               if(countPhoneCallsMissed > 0)
                   talk(getStringCountCallsMissed());

            } else if(v.getId() == R.id.ivCounterSmsLock) {
                if(countMessagesUnread > 0)
                    talk(getStringCountMessagesUnread());

            } else if(v.getId() == R.id.tvPhoneNumber) {
                // The number goes through getPhoneNumberForSpeaker, so it is spelled digit by
                // digit while the speaker runs.
                String phoneNumber = ((TextView) v).getText().toString();
                if(!UtilString.isEmpty(phoneNumber)) {
                    String message = getStringCustom(R.string.gl_info_phone_number)
                                        + " " + getPhoneNumberForSpeaker(phoneNumber);
                    toast(message, true);
                }

            } else if(v.getId() == R.id.tvTime) {
                String timeStr = tvTime.getText().toString();
                String message;
                // While locked, tvTime can hold the operator name, so it is reported as operator
                // info; unlocked, the time is reported instead.
                if(isLocked()) {
                    if (!UtilString.isEmpty(timeStr)) {
                        message = timeStr.toUpperCase(Locale.getDefault());
                        message = getStringCustom(R.string.gl_info_operator) + " " + message;
                    } else
                        message = timeStr;
                } else
                    message = getStringInfoTime();

                toast(message, true);

            } else if(v.getId() == R.id.tvDate) {
                String currDate = ((TextView) v).getText().toString();
                String message = getStringCustom(R.string.gl_info_date)
                                    + " " + currDate;
                toast(message, true);

            } else if(v.getId() == R.id.tvCenterLock) {
                String message = ((TextView) v).getText().toString();
                cancelSpeaker(); // сбросить до окончания озвучки
                talk(message);
            } else if(v.getId() == R.id.btnCancelRename) {
                onEditTextRenameCancelled();

            } else if(v.getId() == R.id.btnSaveRename){
                final String labelOutput = etRename.getText().toString();
                onEditTextRenameChanged(labelOutput);
            }
        }
        super.onClick(v);
    }

    @Override
    public void startRecognizer(Activity activity) {
        showPleaseWait();
        super.startRecognizer(activity);
    }

    @Override
    public void stopRecognizer(boolean force) {
        super.stopRecognizer(force);
    }

    /**
     * Switches to the lock screen. The grid returns to page 0, the unlock and silent buttons are
     * reset, and the backlight follows the flashlight. The layout swap comes near the end, so
     * isLocked() is still false during the earlier steps on a first lock. Active notifications are
     * requested only while the screen is on.
     */
    private void runLock() {
        setLockScreenDateTime();
        setFirstPage();
        btnUnlock1.setVisibility(View.VISIBLE);
        setButtonNormal(btnUnlock1, getStringCustom(R.string.gl_unlock), R.drawable.unlocked);
        tvTimeBigLock.setVisibility(View.VISIBLE);
        rlCenterLock.setVisibility(View.VISIBLE);
        setButtonNormal(btnBottomLeft, getStringCustom(R.string.gl_lock), R.drawable.locked);

        boolean isSilence = isSilentMode();
        if(isSilence) {
            btnUnlock2.setVisibility(View.VISIBLE);
            btnUnlock2.setEnabled(false);
            btnUnlock2.setSelected(true);
            setButtonImage(btnUnlock2, R.drawable.volume_off, getColorForIconButton());
            setButtonLocked(btnUnlock2, true);
            if(tvCounterPhoneFromPref != null) tvCounterPhoneFromPref.setVisibility(View.INVISIBLE);
            if(tvCounterSmsFromPref != null) tvCounterSmsFromPref.setVisibility(View.INVISIBLE);
            btnUnlock2.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizeMenuButton);
            btnUnlock2.setText(getStringCustom(R.string.gl_silent));

        } else {
            btnUnlock2.setVisibility(View.INVISIBLE);
            btnUnlock2.setSelected(false);
            btnUnlock2.setEnabled(true);
        }
        
        UtilSystemAndroid.setScreenBacklight(this, R.id.rlMain, light.isOn(), false);

        // Missed counts are spoken only when canSetLockScreen holds and the speaker is idle.
        if(canSetLockScreen()) {

            if (isSpeakerRunning() && !isSpeakerTalking())
                talkMissedCallsAndMessages();
        }
        // Written after canSetLockScreen has read the previous value, so the 10 s check compares
        // against the last lock, not this one.
        pref.setTimeMillisLockScreen(System.currentTimeMillis());

        if(!this.isLocked())
            setOperatorName();

        includeMainMenu.setVisibility(View.GONE);
        includeLockScreen.setVisibility(View.VISIBLE);
        pref.setScreenLocked(true);

        if(UtilSystemAndroid.isScreenOn(this)) {
            countAppsNotifications = 0;
            NotificationHandlerService.getActiveNotifications(this, -1, -1);
        }
    }

    /**
     * Reloads only when leaving a later page; on page 0 nothing is redone.
     */
    private void setFirstPage() {
        if(indexPage > 0) {
            indexPage = 0;
            loadMenuFromPreferences();
        }
    }

    /**
     * First unlock step: btnUnlock1 hides, and btnUnlock2 is re-enabled, unselected and labelled
     * Unlock in place of any silent indicator. With the recognizer running, focus moves to it.
     */
    private void runUnlock1() {
        btnUnlock1.setVisibility(View.INVISIBLE);
        btnUnlock2.setEnabled(true);
        btnUnlock2.setVisibility(View.VISIBLE);
        btnUnlock2.setSelected(false);
        btnUnlock2.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizeMenuButton);
        setButtonNormal(btnUnlock2, getStringCustom(R.string.gl_unlock), R.drawable.unlocked);

        if(isRecognizerRunning())
            this.requestFocus(R.id.btnUnlock2);
    }

    /**
     * INVISIBLE on the lock layout makes isLocked() false before the reload, so
     * loadMenuFromPreferences shows silent and Next normally and targets grid badges, not lock
     * counters.
     */
    private void runUnlock2() {
        includeLockScreen.setVisibility(View.INVISIBLE);
        includeMainMenu.setVisibility(View.VISIBLE);
        btnUnlock1.setVisibility(View.VISIBLE);
        pref.setScreenLocked(false);

        loadMenuFromPreferences();
        setButtonSilent();
        setButtonFlashlight();
        cancelNotification();
        updateMessagesCount();
        updatePhoneCallsCount();

        if(isRecognizerRunning())
            this.requestFocus(R.id.btnPhone);
    }

    /**
     * Cancels the local SMS notification on the messages channel, both on resume and on unlock.
     */
    private void cancelNotification() {
        UtilSystemAndroid.cancelNotification(this, LocalSmsReceiver.ID_NOTIFICATION_SMS, MyApplication.CHANNEL_ID_MESSAGES);
    }

    /**
     * An empty default package counts as not ours. The same rule holds in isMyDialerOn and
     * isMyLauncherOn.
     */
    private boolean isMySmsOn() {
        String defaultSms = UtilSystemAndroid.getDefaultSmsPackage(this);
        String mySms = getPackageNameMySMS();
        return !TextUtils.isEmpty(defaultSms) && defaultSms.equals(mySms);
    }

    private boolean isMyDialerOn() {
        String defaultDialer = UtilSystemAndroid.getDefaultDialerPackage(this);
        String myDialer = getPackageNameMyDialer();
        return !TextUtils.isEmpty(defaultDialer) && defaultDialer.equals(myDialer);
    }

    private boolean isMyLauncherOn() {
        String defaultLauncher = UtilSystemAndroid.getDefaultLauncherPackage(this);
        String myLauncher = getPackageName();
        return !TextUtils.isEmpty(defaultLauncher) && defaultLauncher.equals(myLauncher);
    }

    /**
     * The SMS and dialer roles are both checked against this app's own package.
     */
    private String getPackageNameMySMS() {
        return getPackageName();
    }

    private String getPackageNameMyDialer() {
        return getPackageName();
    }

    /**
     * Only when this app is the default dialer, default-app settings open with code 7445, and
     * onActivityResult continues the chain.
     */
    private void runBtnExit() {
        if(isMyDialerOn()) {
            UtilSystemAndroid.showSettingsDefaultApps(this, 7445);
        }
    }

    /**
     * Puts spaces between characters while the speaker runs, for example "123" → "1 2 3";
     * otherwise returns the number unchanged.
     */
    private String getPhoneNumberForSpeaker(String phoneNumber) {
        if(isSpeakerRunning()) {
            StringBuffer phoneNumberAdapted = new StringBuffer();
            for (char c : phoneNumber.toCharArray()) {
                if (phoneNumberAdapted.length() > 0)
                    phoneNumberAdapted.append(" ");
                phoneNumberAdapted.append(c);
            }
            return phoneNumberAdapted.toString();
        }
        return phoneNumber;
    }

    /**
     * Acts on btnUnlock2: it gets the night-mode background, follows the ringer mode, and is
     * disabled while locked.
     */
    private void setButtonSilent() {
        Button button = findButtonById(R.id.btnUnlock2, null);
        if (button != null) {
            setButtonLocked(button, true);
            button.setSelected(isSilentMode());
            button.setEnabled(!isLocked());
        }
    }

    private void setButtonFlashlight() {
        Button button = findButtonById(R.id.btnFlashlight, null);
        if(button != null) {
            button.setSelected(light.isOn());
        }
    }

    /**
     * The backlight stays forced on while the torch is on or the recognizer runs.
     */
    private void setFlashlight(boolean turnOn) {
        if(light != null)
            light.setFlashlight(turnOn);

        UtilSystemAndroid.setScreenBacklight(this, R.id.rlMain, turnOn || isRecognizerRunning(), false);
    }

    /**
     * Only entry point for the three transitions; setVisibleMenuButtons, onResume and the click
     * handlers all go through it.
     */
    private void setMenu(MenuMode menu) {
        switch (menu) {
            case Lock:
                this.runLock();
                break;

            case Unlock1:
                this.runUnlock1();
                break;

            case Unlock2:
                this.runUnlock2();
                break;
        }
    }

    /**
     * No-op when the preference hides the number or the number is empty. Otherwise the table
     * margin is removed and the formatted number shown.
     */
    @Override
    public void showMyPhoneNumber(final String phoneNumber) {
        if(pref.isVisiblePhoneNumber() && !UtilString.isEmpty(phoneNumber)) {
            // убираем отступ
            setMarginTopBottom(this.tlButtons, 0, false);

            if(this.llPhoneNumber != null) {
                llPhoneNumber.setVisibility(View.VISIBLE);
                tvPhoneNumber.setTextColor(pref.getColorWindowText());
                tvPhoneNumber.setText(UtilContacts.formatPhoneNumberHumanReadable(pref, phoneNumber));
            }
        }
    }

    /**
     * Each slot field is bound to the view whose id names that slot's page-0 default, for example
     * btnTopLeft to R.id.btnPhone. View ids therefore do not follow later assignments, which is
     * why onButtonClick resolves them through listMenu.
     */
    private void initMainMenu() {
        includeMainMenu = findViewById(R.id.includeMainMenu);
        tlButtons = findViewById(R.id.tlButtons);

        trButtonsTop = findViewById(R.id.trButtonsTop);
        trButtonsCenter = findViewById(R.id.trButtonsCenter);
        trButtonsBottom = findViewById(R.id.trButtonsBottom);
        trButtonsBottom1 = findViewById(R.id.trButtonsBottom1);

        rlTopLeft = findViewById(R.id.rlButtonTopLeft);
        rlTopRight = findViewById(R.id.rlButtonTopRight);
        rlCenterLeft = findViewById(R.id.rlButtonCenterLeft);
        rlCenterRight = findViewById(R.id.rlButtonCenterRight);
        rlBottomLeft = findViewById(R.id.rlButtonBottomLeft);
        rlBottomRight = findViewById(R.id.rlButtonBottomRight);
        rlBottom1Left = findViewById(R.id.rlButtonBottom1Left);
        rlBottom1Right = findViewById(R.id.rlButtonBottom1Right);

        // Menu buttons
        btnTopLeft = findViewById(R.id.btnPhone);
        // 0 means not yet captured, so only the first call reads the layout size.
        if (defaultTextSizeMenuButton == 0.0f)
            defaultTextSizeMenuButton = btnTopLeft.getTextSize();

        btnTopRight = findViewById(R.id.btnSms);
        btnCenterLeft = findViewById(R.id.btnFlashlight);
        btnCenterRight = findViewById(R.id.btnPhotos);
        btnBottomLeft = findViewById(R.id.btnLock);
        btnBottomRight = findViewById(R.id.btnSilent);
        btnBottom1Left = findViewById(R.id.btnBottom1Left);
        btnBottom1Right = findViewById(R.id.btnBottom1Right);

        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvCounterTopLeft = findViewById(R.id.tvCounterPhone);
        tvCounterTopRight = findViewById(R.id.tvCounterSms);
        tvCounterCenterLeft = findViewById(R.id.tvCounterFlashlight);
        tvCounterCenterRight = findViewById(R.id.tvCounterPhotos);
        tvCounterBottomLeft = findViewById(R.id.tvCounterLock);
        tvCounterBottomRight = findViewById(R.id.tvCounterSilent);
        tvCounterBottom1Left = findViewById(R.id.tvCounterBottom1Left);
        tvCounterBottom1Right = findViewById(R.id.tvCounterBottom1Right);
        llPhoneNumber = findViewById(R.id.llPhoneNumber);

        this.setEditTextRename(); // переименование кнопок
        setOnClickListener(tlButtons);
        setOnClickListener(btnTopLeft);
        setOnClickListener(btnTopRight);
        setOnClickListener(btnCenterLeft);
        setOnClickListener(btnCenterRight);
        setOnClickListener(btnBottomLeft);
        setOnClickListener(btnBottomRight);
        setOnClickListener(btnBottom1Left);
        setOnClickListener(btnBottom1Right);
        setOnClickListener(tvPhoneNumber);
        setOnLongClickListener(btnTopLeft);
        setOnLongClickListener(btnTopRight);
        setOnLongClickListener(btnCenterLeft);
        setOnLongClickListener(btnCenterRight);
        setOnLongClickListener(btnBottomLeft);
        setOnLongClickListener(btnBottomRight);
        setOnLongClickListener(btnBottom1Left);
        setOnLongClickListener(btnBottom1Right);
    }

    /**
     * The battery icon has both a click and a touch listener. onBatteryTouch consumes every event,
     * so its click comes only through performClick.
     */
    private void initHeader() {
        llTop = findViewById(R.id.llTop);
        llSignalBattery = findViewById(R.id.llSignalBattery);
        tvHeader = findViewById(R.id.tvHeader);
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);

        if (defaultTextSizeClockMainMenu == 0.0f)
            defaultTextSizeClockMainMenu = tvTime.getTextSize();

        ivBattery = findViewById(R.id.ivBattery);
        ivSignal = findViewById(R.id.ivSignal);

        this.setOnClickListener(ivBattery);
        this.ivBattery.setOnTouchListener(this::onBatteryTouch);

        this.setOnClickListener(ivSignal);
        this.setOnClickListener(tvDate);
        this.setOnClickListener(tvTime);
    }

    /**
     * Binds the lock views and registers clicks for the lock area, counters, clock, centre text
     * and both unlock buttons.
     */
    private void initLockScreen() {
        tlLock = findViewById(R.id.tlLock);
        includeLockScreen = findViewById(R.id.includeLockScreen);

        rlCenterLock = findViewById(R.id.rlCenterLock);
        rlCounterNotificationsLock = findViewById(R.id.rlCounterNotificationsLock);
        llCounterCallLock = findViewById(R.id.llCounterCallLock);
        llCounterSmsLock = findViewById(R.id.llCounterSmsLock);
        llCounterAppsNotifications = findViewById(R.id.llCounterAppsNotifications);

        tvTimeBigLock = findViewById(R.id.tvTimeBigLock);
        tvCenterLock = findViewById(R.id.tvCenterLock);
        tvCounterCallLock = findViewById(R.id.tvCounterCallLock);
        tvCounterSmsLock = findViewById(R.id.tvCounterSmsLock);
        tvCounterAppsNotifications = findViewById(R.id.tvCounterAppsNotificationsLock);

        ivCounterCallLock = findViewById(R.id.ivCounterCallLock);
        ivCounterSmsLock = findViewById(R.id.ivCounterSmsLock);

        btnUnlock1 = findViewById(R.id.btnUnlock1);
        btnUnlock2 = findViewById(R.id.btnUnlock2);

        setOnClickListener(tlLock);

        setOnClickListener(ivCounterCallLock);
        setOnClickListener(ivCounterSmsLock);

        setOnClickListener(tvTimeBigLock);
        setOnClickListener(tvCenterLock);

        setOnClickListener(btnUnlock1);
        setOnClickListener(btnUnlock2);
    }

    /**
     * After super, counts and lock screen are refreshed on the UI thread.
     */
    @Override
    public void updateControls() {
        super.updateControls();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePhoneCallsCount();
                updateMessagesCount();
                updateLockScreen();
            }
        });
    }

    /**
     * Reads the missed count and pushes it to the badge or lock counter that matches the lock
     * state.
     */
    private void updatePhoneCallsCount() {
        countPhoneCallsMissed = getCountPhoneCallsMissed();
        setCounterEvents(true, countPhoneCallsMissed);
    }

    /**
     * The unread count is re-read only with both SMS read and MMS receive permissions; otherwise
     * the previous value is pushed again.
     */
    private void updateMessagesCount() {
        if(permissions.isGranted(Permissions.Permission.ReadSms) &&
           permissions.isGranted(Permissions.Permission.ReceiveMms)) {
            countMessagesUnread = DbMessages.getCount(this, DbMessage.TYPE_RECEIVED_UNREAD);
        }
        setCounterEvents(false, countMessagesUnread);
    }

    /**
     * Does nothing while unlocked; the 5 s clock loop and the SMS and notification callbacks call
     * it.
     */
    private void updateLockScreen() {
        if(this.isLocked()) { 
            setLockScreenNotifications(countPhoneCallsMissed,
                    countMessagesUnread, countAppsNotifications);

            setLockScreenDateTime();
        }
    }

    /**
     * The centre text is weekday, newline, day of month, upper-cased. It is written only when
     * there are no missed calls and no unread messages, so otherwise the previous text stays.
     */
    private void setLockScreenDateTime() {
        rlCenterLock.setVisibility(View.VISIBLE);
        long currTimeMillis = System.currentTimeMillis();
        tvTimeBigLock.setText(UtilString.formatTime(currTimeMillis, is24HourFormat, false));
        String dateTimeStr = UtilString.getNameDayOfWeek(currTimeMillis) +
                '\n' +
                UtilString.getDayOfMonth(currTimeMillis, isCountryUsa);

        if (!(isExistsMissedCalls() || isExistsUnreadMessages())) {
            String upperDateTime = dateTimeStr.toUpperCase(Locale.getDefault());
            tvCenterLock.setText(upperDateTime);
        }
    }

    /**
     * A count of zero or less is passed on as 0. The counter panel replaces the centre text when
     * any of the three counts is non-zero. Example: 0 missed, 0 unread, 2 app notifications →
     * panel shown, centre text hidden.
     */
    private void setLockScreenNotifications(long countPhoneCallsMissed, long countMessagesUnread, long countAppsNotifications) {

        if(countPhoneCallsMissed > 0)
            setCounterEvents(true, countPhoneCallsMissed);
        else
            setCounterEvents(true, 0);

        if(countMessagesUnread > 0)
            setCounterEvents(false, countMessagesUnread);
        else
            setCounterEvents(false, 0);

        if(countPhoneCallsMissed == 0 && countMessagesUnread == 0 && countAppsNotifications == 0) {
            rlCounterNotificationsLock.setVisibility(View.GONE);
            tvCenterLock.setVisibility(View.VISIBLE);
        } else {
            rlCounterNotificationsLock.setVisibility(View.VISIBLE);
            tvCenterLock.setVisibility(View.GONE);
        }
    }
}
