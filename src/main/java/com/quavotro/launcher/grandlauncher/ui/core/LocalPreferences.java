/*
 * Keeps the launcher's settings and short-lived state as typed key-value entries. Each key is
 * built from a short fixed name, or from a prefix joined with indexes, and every read, write and
 * removal goes through the inherited Preferences accessors. Main-menu slots are addressed by a
 * group index and a button index that createKeyPref folds into keys such as pas_2_5. Prefix scans
 * read or clear whole families of such keys at once. Custom colors and labels are exported to and
 * imported from CustomColors and CustomLang objects, each with a version kept under its own key.
 * Color setters may notify one OnChangeColorListener, and label edits raise an in-memory flag that
 * finishCustomLang turns into a version increment.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.launcher.grandlauncher.AppModel;
import com.quavotro.launcher.grandlauncher.core.CustomLang;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Sha1;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.core.content.ContextCompat;

/**
 * Every method here builds a key and hands it to members inherited from Preferences: pref,
 * getContext, findByKeyPrefix, isExists and the typed get, set and remove calls. Keys that share a
 * prefix form families that the prefix-scanning helpers treat as one group, so a new key must not
 * start with an existing prefix unless it belongs to that family.
 */
public class LocalPreferences extends Preferences {
    public static final int MAX_SDK_VIEW_CALLS_SETTINGS = 22;

    public static final String FEATURE_NAME_PHONE = "id/btnPhone";
    public static final String FEATURE_NAME_SMS = "id/btnSms";
    public static final String FEATURE_NAME_HELP = "id/btnHelp";
    public static final String FEATURE_NAME_SHORTCUT_CONTACT = "id/btnShortcutContact";
    /**
     * Used by getLevelVolume when no level is stored; setLevelVolume writes whatever int it is
     * given, with no range check against this percent scale.
     */
    public static final int DEFAULT_VOLUME_LEVEL_PERCENT = 70;
    private static final String TAG = LocalPreferences.class.getSimpleName();
    private static final String PREF_MODE_SILENT = "mode_silent";
    /**
     * Color-change flags are stored under this prefix followed by the full color key, for example
     * flag_color_icons. Because such keys start with flag_ rather than color_, getCustomColors
     * does not export them and resetCustomColors does not remove them.
     */
    private static final String PREFIX_FLAG = "flag_";
    private static final String PREF_FLAG_RESET_GRAND_PHONE = "rstgp1";
    private static final String PREF_FLAG_RESET_GRAND_SMS = "rstgs1";
    private static final String PREF_FLAG_TRIAL_FINISHED = "ftf";
    private static final String PREF_FLAG_RECOGNIZER_ON = "fro1";
    private static final String PREF_FLAG_SPEAKER_ON = "fso1";
    private static final String PREF_FLAG_SCREEN_LOCKED = "fsl1";
    private static final String PREF_FLAG_SAVE_TO_SD_CARD = "pfstsc1";
    private static final String PREF_FLAG_SD_CARD_ON = "pfsco1";
    /**
     * Used as a prefix: the restart flag for an activity is stored under this text followed
     * directly by the activity name passed to setFlagRestartActivity, so each name gets its own
     * boolean key.
     */
    private static final String PREF_FLAG_RESTART_PREFIX_ACTIVITY = "crma1";
    private static final String PREF_FLAG_NOTIFICATION_POLICY_ACCESS_SETTINGS = "fnpas1";
    private static final String PREF_FLAG_SHOW_DIALOG_DOWNLOAD_MMS = "fsddm1";
    private static final String PREF_TIME_BLOCKED_NUMBERS = "pmbn1";
    private static final String PREF_TIME_MILLIS_CHECK_FORCE_UPDATE = "tmfu1";
    private static final String PREF_TIME_MILLIS_LAST_CHECK_UPDATE = "tmlcu1";
    private static final String PREF_TIME_MILLIS_LAST_SHOW_TRIAL_LEFT = "tmlstl";
    private static final String PREF_TMP_PHONE_NUMBER = "pmpn";
    private static final String PREF_TMP_MESSAGE = "pme";
    private static final String PREF_TMP_MMS_URI = "pmu";
    private static final String PREF_TMP_SERIAL_KEY = "ptsk1";
    private static final String PREF_FLAG_TMP_SERIAL_KEY_SENT = "pftsks1";
    private static final String PREF_IS_INCALL_SERVICE_STARTED = "iiss1";
    private static final String PREF_HELP_NUMBER = "hn1";
    private static final String PREF_VERSION_CODE_FORCE_UPDATE = "vcfu1";
    private static final String PREF_QUESTION_DEFAULT_LAUNCHER = "qdl";
    private static final String PREF_PRIVACY_POLICY = "ppp1";
    private static final String PREF_SHOW_PHONE_NUMBER = "pspn";
    private static final String PREF_FULL_SCREEN = "fullscreen1";
    private static final String PREF_BATTERY_NUMERIC = "bn1";
    private static final String PREF_MY_PHONE_NUMBER = "pmpn1";
    private static final String PREF_TIME_POWER_DISCONNECTED = "ptpd";
    private static final String PREF_VERSION_CUSTOM_LANG = "pvcl1";
    private static final String PREF_VERSION_CUSTOM_COLORS = "pvc1";
    private static final String PREF_PASSWORD_FOR_OPTIONS = "pfo2";
    private static final String PREF_TIME_MILLIS_LOCK_SCREEN = "tmls1";
    private static final String PREF_CUSTOM_WINDOW_INCOMING_CALL = "cwic";
    private static final String PREF_CUSTOM_WINDOW_OUTGOING_CALL = "cwoc";
    private static final String PREF_SENSOR_ACCELEROMETER = "psacc1";
    private static final String PREF_SENSOR_PROXIMITY = "proximity";
    private static final String PREF_SHOW_OPTIONS = "so1";
    private static final String PREF_IS_LOCK_SCREEN_ON = "ilco1";
    private static final String PREF_ENABLE_REJECT_NEXT_CALLS = "pewc1";
    private static final String PREF_VOLUME_SYSTEM = "pvs1";
    private static final String PREF_VOLUME_LEVEL = "pvl";
    private static final String PREF_OPEN_SETTINGS_NOTIFICATIONS = "osn1";
    private static final String PREF_ALWAYS_ON_TOP = "aot1";
    private static final String PREF_KEYBOARD_TYPE_SYSTEM = "kts1";

    private static final String PREF_RINGTONE_URI = "ru1";
    private static final String PREF_VOICE_UI = "vui1";
    private static final String PREF_VOICE_INCOMING_CALLS = "vic1";
    private static final String PREF_FORCE_SOUND_RINGTONE = "fr1";
    private static final String PREF_FORCE_SOUND_MESSAGES = "fsm1";

    private static final String PREF_LOCATION_PHONE_NUMBER_GUARDIAN = "png1";
    private static final String PREF_LOCATION_COMMAND_BTS = "lcb1";
    private static final String PREF_LOCATION_COMMAND_WIFI = "lcw1";
    private static final String PREF_LOCATION_COMMAND_GPS = "lcg1";
    private static final String PREF_LOCATION_ENABLED = "le1";

    private static final String PREF_SPEAKER_DURING_CALL = "ids1";

    private static final String PREF_VIBRA = "vibra";

    private static final String PREF_FONT_SCALE = "pfs1";

    /**
     * Holds the whole used-apps list as one string built by UtilString.createArrayStr in
     * setListAppsUsed and split again by UtilString.parseArrayStr in getListAppsUsed.
     */
    private static final String PREF_LIST_APPS_USED = "cau1";
    private static final String PREF_COUNT_APPS_INSTALLED = "cai1";
    /**
     * Per-source keys append the source index with no separator, so source 2 is stored under
     * pdmfufs12 and source 12 under pdmfufs112.
     */
    private static final String PREF_DELAY_MILLIS_FORCE_UPDATE_FROM_SERVER = "pdmfufs1";
    private static final String PREF_MAIN_MENU_REFRESH = "mmr1";
    /**
     * Every color key starts with this prefix, including those written one by one through the
     * setters. getCustomColors exports all of them, and resetCustomColors removes all of them in
     * one prefix scan.
     */
    public static final String PREF_PREFIX_COLOR = "color_";
    /**
     * Per-source key for the time of the last periodic force-update check; source 3 maps to
     * pptpfu_3, written with the current time by setTimeMillisPeriodicForceUpdate.
     */
    private static final String PREF_PREFIX_TIME_PERIODIC_FORCE_UPDATE = "pptpfu_";
    /**
     * Blocked-number keys are this prefix plus the SHA-1 hash of the number, while the stored
     * value is the number itself, so getListPhonesBlocked can return plain numbers.
     */
    public static final String PREF_PREFIX_PHONE_BLOCKED = "blocked_";
    /**
     * Only getKeyMenuButtonLayoutId uses this prefix here, and it returns the built key, not a
     * stored value.
     */
    public static final String PREF_PREFIX_MENU_BUTTON_LAYOUT_ID = "mbsi_";
    private static final String PREF_PREFIX_VERSION_CODE_SERVER = "pvcs_";
    public static final String PREF_PREFIX_MENU_BUTTON_VISIBILITY = "mbv_";
    /**
     * Menu slot keys have no separator after this prefix, for example menu0_4 for group 0, button
     * 4. The scans in getCountFeaturesById and isExistsFeature cover every key that starts with
     * menu.
     */
    public static final String PREF_PREFIX_MENU_ID = "menu";
    private static final String PREF_PREFIX_SHORTCUT_CONTACT_ID = "psc_";
    private static final String PREF_PREFIX_SHORTCUT_CONTACT_PHONE_NUMBER = "pscpn_";
    /**
     * Label keys are this prefix followed by the resource name that
     * UtilSystemAndroid.getResourceName returns for a string id. getCustomLang strips the prefix
     * again to produce the exported names.
     */
    public static final String PREF_PREFIX_CUSTOM_LANG_LABEL = "label_";
    private static final String PREF_PREFIX_BUTTON_MENU_LABEL = "pbml_";
    private static final String PREF_PREFIX_APP_SHORTCUT = "pas_";
    /**
     * Force-update flags are kept per source as ffu_ plus the index; setFlagForceUpdate clears the
     * flags of other sources before setting its own.
     */
    private static final String PREF_PREFIX_FLAG_FORCE_UPDATE = "ffu_";
    /**
     * The part after color_ (header_text here) is the name under which this color appears in the
     * CustomColors map. setCustomColors writes imported entries back by prefixing those names, so
     * these suffixes must stay stable for imports to land on the same keys.
     */
    private static final String PREF_COLOR_HEADER_TEXT = PREF_PREFIX_COLOR + "header_text";
    private static final String PREF_COLOR_HEADER_BACKGROUND = PREF_PREFIX_COLOR + "header_background";
    private static final String PREF_COLOR_HEADER_ICONS = PREF_PREFIX_COLOR + "header_icon";
    private static final String PREF_COLOR_WINDOW_BACKGROUND_TOP = PREF_PREFIX_COLOR + "window_background_top";
    private static final String PREF_COLOR_WINDOW_BACKGROUND_BOTTOM = PREF_PREFIX_COLOR + "window_background_bottom";
    private static final String PREF_COLOR_WINDOW_TEXT = PREF_PREFIX_COLOR + "window_text";
    private static final String PREF_COLOR_EDITTEXT_EDGE = PREF_PREFIX_COLOR + "edit_text_edge";
    private static final String PREF_COLOR_EDITTEXT_BACKGROUND = PREF_PREFIX_COLOR + "edittext_background";
    private static final String PREF_COLOR_EDITTEXT_TEXT = PREF_PREFIX_COLOR + "edittext_text";
    private static final String PREF_COLOR_BUTTON_EDGE = PREF_PREFIX_COLOR + "button_edge";
    private static final String PREF_COLOR_BUTTON_BACKGROUND_NORMAL = PREF_PREFIX_COLOR + "button_background_normal";
    private static final String PREF_COLOR_BUTTON_BACKGROUND_PRESSED = PREF_PREFIX_COLOR + "button_background_pressed";
    private static final String PREF_COLOR_BUTTON_BACKGROUND_SELECTED = PREF_PREFIX_COLOR + "button_background_selected";
    private static final String PREF_COLOR_BUTTON_BACKGROUND_DISABLED = PREF_PREFIX_COLOR + "button_background_disabled";
    private static final String PREF_COLOR_BUTTON_TEXT = PREF_PREFIX_COLOR + "button_text";
    private static final String PREF_COLOR_HINT_BACKGROUND = PREF_PREFIX_COLOR + "hint_background";
    private static final String PREF_COLOR_HINT_EDGE = PREF_PREFIX_COLOR + "hint_edge";
    private static final String PREF_COLOR_HINT_TEXT = PREF_PREFIX_COLOR + "hint_text";
    private static final String PREF_COLOR_NOTIFICATION_BACKGROUND = PREF_PREFIX_COLOR + "notification_background";
    private static final String PREF_COLOR_NOTIFICATION_TEXT = PREF_PREFIX_COLOR + "notification_text";
    private static final String PREF_COLOR_NOTIFICATION_EDGE = PREF_PREFIX_COLOR + "notification_edge";
    private static final String PREF_COLOR_ICON_BUTTON = PREF_PREFIX_COLOR + "icons";
    /**
     * Only one listener is held; setListenerColor replaces any earlier one, and passing null stops
     * notifications.
     */
    private OnChangeColorListener onChangeColorListener;
    /**
     * Kept in memory only, not in the preference store: setCustomLangLabel sets it, and
     * finishCustomLang clears it after bumping the language version. A new LocalPreferences
     * instance starts with it false.
     */
    private boolean customLangModified;

    public LocalPreferences(Context context) {
        super(context);
    }

    /**
     * Joins prefix, group and button with an underscore between the indexes: prefix pas_, group 2
     * and button 5 give pas_2_5. Negative indexes are not rejected, so -1 would give pas_-1_5.
     */
    private static String createKeyPref(String prefix, int indexGroup, int indexButton) {
        return prefix + indexGroup + "_" + indexButton;
    }

    /**
     * Returns false for a null or empty list, otherwise true at the first entry whose package name
     * equals packageName. Labels and open counters are ignored, so two entries with the same
     * package count as one app.
     */
    private static boolean isAppExists(ArrayList<AppModel> arrayList, String packageName) {
        if (arrayList == null || arrayList.isEmpty()) {
            return false;
        }
        for (AppModel item : arrayList) {
            if (item.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty number yields a null key. Otherwise the key hides the number behind its
     * SHA-1 hash, and the readable number is kept only as the stored value.
     */
    private String createKeyPhoneBlocked(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        return PREF_PREFIX_PHONE_BLOCKED + Sha1.getHash(phoneNumber);
    }

    /**
     * The key depends on the resource name, not on the numeric id, so labels stay bound to the
     * same string entry even when resource ids change between builds.
     */
    private String createKeyPrefCustomLangLabel(int textId) {
        return PREF_PREFIX_CUSTOM_LANG_LABEL + UtilSystemAndroid.getResourceName(getContext(), textId, false);
    }

    /**
     * Called by most color setters after the value is written, so a listener reading the color
     * back sees the new value.
     */
    private void fireOnChangeColorListener(TypeColor typeColor) {
        if (onChangeColorListener != null) {
            onChangeColorListener.onColorChanged(typeColor);
        }
    }

    /**
     * Returns null when no custom label is stored for textId, because null is the default passed
     * to getString.
     */
    private String getCustomLang(int textId) {
        return getString(createKeyPrefCustomLangLabel(textId), null);
    }

    /**
     * The default for the accelerometer setting is on only when isZTE_A55 matches; on every other
     * device the sensor starts off until the user stores a choice.
     */
    private boolean isDefaultSensorAccelerometerOn() {
        return isZTE_A55();
    }

    /**
     * Both Build.BRAND and Build.MODEL must equal the two literals exactly, and the comparison is
     * case-sensitive, unlike isBrand and isBoard.
     */
    private boolean isZTE_A55() {
        return "ZTE".equals(Build.BRAND) && "Z2450".equals(Build.MODEL);
    }

    /**
     * Removing a color still sets its updated flag, so code polling hasFlagColorUpdated sees a
     * removal the same way it sees a new value.
     */
    private void removeColor(String name) {
        remove(name);
        setFlagColorUpdated(name);
    }

    private void removeFlagColorUpdated(String name) {
        remove(PREFIX_FLAG + name);
    }

    /**
     * Matching keys are collected first and removed in a second loop, so no entry is removed while
     * the key set is being iterated. Empty keys are skipped before the startsWith test.
     */
    private void removeKeysByPrefix(String prefix) {
        final ArrayList<String> keys = new ArrayList<String>();
        final Map<String, ?> all = pref.getAll();
        for (String key : all.keySet()) {
            if (!TextUtils.isEmpty(key) && key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            remove(key);
        }
    }

    /**
     * Removes every key in the prefix family whose text does not end with excludeKey. Callers pass
     * the current source index as text, for example ffu_ with index 1 keeps ffu_1 and drops ffu_0
     * and ffu_2.
     */
    private void removeOtherKeysByPrefix(String cutPrefix, String excludeKey) {
        final Map<String, ?> map = findByKeyPrefix(cutPrefix);
        for (String key : map.keySet()) {
            if (!key.endsWith(excludeKey)) {
                remove(key);
            }
        }
    }

    /**
     * Writes the raw int without firing the listener or setting a flag; setCustomColors uses it to
     * import colors by name.
     */
    private void setColorByKey(String key, int color) {
        setInt(key, color);
    }

    /**
     * Marks a color as changed by storing true under flag_ plus the color key; the flag stays set
     * until removeFlagColorUpdated removes it.
     */
    private void setFlagColorUpdated(String name) {
        setBoolean(PREFIX_FLAG + name, true);
    }

    public String getKeyMenuButtonLayoutId(int indexGroup, int indexButton) {
        return createKeyPref(PREF_PREFIX_MENU_BUTTON_LAYOUT_ID, indexGroup, indexButton);
    }

    /**
     * Reads the stored list, appends the model only if its package is not yet present, and writes
     * the whole list back. A package already in the list keeps its old label and counter;
     * setAppUsed is the path that updates the counter.
     */
    public void addToListAppsUsed(AppModel appModelExist) {
        final ArrayList<AppModel> list = getListAppsUsed();
        if (!isAppExists(list, appModelExist.getPackageName())) {
            list.add(appModelExist);
            setListAppsUsed(list);
        }
    }

    /**
     * A batch of setCustomLangLabel calls ends with one increment. For example, version 3 with any
     * label changed becomes 4, and a second call without further edits leaves it at 4. Since
     * setCustomLang also sets the flag, calling this after an import raises the imported version
     * by one.
     */
    public void finishCustomLang() {
        if (customLangModified) {
            final long versionCustomLang = getVersionCustomLang();
            setVersionCustomLang(versionCustomLang + 1);
            customLangModified = false;
        }
    }

    /**
     * Returns the package name stored for the slot, or null when the slot has no app shortcut.
     */
    public String getAppShortcut(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_APP_SHORTCUT, indexGroup, indexButton);
        return getString(key, null);
    }

    /**
     * Returns null when the slot has no custom label; setBtnMenuLabel removes the key instead of
     * storing an empty string.
     */
    public String getBtnMenuLabel(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_BUTTON_MENU_LABEL, indexGroup, indexButton);
        return getString(key, null);
    }

    public int getColorButtonBackgroundDisabled() {
        return getInt(PREF_COLOR_BUTTON_BACKGROUND_DISABLED, Color.GRAY);
    }

    public int getColorButtonBackgroundNormal() {
        return getInt(PREF_COLOR_BUTTON_BACKGROUND_NORMAL, Color.TRANSPARENT);
    }

    public int getColorButtonBackgroundPressed() {
        // Defaults taken from R.color are resolved through ContextCompat on each call, so they
        // follow the current resources and are never written to the store.
        return getInt(PREF_COLOR_BUTTON_BACKGROUND_PRESSED, ContextCompat.getColor(getContext(), R.color.orange));
    }

    public int getColorButtonBackgroundSelected() {
        return getInt(PREF_COLOR_BUTTON_BACKGROUND_SELECTED, ContextCompat.getColor(getContext(), R.color.orange));
    }

    public int getColorButtonEdge() {
        return getInt(PREF_COLOR_BUTTON_EDGE, ContextCompat.getColor(getContext(), R.color.blue_dark));
    }

    /**
     * Maps each handled TypeColor to its getter, so the defaults are the same as calling the
     * getter directly.
     */
    public int getColorByType(TypeColor typeColor) {
        switch (typeColor) {
            case HeaderText:
                return getColorHeaderText();
            case HeaderBackground:
                return getColorHeaderBackground();
            case HeaderIcons:
                return getColorHeaderIcons();
            case ButtonEdge:
                return getColorButtonEdge();
            case ButtonText:
                return getColorTextButton();
            case ButtonBackgroundNormal:
                return getColorButtonBackgroundNormal();
            case ButtonBackgroundPressed:
                return getColorButtonBackgroundPressed();
            case ButtonBackgroundSelected:
                return getColorButtonBackgroundSelected();
            case ButtonBackgroundDisabled:
                return getColorButtonBackgroundDisabled();
            case WindowText:
                return getColorWindowText();
            case WindowBackgroundTop:
                return getColorWindowBackgroundTop();
            case WindowBackgroundBottom:
                return getColorWindowBackgroundBottom();
            case Icons:
                return getColorForIconButton();
            default:
                break;
        }
        // Types without a case, such as the edit-text, hint and notification colors, reach here
        // and give 0.
        return 0;
    }

    public int getColorEditTextBackground() {
        return getInt(PREF_COLOR_EDITTEXT_BACKGROUND, Color.WHITE);
    }

    public int getColorEditTextEdge() {
        return getInt(PREF_COLOR_EDITTEXT_EDGE, ContextCompat.getColor(getContext(), R.color.blue_dark));
    }

    public int getColorEditTextText() {
        return getInt(PREF_COLOR_EDITTEXT_TEXT, Color.BLACK);
    }

    public int getColorForIconButton() {
        return getInt(PREF_COLOR_ICON_BUTTON, Color.TRANSPARENT);
    }

    public int getColorHeaderBackground() {
        return getInt(PREF_COLOR_HEADER_BACKGROUND, 0xFF0F3B58);
    }

    public int getColorHeaderIcons() {
        return getInt(PREF_COLOR_HEADER_ICONS, Color.TRANSPARENT);
    }

    public int getColorHeaderText() {
        return getInt(PREF_COLOR_HEADER_TEXT, 0xFF7FD4FB);
    }

    public int getColorHintBackground() {
        return getInt(PREF_COLOR_HINT_BACKGROUND, Color.WHITE);
    }

    public int getColorHintEdge() {
        return getInt(PREF_COLOR_HINT_EDGE, ContextCompat.getColor(getContext(), R.color.blue_dark));
    }

    public int getColorHintText() {
        return getInt(PREF_COLOR_HINT_TEXT, Color.BLACK);
    }

    public int getColorNotificationBackground() {
        return getInt(PREF_COLOR_NOTIFICATION_BACKGROUND, Color.RED);
    }

    public int getColorNotificationEdge() {
        return getInt(PREF_COLOR_NOTIFICATION_EDGE, Color.WHITE);
    }

    public int getColorNotificationText() {
        return getInt(PREF_COLOR_NOTIFICATION_TEXT, Color.WHITE);
    }

    public int getColorTextButton() {
        return getInt(PREF_COLOR_BUTTON_TEXT, Color.WHITE);
    }

    public int getColorWindowBackgroundBottom() {
        return getInt(PREF_COLOR_WINDOW_BACKGROUND_BOTTOM, 0xFF13518A);
    }

    public int getColorWindowBackgroundTop() {
        return getInt(PREF_COLOR_WINDOW_BACKGROUND_TOP, 0xFF54B7EE);
    }

    public int getColorWindowText() {
        return getInt(PREF_COLOR_WINDOW_TEXT, Color.WHITE);
    }

    public long getCountAppsInstalled() {
        return getLong(PREF_COUNT_APPS_INSTALLED, 0L);
    }

    /**
     * Counts the menu slots whose stored value equals idFeature. For example, if menu0_1 and
     * menu2_3 both hold the same id, the result is 2. Unlike isExistsFeature, this tells whether
     * the feature is placed more than once.
     */
    public int getCountFeaturesById(String idFeature) {
        final Map<String, ?> all = findByKeyPrefix(PREF_PREFIX_MENU_ID);
        int count = 0;
        for (Object value : all.values()) {
            // The cast assumes every value under the menu prefix is a String, as setMenuValue
            // writes them.
            final String idOld = (String) value;
            if (idOld.equals(idFeature)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Exports every stored color key, whether imported or set through a single setter, together
     * with the current colors version. A value that does not cast to Integer is logged and skipped
     * rather than aborting the export.
     */
    public CustomColors getCustomColors() {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        final Map<String, ?> all = pref.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith(PREF_PREFIX_COLOR)) {
                try {
                    // Strips color_, so color_header_text is exported as header_text, the same
                    // name setCustomColors expects on import.
                    String name = key.substring(PREF_PREFIX_COLOR.length());
                    int color = (Integer) all.get(key);
                    // Integer.toHexString writes the unsigned bits without zero-padding: an opaque
                    // color such as 0xFF0000FF becomes ff0000ff, while 0x0000FF becomes ff.
                    final String hex = Integer.toHexString(color);
                    map.put(name, hex);
                } catch (Throwable e) {
                    Log.e(TAG, "getCustomColors: ", e);
                }
            }
        }
        // The export always carries an empty second argument; only the version and the name-to-hex
        // map come from the store.
        return new CustomColors(getVersionCustomColors(), "", map);
    }

    /**
     * Exports the stored labels keyed by resource name and tagged with the current language
     * version. Entries that fail to cast are logged and left out.
     */
    public CustomLang getCustomLang() {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        final Map<String, ?> labels = findByKeyPrefix(PREF_PREFIX_CUSTOM_LANG_LABEL);
        for (String key : labels.keySet()) {
            try {
                String name = key.substring(PREF_PREFIX_CUSTOM_LANG_LABEL.length());
                String text = (String) labels.get(key);
                map.put(name, text);
            } catch (Throwable e) {
                Log.e(TAG, "getCustomLang: ", e);
            }
        }
        return new CustomLang(getVersionCustomLang(), "", map);
    }

    /**
     * Returns 0 when no delay was stored for this source; each source index has its own key.
     */
    public long getDelayMillisForceUpdateFromServer(int indexSource) {
        return getLong(PREF_DELAY_MILLIS_FORCE_UPDATE_FROM_SERVER + indexSource, 0L);
    }

    public float getFontScale(float defaultValue) {
        return getFloat(PREF_FONT_SCALE, defaultValue);
    }

    public String getHelpNumber() {
        return getString(PREF_HELP_NUMBER, null);
    }

    public int getLevelVolume() {
        return getInt(PREF_VOLUME_LEVEL, DEFAULT_VOLUME_LEVEL_PERCENT);
    }

    /**
     * With -1 as either index, returns every stored app shortcut in all groups. Otherwise it
     * returns the shortcuts of the group's slots 0 up to, but not including, indexButton, skipping
     * empty slots. For example, group 1 with indexButton 3 reads pas_1_0, pas_1_1 and pas_1_2.
     */
    public ArrayList<String> getListAppsShortcuts(int indexGroup, int indexButton) {
        final ArrayList<String> list = new ArrayList<String>();
        if (indexGroup == -1 || indexButton == -1) {
            final Map<String, ?> all = findByKeyPrefix(PREF_PREFIX_APP_SHORTCUT);
            for (Object item : all.values()) {
                list.add((String) item);
            }
        } else {
            for (int i = 0; i < indexButton; i++) {
                String app = getAppShortcut(indexGroup, i);
                if (!TextUtils.isEmpty(app)) {
                    list.add(app);
                }
            }
        }
        return list;
    }

    /**
     * Rebuilds AppModel objects from the single serialized string; a missing or empty string gives
     * an empty list, never null.
     */
    public ArrayList<AppModel> getListAppsUsed() {
        final ArrayList<AppModel> arrayList = new ArrayList<AppModel>();
        String array = getString(PREF_LIST_APPS_USED, null);
        if (!UtilString.isEmpty(array)) {
            String[] entries = UtilString.parseArrayStr(array);
            for (String labelAndPackageNameAndCounter : entries) {
                String[] fields = AppModel.parseLabelAndPackageNameAndCounter(labelAndPackageNameAndCounter);
                // Each entry must split into at least three fields, with a decimal open counter in
                // the third, as written by createLabelAndPackageNameAndCounter.
                AppModel appModel = new AppModel(fields[0], fields[1], Integer.parseInt(fields[2]));
                arrayList.add(appModel);
            }
        }
        return arrayList;
    }

    /**
     * Returns the stored numbers, not the hashed keys. The order follows the map that
     * findByKeyPrefix returns.
     */
    public List getListPhonesBlocked() {
        final List<String> list = new ArrayList<String>();
        final Map<String, ?> map = findByKeyPrefix(PREF_PREFIX_PHONE_BLOCKED);
        for (String key : map.keySet()) {
            final Object value = map.get(key);
            list.add((String) value);
        }
        return list;
    }

    /**
     * Until a command is stored, the BTS, GPS and Wi-Fi commands default to the three literals in
     * these getters.
     */
    public String getLocationCommandBts() {
        final String def = "?bts";
        return getString(PREF_LOCATION_COMMAND_BTS, def);
    }

    public String getLocationCommandGps() {
        final String def = "?gps";
        return getString(PREF_LOCATION_COMMAND_GPS, def);
    }

    public String getLocationCommandWiFi() {
        final String def = "?wifi";
        return getString(PREF_LOCATION_COMMAND_WIFI, def);
    }

    public boolean getMenuButtonVisibility(int indexGroup, int indexButton) {
        return getMenuButtonVisibility(indexGroup, indexButton, true);
    }

    /**
     * The key is never empty because the prefix is not, so this reads the stored flag and falls
     * back to defaultValue only when none is stored. The two-argument overload uses true, so slots
     * are visible unless hidden explicitly.
     */
    public boolean getMenuButtonVisibility(int indexGroup, int indexButton, boolean defaultValue) {
        final String key = createKeyPref(PREF_PREFIX_MENU_BUTTON_VISIBILITY, indexGroup, indexButton);
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return getBoolean(key, defaultValue);
    }

    /**
     * Returns the menu value for the slot, or defaultValue when the slot key is absent.
     */
    public String getMenuValue(int indexGroup, int indexButton, String defaultValue) {
        final String key = createKeyPref(PREF_PREFIX_MENU_ID, indexGroup, indexButton);
        return getString(key, defaultValue);
    }

    public String getMyPhoneNumber() {
        return getString(PREF_MY_PHONE_NUMBER, "");
    }

    /**
     * The password and the guardian number are read and written through the encrypted accessors,
     * both with the same second argument 2.
     */
    public String getPasswordForOptions() {
        return getStringEncrypted(PREF_PASSWORD_FOR_OPTIONS, 2);
    }

    public String getPhoneNumberGuardian() {
        return getStringEncrypted(PREF_LOCATION_PHONE_NUMBER_GUARDIAN, 2);
    }

    public String getRingtoneUri() {
        return getString(PREF_RINGTONE_URI, null);
    }

    /**
     * Returns -1 when no contact id is stored for the slot.
     */
    @Deprecated
    public long getShortcutContactId(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_ID, indexGroup, indexButton);
        return getLong(key, -1L);
    }

    /**
     * The lookup key uses the literal contact_lookup_ prefix with the usual group and button
     * suffix, for example contact_lookup_0_2.
     */
    public String getShortcutContactLookup(int indexGroup, int indexButton) {
        final String key = createKeyPref("contact_lookup_", indexGroup, indexButton);
        return getString(key, null);
    }

    /**
     * Returns the phone number stored for the shortcut contact button.
     */
    public String getShortcutContactPhoneNumber(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_PHONE_NUMBER, indexGroup, indexButton);
        return getString(key, null);
    }

    /**
     * A stored, non-empty custom label wins. Otherwise the app's own string for textId is
     * returned. If that lookup throws, for example because the id is not a string resource, the
     * error is logged and the stored label, null or empty, is returned instead.
     */
    public String getStringCustom(int textId) {
        final String label = getCustomLang(textId);
        if (TextUtils.isEmpty(label)) {
            try {
                return getContext().getString(textId);
            } catch (Throwable e) {
                Log.e(TAG, "getStringCustom: textId=" + textId, e);
            }
        }
        return label;
    }

    public long getTimeMillisBlockedNumbers() {
        return pref.getLong(PREF_TIME_BLOCKED_NUMBERS, 0L);
    }

    public long getTimeMillisCheckForceUpdate() {
        return getLong(PREF_TIME_MILLIS_CHECK_FORCE_UPDATE, 0L);
    }

    public long getTimeMillisLastCheckUpdate() {
        return getLong(PREF_TIME_MILLIS_LAST_CHECK_UPDATE, 0L);
    }

    public long getTimeMillisLastShowTrialLeft() {
        return getLong(PREF_TIME_MILLIS_LAST_SHOW_TRIAL_LEFT, 0L);
    }

    public long getTimeMillisLockScreen() {
        return getLong(PREF_TIME_MILLIS_LOCK_SCREEN, 0L);
    }

    public long getTimeMillisPeriodicForceUpdate(int indexSource) {
        final String prefKey = PREF_PREFIX_TIME_PERIODIC_FORCE_UPDATE + indexSource;
        return getLong(prefKey, 0L);
    }

    /**
     * The caller supplies the fallback, so the absence of a stored time can be told apart from any
     * real timestamp.
     */
    public long getTimePowerDisconnected(long defaultValue){
        return getLong(PREF_TIME_POWER_DISCONNECTED, defaultValue);
    }

    /**
     * The temporary message, MMS URI, phone number and serial key getters return an empty string,
     * not null, when nothing is stored.
     */
    public String getTmpMessage() {
        return getString(PREF_TMP_MESSAGE, "");
    }

    public String getTmpMmsUri() {
        return getString(PREF_TMP_MMS_URI, "");
    }

    public String getTmpPhoneNumber() {
        return getString(PREF_TMP_PHONE_NUMBER, "");
    }

    public String getTmpSerialKey() {
        return getString(PREF_TMP_SERIAL_KEY, "");
    }

    public long getVersionCodeCheckForceUpdate() {
        return getLong(PREF_VERSION_CODE_FORCE_UPDATE, 0L);
    }

    public long getVersionCodeServer(int indexSource) {
        return getLong(PREF_PREFIX_VERSION_CODE_SERVER + indexSource, 0L);
    }

    /**
     * A version of 0 is also what isExistsCustomColors and isExistsCustomLang treat as no custom
     * set.
     */
    public long getVersionCustomColors() {
        return getLong(PREF_VERSION_CUSTOM_COLORS, 0L);
    }

    public long getVersionCustomLang() {
        return getLong(PREF_VERSION_CUSTOM_LANG, 0L);
    }

    public boolean hasColorForHeaderIcon() {
        return isExists(PREF_COLOR_HEADER_ICONS);
    }

    public boolean hasColorForIconButton() {
        return isExists(PREF_COLOR_ICON_BUTTON);
    }

    public boolean hasColorWindowText() {
        return isExists(PREF_COLOR_WINDOW_TEXT);
    }

    /**
     * True when any one of the six button color keys is stored, even if its value equals the
     * getter's default.
     */
    public boolean hasColorsForButton() {
        return isExists(PREF_COLOR_BUTTON_TEXT) || isExists(PREF_COLOR_BUTTON_EDGE) ||
                isExists(PREF_COLOR_BUTTON_BACKGROUND_NORMAL) || isExists(PREF_COLOR_BUTTON_BACKGROUND_SELECTED) ||
                isExists(PREF_COLOR_BUTTON_BACKGROUND_PRESSED) || isExists(PREF_COLOR_BUTTON_BACKGROUND_DISABLED);
    }

    public boolean hasColorsForEditTexts() {
        return isExists(PREF_COLOR_EDITTEXT_TEXT) || isExists(PREF_COLOR_EDITTEXT_BACKGROUND) ||
                isExists(PREF_COLOR_EDITTEXT_EDGE);
    }

    public boolean hasColorsForHeader() {
        return isExists(PREF_COLOR_HEADER_TEXT) || isExists(PREF_COLOR_HEADER_BACKGROUND) || isExists(PREF_COLOR_HEADER_ICONS);
    }

    public boolean hasColorsForHint() {
        return isExists(PREF_COLOR_HINT_TEXT) || isExists(PREF_COLOR_HINT_BACKGROUND) || isExists(PREF_COLOR_HINT_EDGE);
    }

    public boolean hasColorsForNotification() {
        return isExists(PREF_COLOR_NOTIFICATION_TEXT) || isExists(PREF_COLOR_NOTIFICATION_EDGE) ||
                isExists(PREF_COLOR_NOTIFICATION_BACKGROUND);
    }

    public boolean hasColorsForWindow() {
        return isExists(PREF_COLOR_WINDOW_TEXT) || isExists(PREF_COLOR_WINDOW_BACKGROUND_TOP) ||
                isExists(PREF_COLOR_WINDOW_BACKGROUND_BOTTOM);
    }

    public boolean hasFlagColorHeaderIconsUpdated() {
        return hasFlagColorUpdated(PREF_COLOR_HEADER_ICONS);
    }

    public boolean hasFlagColorIconsUpdated() {
        return hasFlagColorUpdated(PREF_COLOR_ICON_BUTTON);
    }

    /**
     * Takes the full color key, for example color_icons, and reads flag_color_icons, defaulting to
     * false.
     */
    public boolean hasFlagColorUpdated(String name) {
        return getBoolean(PREFIX_FLAG + name, false);
    }

    public boolean hasFlagMainMenuRefresh() {
        return getBoolean(PREF_MAIN_MENU_REFRESH, false);
    }

    /**
     * Builds the full list of blocked numbers just to test whether it is empty.
     */
    public boolean hasPhonesBlocked() {
        final List phonesBlocked = getListPhonesBlocked();
        return !phonesBlocked.isEmpty();
    }

    /**
     * @return true, if user has accepted privacy policy
     */
    public boolean isAcceptedPrivacyPolicy() {
        return getBoolean(PREF_PRIVACY_POLICY, false);
    }

    public boolean isAlwaysOnTop() {
        return getBoolean(PREF_ALWAYS_ON_TOP, false);
    }

    public boolean isBatteryNumeric() {
        return getBoolean(PREF_BATTERY_NUMERIC, true);
    }

    /**
     * Compares Build.BOARD case-insensitively and returns false when the build field is empty;
     * isBrand and isDevice do the same for Build.BRAND and Build.DEVICE.
     */
    public boolean isBoard(String name) {
        final String toBeChecked = Build.BOARD;
        return !TextUtils.isEmpty(toBeChecked) && toBeChecked.equalsIgnoreCase(name);
    }

    public boolean isBrand(String name) {
        final String toBeChecked = Build.BRAND;
        return !TextUtils.isEmpty(toBeChecked) && toBeChecked.equalsIgnoreCase(name);
    }

    public boolean isContactPhotoSharingAccepted() {
        return getBoolean("confirm_contact_photos_v1", false);
    }

    public boolean isContactPhotos() {
        return getBoolean("contact_photos", true);
    }

    public boolean isCustomLangModified() {
        return customLangModified;
    }

    public boolean isDevice(String name) {
        final String toBeChecked = Build.DEVICE;
        return !TextUtils.isEmpty(toBeChecked) && toBeChecked.equalsIgnoreCase(name);
    }

    public boolean isEnabledOpenSettingsNotifications() {
        return getBoolean(PREF_OPEN_SETTINGS_NOTIFICATIONS, true);
    }

    public boolean isEnabledRejectNextCalls() {
        return getBoolean(PREF_ENABLE_REJECT_NEXT_CALLS, true);
    }

    public boolean isEnabledSensorAccelerometer() {
        // The stored choice wins; when none is stored, the device check in
        // isDefaultSensorAccelerometerOn gives the default.
        return getBoolean(PREF_SENSOR_ACCELEROMETER, isDefaultSensorAccelerometerOn());
    }

    public boolean isEnabledSensorProximity() {
        return getBoolean(PREF_SENSOR_PROXIMITY, true);
    }

    public boolean isEnabledVoiceForUI() {
        return getBoolean(PREF_VOICE_UI, false);
    }

    public boolean isEnabledVoiceIncomingCalls() {
        return getBoolean(PREF_VOICE_INCOMING_CALLS, true);
    }

    public boolean isEnabledVolumeSystem() {
        return getBoolean(PREF_VOLUME_SYSTEM, true);
    }

    public boolean isEnabledWindowIncomingCall() {
        return true;
    }

    public boolean isEnabledWindowOutgoingCall() {
        return true;
    }

    /**
     * Scans the values of every app-shortcut slot in all groups and compares each with packageName
     * through equals.
     */
    public boolean isExistsAppShortcut(String packageName) {
        final Map<String, ?> mapApps = findByKeyPrefix(PREF_PREFIX_APP_SHORTCUT);
        for (Object item : mapApps.values()) {
            if (packageName.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An import whose version is 0 counts as no custom colors here, even though its colors are
     * stored.
     */
    public boolean isExistsCustomColors() {
        return getVersionCustomColors() > 0;
    }

    public boolean isExistsCustomLang() {
        return getVersionCustomLang() > 0;
    }

    /**
     * True if any menu slot in any group holds exactly idFeature.
     */
    public boolean isExistsFeature(String idFeature) {
        final Map<String, ?> map = findByKeyPrefix(PREF_PREFIX_MENU_ID);
        return map.containsValue(idFeature);
    }

    public boolean isExistsFontScale() {
        return isExists(PREF_FONT_SCALE);
    }

    public boolean isExistsMenuButtonVisibility(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_MENU_BUTTON_VISIBILITY, indexGroup, indexButton);
        return isExists(key);
    }

    public boolean isExistsMenuValue(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_MENU_ID, indexGroup, indexButton);
        return isExists(key);
    }

    public boolean isExistsSensorAccelerometer() {
        return isExists(PREF_SENSOR_ACCELEROMETER);
    }

    public boolean isFlagForceUpdate(int source) {
        return getBoolean(PREF_PREFIX_FLAG_FORCE_UPDATE + source, false);
    }

    public boolean isFlagNotificationPolicyAccessSettings() {
        return getBoolean(PREF_FLAG_NOTIFICATION_POLICY_ACCESS_SETTINGS, false);
    }

    public boolean isFlagRecognizerOn() {
        return getBoolean(PREF_FLAG_RECOGNIZER_ON, false);
    }

    public boolean isFlagResetGrandPhone() {
        return getBoolean(PREF_FLAG_RESET_GRAND_PHONE, false);
    }

    public boolean isFlagResetGrandSms() {
        return getBoolean(PREF_FLAG_RESET_GRAND_SMS, false);
    }

    /**
     * Each activity name has its own flag, read with false as the default.
     */
    public boolean isFlagRestartActivity(String activityName) {
        return getBoolean(PREF_FLAG_RESTART_PREFIX_ACTIVITY + activityName, false);
    }

    public boolean isFlagSaveToSdCard() {
        return getBoolean(PREF_FLAG_SAVE_TO_SD_CARD, false);
    }

    public boolean isFlagSdCardOn() {
        return getBoolean(PREF_FLAG_SD_CARD_ON, false);
    }

    public boolean isFlagShowDownloadMms() {
        return getBoolean(PREF_FLAG_SHOW_DIALOG_DOWNLOAD_MMS, true);
    }

    public boolean isFlagSpeakerOn() {
        return getBoolean(PREF_FLAG_SPEAKER_ON, false);
    }

    public boolean isFlagTrialFinished() {
        return getBoolean(PREF_FLAG_TRIAL_FINISHED, false);
    }

    public boolean isForceSoundMessages() {
        return getBoolean(PREF_FORCE_SOUND_MESSAGES, true);
    }

    public boolean isForceSoundRingtone() {
        return getBoolean(PREF_FORCE_SOUND_RINGTONE, true);
    }

    public boolean isFullScreen() {
        return getBoolean(PREF_FULL_SCREEN, true);
    }

    /**
     * Tells whether a full-screen value was ever stored. Storing true, the same as the default,
     * still counts as changed.
     */
    public boolean isFullScreenChangedByUser() {
        return isExists(PREF_FULL_SCREEN);
    }

    public boolean isInCallServiceStarted() {
        return getBoolean(PREF_IS_INCALL_SERVICE_STARTED, false);
    }

    public boolean isKeyboardTypeSystem() {
        return getBoolean(PREF_KEYBOARD_TYPE_SYSTEM, false);
    }

    public boolean isKiano() {
        return isBrand("kiano");
    }

    /**
     * Needs both the brand and the board to match, each compared case-insensitively; an empty
     * brand or board gives false.
     */
    public boolean isKianoElegance4_0() {
        final String brand = Build.BRAND;
        if (!TextUtils.isEmpty(brand) && brand.equalsIgnoreCase("KIANO")) {
            final String board = Build.BOARD;
            return !TextUtils.isEmpty(board) && board.equalsIgnoreCase("Elegance_4_0");
        }
        return false;
    }

    /**
     * Compares the command exactly and case-sensitively with the GPS, Wi-Fi and BTS commands in
     * that order, skipping any that is empty. With nothing stored, ?wifi matches and ?WIFI does
     * not; null or empty input gives false.
     */
    public boolean isLocationCommandExists(String command) {
        if (!TextUtils.isEmpty(command)) {
            final String locationCommandGps = getLocationCommandGps();
            if (!TextUtils.isEmpty(locationCommandGps) && command.equals(locationCommandGps)) {
                return true;
            }
            final String locationCommandWiFi = getLocationCommandWiFi();
            if (!TextUtils.isEmpty(locationCommandWiFi) && command.equals(locationCommandWiFi)) {
                return true;
            }
            final String locationCommandBts = getLocationCommandBts();
            if (!TextUtils.isEmpty(locationCommandBts) && command.equals(locationCommandBts)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocationEnabled() {
        return getBoolean(PREF_LOCATION_ENABLED, false);
    }

    public boolean isLockScreenOn() {
        return getBoolean(PREF_IS_LOCK_SCREEN_ON, true);
    }

    public boolean isModeSilent() {
        return getBoolean(PREF_MODE_SILENT, false);
    }

    /**
     * Existence of the key is the test. setPasswordForOptions removes the key for an empty
     * password, so the key exists only after a non-empty password was stored.
     */
    public boolean isPasswordForOptions() {
        return isExists(PREF_PASSWORD_FOR_OPTIONS);
    }

    /**
     * Hashes the number the same way setPhoneBlocked does, so only an exact string match is found:
     * a number saved with spaces and the same number without them give different hashes.
     */
    public boolean isPhoneBlocked(String phoneNumber) {
        final String key = createKeyPhoneBlocked(phoneNumber);
        return isExists(key);
    }

    public boolean isQuestionDefaultLauncher() {
        return getBoolean(PREF_QUESTION_DEFAULT_LAUNCHER, false);
    }

    public boolean isSamsung() {
        return isBrand("samsung");
    }

    public boolean isScreenLocked() {
        return getBoolean(PREF_FLAG_SCREEN_LOCKED, false);
    }

    public boolean isShowOptions() {
        return getBoolean(PREF_SHOW_OPTIONS, true);
    }

    public boolean isSpeakerDuringCallOn() {
        return getBoolean(PREF_SPEAKER_DURING_CALL, false);
    }

    public boolean isTmpSerialKeySent() {
        return getBoolean(PREF_FLAG_TMP_SERIAL_KEY_SENT, false);
    }

    public boolean isVibra() {
        return getBoolean(PREF_VIBRA, true);
    }

    public boolean isVisiblePhoneNumber() {
        return getBoolean(PREF_SHOW_PHONE_NUMBER, false);
    }

    public void removeAppShortcut(int indexGroup, int indexButton) {
        final String s = createKeyPref(PREF_PREFIX_APP_SHORTCUT, indexGroup, indexButton);
        remove(s);
    }

    /**
     * Reads every stored number and removes it by re-hashing it into its key.
     */
    public void removeBlockedNumbers() {
        final List<String> phones = getListPhonesBlocked();
        for (String phone : phones) {
            removePhoneBlocked(phone);
        }
    }

    public void removeBtnMenuLabel(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_BUTTON_MENU_LABEL, indexGroup, indexButton);
        remove(key);
    }

    public void removeFlagColorHeaderIconsUpdated() {
        removeFlagColorUpdated(PREF_COLOR_HEADER_ICONS);
    }

    public void removeFlagColorIconsUpdated() {
        removeFlagColorUpdated(PREF_COLOR_ICON_BUTTON);
    }

    public void removeFlagForceUpdate(int indexSource) {
        final String key = PREF_PREFIX_FLAG_FORCE_UPDATE + indexSource;
        remove(key);
    }

    /**
     * Keeps the flag whose key ends with the current index and removes the other ffu_ keys.
     */
    public void removeFlagForceUpdateOthers(int currentIndexSource) {
        removeOtherKeysByPrefix(PREF_PREFIX_FLAG_FORCE_UPDATE, String.valueOf(currentIndexSource));
    }

    public void removeFlagMainMenuRefresh() {
        remove(PREF_MAIN_MENU_REFRESH);
    }

    public void removeFlagRecognizerOn() {
        remove(PREF_FLAG_RECOGNIZER_ON);
    }

    public void removeFlagResetGrandPhone() {
        remove(PREF_FLAG_RESET_GRAND_PHONE);
    }

    public void removeFlagResetGrandSms() {
        remove(PREF_FLAG_RESET_GRAND_SMS);
    }

    public void removeFlagRestartActivity(String activityName) {
        remove(PREF_FLAG_RESTART_PREFIX_ACTIVITY + activityName);
    }

    public void removeFlagSpeakerOn() {
        remove(PREF_FLAG_SPEAKER_ON);
    }

    public void removeFlagTrialFinished() {
        remove(PREF_FLAG_TRIAL_FINISHED);
    }

    public void removeFontScale() {
        remove(PREF_FONT_SCALE);
    }

    /**
     * Clears the slot's app shortcut, contact phone number and menu id; its label, visibility and
     * contact lookup keys are left as they are.
     */
    public void removeMenuValue(int indexGroup, int indexButton) {
        removeAppShortcut(indexGroup, indexButton);
        removeShortcutContactPhoneNumber(indexGroup, indexButton);

        final String key = createKeyPref(PREF_PREFIX_MENU_ID, indexGroup, indexButton);
        remove(key);//after removeAppShortcut(indexGroup,indexButton)
    }

    public void removePasswordForOptions() {
        remove(PREF_PASSWORD_FOR_OPTIONS);
    }

    public void removePhoneBlocked(String phoneNumber) {
        final String key = createKeyPhoneBlocked(phoneNumber);
        remove(key);
    }

    @Deprecated
    public void removeShortcutContactId(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_ID, indexGroup, indexButton);
        remove(key);
    }

    public void removeShortcutContactPhoneNumber(int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_PHONE_NUMBER, indexGroup, indexButton);
        remove(key);
    }

    public void removeTimePowerDisconnected() {
        remove(PREF_TIME_POWER_DISCONNECTED);
    }

    public void removeTmpMessage() {
        remove(PREF_TMP_MESSAGE);
    }

    public void removeTmpMmsUri() {
        remove(PREF_TMP_MMS_URI);
    }

    public void removeTmpPhoneNumber() {
        remove(PREF_TMP_PHONE_NUMBER);
    }

    /**
     * Keeps the server version of the current source and removes the other pvcs_ keys, using the
     * same ends-with rule as removeFlagForceUpdateOthers.
     */
    public void removeVersionCodeServerOthers(int currentIndexSource) {
        removeOtherKeysByPrefix(PREF_PREFIX_VERSION_CODE_SERVER, String.valueOf(currentIndexSource));
    }

    /**
     * Removes every color_ key, both imported colors and colors set one by one, and the version,
     * so every color getter falls back to its default. The flag_ entries are not touched.
     */
    public void resetCustomColors() {
        removeKeysByPrefix(PREF_PREFIX_COLOR);
        remove(PREF_VERSION_CUSTOM_COLORS);
    }

    /**
     * Removes every stored label and the language version. customLangModified is left unchanged.
     */
    public void resetCustomLang() {
        removeKeysByPrefix(PREF_PREFIX_CUSTOM_LANG_LABEL);
        remove(PREF_VERSION_CUSTOM_LANG);
    }

    /**
     * @see #isAcceptedPrivacyPolicy()
     */
    public void setAcceptedPrivacyPolicy(boolean isAccepted) {
        setBoolean(PREF_PRIVACY_POLICY, isAccepted);
    }

    public void setAlwaysOnTop(boolean enabled) {
        setBoolean(PREF_ALWAYS_ON_TOP, enabled);
    }

    /**
     * Overwrites any previous package for the slot; the slot's menu id is managed separately by
     * setMenuValue.
     */
    public void setAppShortcut(String packageName, int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_APP_SHORTCUT, indexGroup, indexButton);
        setString(key, packageName);
    }

    /**
     * Copies the open counter onto every entry with the same package and then rewrites the whole
     * list. If no entry matches, the list is written back unchanged, so the app is not added.
     */
    public void setAppUsed(AppModel appModelExist) {
        final ArrayList<AppModel> list = getListAppsUsed();
        for (AppModel item : list) {
            if (item.getPackageName().equals(appModelExist.getPackageName())) {
                item.setCounterOpen(appModelExist.getCounterOpen());
            }
        }
        setListAppsUsed(list);
    }

    public void setBatteryNumeric(boolean enabled) {
        setBoolean(PREF_BATTERY_NUMERIC, enabled);
    }

    /**
     * This method set a new label(used title) of any custom button in main menu.
     *
     * @param btnLabel    the new label of custom button; an empty label removes it
     * @param indexGroup  the index of group (menu page)
     * @param indexButton the index of button in page(group)
     */
    public void setBtnMenuLabel(String btnLabel, int indexGroup, int indexButton) {
        // TextUtils.isEmpty is also true for null, so a null label removes the key as well.
        if (TextUtils.isEmpty(btnLabel)) {
            removeBtnMenuLabel(indexGroup, indexButton);
        } else {
            final String key = createKeyPref(PREF_PREFIX_BUTTON_MENU_LABEL, indexGroup, indexButton);
            setString(key, btnLabel);
        }
    }

    public void setColorBackgroundHeader(int argb) {
        setInt(PREF_COLOR_HEADER_BACKGROUND, argb);
        fireOnChangeColorListener(TypeColor.HeaderBackground);
    }

    public void setColorButtonBackgroundDisabled(int argb) {
        setInt(PREF_COLOR_BUTTON_BACKGROUND_DISABLED, argb);
        fireOnChangeColorListener(TypeColor.ButtonBackgroundDisabled);
    }

    public void setColorButtonBackgroundNormal(int argb) {
        setInt(PREF_COLOR_BUTTON_BACKGROUND_NORMAL, argb);
        fireOnChangeColorListener(TypeColor.ButtonBackgroundNormal);
    }

    public void setColorButtonBackgroundPressed(int argb) {
        setInt(PREF_COLOR_BUTTON_BACKGROUND_PRESSED, argb);
        fireOnChangeColorListener(TypeColor.ButtonBackgroundPressed);
    }

    public void setColorButtonBackgroundSelected(int argb) {
        setInt(PREF_COLOR_BUTTON_BACKGROUND_SELECTED, argb);
        fireOnChangeColorListener(TypeColor.ButtonBackgroundSelected);
    }

    /**
     * Unlike most color setters, this one and setColorForIconButton, setColorHeaderIcons and the
     * hint and notification setters write without calling fireOnChangeColorListener.
     */
    public void setColorButtonEdge(int argb) {
        setInt(PREF_COLOR_BUTTON_EDGE, argb);
    }

    public void setColorButtonText(int argb) {
        setInt(PREF_COLOR_BUTTON_TEXT, argb);
        fireOnChangeColorListener(TypeColor.ButtonText);
    }

    /**
     * Dispatches to the matching setter, so listener notification follows that setter; types
     * without a case are ignored and nothing is written.
     */
    public void setColorByType(TypeColor typeColor, int argb) {
        switch (typeColor) {
            case HeaderText:
                setColorHeaderText(argb);
                break;
            case HeaderBackground:
                setColorBackgroundHeader(argb);
                break;
            case HeaderIcons:
                setColorHeaderIcons(argb);
                break;
            case ButtonEdge:
                setColorButtonEdge(argb);
                break;
            case ButtonText:
                setColorButtonText(argb);
                break;
            case ButtonBackgroundNormal:
                setColorButtonBackgroundNormal(argb);
                break;
            case ButtonBackgroundPressed:
                setColorButtonBackgroundPressed(argb);
                break;
            case ButtonBackgroundSelected:
                setColorButtonBackgroundSelected(argb);
                break;
            case ButtonBackgroundDisabled:
                setColorButtonBackgroundDisabled(argb);
                break;
            case WindowText:
                setColorWindowText(argb);
                break;
            case WindowBackgroundTop:
                setColorWindowBackgroundTop(argb);
                break;
            case WindowBackgroundBottom:
                setColorWindowBackgroundBottom(argb);
                break;
            case Icons:
                setColorForIconButton(argb);
                break;
            default:
                break;
        }
    }

    public void setColorEditTextBackground(int argb) {
        setInt(PREF_COLOR_EDITTEXT_BACKGROUND, argb);
        fireOnChangeColorListener(TypeColor.EditTextBackground);
    }

    public void setColorEditTextEdge(int argb) {
        setInt(PREF_COLOR_EDITTEXT_EDGE, argb);
        fireOnChangeColorListener(TypeColor.EditTextEdge);
    }

    public void setColorEditTextText(int argb) {
        setInt(PREF_COLOR_EDITTEXT_TEXT, argb);
        fireOnChangeColorListener(TypeColor.EditTextText);
    }

    public void setColorForIconButton(int argb) {
        setInt(PREF_COLOR_ICON_BUTTON, argb);
    }

    public void setColorHeaderIcons(int argb) {
        setInt(PREF_COLOR_HEADER_ICONS, argb);
    }

    public void setColorHeaderText(int argb) {
        setInt(PREF_COLOR_HEADER_TEXT, argb);
        fireOnChangeColorListener(TypeColor.HeaderText);
    }

    public void setColorHintBackground(int argb) {
        setInt(PREF_COLOR_HINT_BACKGROUND, argb);
    }

    public void setColorHintEdge(int argb) {
        setInt(PREF_COLOR_HINT_EDGE, argb);
    }

    public void setColorHintText(int argb) {
        setInt(PREF_COLOR_HINT_TEXT, argb);
    }

    public void setColorNotificationEdge(int argb) {
        setInt(PREF_COLOR_NOTIFICATION_EDGE, argb);
    }

    public void setColorNotificationText(int argb) {
        setInt(PREF_COLOR_NOTIFICATION_TEXT, argb);
    }

    public void setColorNotificationsBackground(int argb) {
        setInt(PREF_COLOR_NOTIFICATION_BACKGROUND, argb);
    }

    public void setColorWindowBackgroundBottom(int argb) {
        setInt(PREF_COLOR_WINDOW_BACKGROUND_BOTTOM, argb);
        fireOnChangeColorListener(TypeColor.WindowBackgroundBottom);
    }

    public void setColorWindowBackgroundTop(int argb) {
        setInt(PREF_COLOR_WINDOW_BACKGROUND_TOP, argb);
        fireOnChangeColorListener(TypeColor.WindowBackgroundTop);
    }

    public void setColorWindowText(int argb) {
        setInt(PREF_COLOR_WINDOW_TEXT, argb);
        fireOnChangeColorListener(TypeColor.WindowText);
    }

    /**
     * Clears all custom colors and sets the main-menu refresh flag, so the next check of
     * hasFlagMainMenuRefresh sees the reset.
     */
    public void setColorsDefault() {
        resetCustomColors();
        setFlagMainMenuRefresh();
    }

    public void setContactPhotoSharingAccepted(boolean enabled) {
        setBoolean("confirm_contact_photos_v1", enabled);
    }

    public void setContactPhotos(boolean enabled) {
        setBoolean("contact_photos", enabled);
    }

    public void setCountAppsInstalled(long count) {
        setLong(PREF_COUNT_APPS_INSTALLED, count);
    }

    /**
     * Clears all stored colors and the version first, so the result holds only the imported set.
     * The version is written only if every entry parses. If one fails, entries parsed before and
     * after it stay stored, but the version stays 0 and isExistsCustomColors reports false.
     */
    public boolean setCustomColors(CustomColors customColors) {
        resetCustomColors();
        boolean success = true;
        final Map<String, String> map = customColors.getStrings();
        for (String name : map.keySet()) {
            try {
                final String hexColor = map.get(name);
                // Parsing as long accepts all eight hex digits of an opaque color: ff0000ff is
                // 4278190335, too large for Integer.parseInt, and the cast to int keeps the low 32
                // bits, giving -16776961 with the same ARGB bits.
                final long temp = Long.parseLong(hexColor, 16);
                int color = (int) temp;
                setColorByKey(PREF_PREFIX_COLOR + name, color);
            } catch (Throwable e) {
                success = false;
                Log.e(TAG, "setCustomColors: ", e);
            }
        }
        if (success) {
            setVersionCustomColors(customColors.getVersion());
        }
        return success;
    }

    /**
     * Unlike setCustomColors, this keeps existing labels and only adds or replaces those named in
     * the import.
     */
    public boolean setCustomLang(CustomLang customLang) {
        boolean success = true;
        final Map<String, String> map = customLang.getStrings();
        for (String name : map.keySet()) {
            try {
                final String label = map.get(name);
                // Resolves each exported name back to a string resource id in this package;
                // getIdentifier returns 0 for an unknown name.
                final int textId = getContext().getResources().getIdentifier(name, "string", getContext().getPackageName());
                // An unknown name is logged and skipped without clearing success, so one stale
                // name does not block the version update.
                if (textId > 0) {
                    setCustomLangLabel(textId, label);
                } else {
                    Log.e(TAG, "setCustomLang: invalid res name:" + name);
                }
            } catch (Throwable e) {
                success = false;
                Log.e(TAG, "setCustomLang: ", e);
            }
        }
        // Reached only when no entry threw, and then the imported version replaces the current
        // one.
        if (success) {
            setVersionCustomLang(customLang.getVersion());
        }
        return success;
    }

    /**
     * Ids of 0 or less are ignored. An empty or null label removes the custom text, so
     * getStringCustom falls back to the resource. Either change sets customLangModified, which
     * finishCustomLang later turns into a version bump.
     */
    public void setCustomLangLabel(int textId, String label) {
        if (textId > 0) {
            final String key = createKeyPrefCustomLangLabel(textId);
            if (TextUtils.isEmpty(label)) {
                remove(key);
            } else {
                setString(key, label);
            }
            customLangModified = true;
        }
    }

    public void setDelayMillisForceUpdateFromServer(long timeMillis, int indexSource) {
        setLong(PREF_DELAY_MILLIS_FORCE_UPDATE_FROM_SERVER + indexSource, timeMillis);
    }

    public void setEnableOpenSettingsNotifications(boolean enabled) {
        setBoolean(PREF_OPEN_SETTINGS_NOTIFICATIONS, enabled);
    }

    public void setEnabledRejectNextCalls(boolean enabled) {
        setBoolean(PREF_ENABLE_REJECT_NEXT_CALLS, enabled);
    }

    public void setEnabledSensorAccelerometer(boolean enabled) {
        setBoolean(PREF_SENSOR_ACCELEROMETER, enabled);
    }

    public void setEnabledSensorProximity(boolean enabled) {
        setBoolean(PREF_SENSOR_PROXIMITY, enabled);
    }

    public void setEnabledVoiceIncomingCalls(boolean enabled) {
        setBoolean(PREF_VOICE_INCOMING_CALLS, enabled);
    }

    public void setEnabledVoiceUI(boolean enabled) {
        setBoolean(PREF_VOICE_UI, enabled);
    }

    public void setEnabledVolumeSystem(boolean enabled) {
        setBoolean(PREF_VOLUME_SYSTEM, enabled);
    }

    public void setEnabledWindowIncomingCall(boolean enabled) {
        setBoolean(PREF_CUSTOM_WINDOW_INCOMING_CALL, enabled);
    }

    public void setEnabledWindowOutgoingCall(boolean enabled) {
        setBoolean(PREF_CUSTOM_WINDOW_OUTGOING_CALL, enabled);
    }

    public void setFlagColorHeaderIconsUpdated() {
        setFlagColorUpdated(PREF_COLOR_HEADER_ICONS);
    }

    /**
     * Removes the other sources' flags through removeFlagForceUpdateOthers, then stores true under
     * ffu_ plus this index.
     */
    public void setFlagForceUpdate(int indexSource) {
        removeFlagForceUpdateOthers(indexSource);
        final String key = PREF_PREFIX_FLAG_FORCE_UPDATE + indexSource;
        setBoolean(key, true);
    }

    public void setFlagMainMenuRefresh() {
        setBoolean(PREF_MAIN_MENU_REFRESH, true);
    }

    public void setFlagNotificationPolicyAccessSettingsOn() {
        setBoolean(PREF_FLAG_NOTIFICATION_POLICY_ACCESS_SETTINGS, true);
    }

    public void setFlagRecognizerOn() {
        setBoolean(PREF_FLAG_RECOGNIZER_ON, true);
    }

    public void setFlagResetGrandPhone() {
        setBoolean(PREF_FLAG_RESET_GRAND_PHONE, true, true);
    }

    public void setFlagResetGrandSms() {
        setBoolean(PREF_FLAG_RESET_GRAND_SMS, true, true);
    }

    public void setFlagRestartActivity(String activityName) {
        setBoolean(PREF_FLAG_RESTART_PREFIX_ACTIVITY + activityName, true);
    }

    public void setFlagSaveToSdCard(boolean enabled) {
        setBoolean(PREF_FLAG_SAVE_TO_SD_CARD, enabled);
    }

    public void setFlagSdCardOn(boolean enabled) {
        setBoolean(PREF_FLAG_SD_CARD_ON, enabled);
    }

    public void setFlagShowDownloadMms(boolean enabled) {
        setBoolean(PREF_FLAG_SHOW_DIALOG_DOWNLOAD_MMS, enabled);
    }

    public void setFlagSpeakerOn() {
        setBoolean(PREF_FLAG_SPEAKER_ON, true);
    }

    public void setFlagTmpSerialKeySent(boolean b) {
        setBoolean(PREF_FLAG_TMP_SERIAL_KEY_SENT, b);
    }

    public void setFlagTrialFinished() {
        setBoolean(PREF_FLAG_TRIAL_FINISHED, true);
    }

    public void setFontScale(float scale) {
        setFloat(PREF_FONT_SCALE, scale);
    }

    public void setForceSoundMessages(boolean enabled) {
        setBoolean(PREF_FORCE_SOUND_MESSAGES, enabled);
    }

    public void setForceSoundRingtone(boolean enabled) {
        setBoolean(PREF_FORCE_SOUND_RINGTONE, enabled);
    }

    public void setFullScreen(boolean fullScreen) {
        setBoolean(PREF_FULL_SCREEN, fullScreen);
    }

    public void setHelpNumber(String phoneNumber) {
        setString(PREF_HELP_NUMBER, phoneNumber);
    }

    public void setInCallServiceStarted(boolean b) {
        setBoolean(PREF_IS_INCALL_SERVICE_STARTED, b);
    }

    public void setKeyboardTypeSystem(boolean enabled) {
        setBoolean(PREF_KEYBOARD_TYPE_SYSTEM, enabled);
    }

    public void setLevelVolume(int level) {
        setInt(PREF_VOLUME_LEVEL, level);
    }

    /**
     * Serializes each model with createLabelAndPackageNameAndCounter and stores the joined string,
     * replacing the previous list completely.
     */
    public void setListAppsUsed(ArrayList<AppModel> arrayList) {
        final ArrayList<String> list = new ArrayList<String>();
        for (AppModel item : arrayList) {
            final String labelAndPackageNameAndCounter = item.createLabelAndPackageNameAndCounter();
            list.add(labelAndPackageNameAndCounter);
        }
        final String array = UtilString.createArrayStr(list);
        setString(PREF_LIST_APPS_USED, array);
    }

    /**
     * Replaces any previous listener; null disables notifications because
     * fireOnChangeColorListener checks for it.
     */
    public void setListenerColor(OnChangeColorListener listener) {
        onChangeColorListener = listener;
    }

    public void setLocationCommandBts(String command) {
        setString(PREF_LOCATION_COMMAND_BTS, command);
    }

    public void setLocationCommandGps(String command) {
        setString(PREF_LOCATION_COMMAND_GPS, command);
    }

    public void setLocationCommandWiFi(String command) {
        setString(PREF_LOCATION_COMMAND_WIFI, command);
    }

    public void setLocationEnabled(boolean enabled) {
        setBoolean(PREF_LOCATION_ENABLED, enabled);
    }

    public void setLockScreenOn(boolean lockScreenOn) {
        setBoolean(PREF_IS_LOCK_SCREEN_ON, lockScreenOn);
    }

    public void setMenuButtonVisibility(int indexGroup, int indexButton, boolean visibility) {
        final String key = createKeyPref(PREF_PREFIX_MENU_BUTTON_VISIBILITY, indexGroup, indexButton);
        setBoolean(key, visibility);
    }

    /**
     * Calls removeMenuValue first, so the old shortcut and contact number of the slot do not stay
     * behind for a new value. An empty or null value then leaves the slot empty.
     */
    public void setMenuValue(int indexGroup, int indexButton, String value) {
        removeMenuValue(indexGroup, indexButton);

        final String key = createKeyPref(PREF_PREFIX_MENU_ID, indexGroup, indexButton);
        if (TextUtils.isEmpty(value)) {
            remove(key);
        } else {
            setString(key, value);
        }
    }

    public void setModeSilent(boolean enabled) {
        setBoolean(PREF_MODE_SILENT, enabled);
    }

    public void setMyPhoneNumber(String phoneNumber) {
        setString(PREF_MY_PHONE_NUMBER, phoneNumber);
    }

    /**
     * An empty or null password removes the key rather than storing an encrypted empty string,
     * which keeps isPasswordForOptions meaningful.
     */
    public void setPasswordForOptions(String password) {
        if (TextUtils.isEmpty(password)) {
            removePasswordForOptions();
        } else {
            setStringEncrypted(PREF_PASSWORD_FOR_OPTIONS, password, 2);
        }
    }

    /**
     * The key holds only the hash, and the readable number is the value, so removePhoneBlocked and
     * isPhoneBlocked need the same number string to rebuild the key.
     */
    public void setPhoneBlocked(String phoneNumber) {
        final String key = createKeyPhoneBlocked(phoneNumber);
        setString(key, phoneNumber);
    }

    public void setPhoneNumberGuardian(String phoneNumber) {
        setStringEncrypted(PREF_LOCATION_PHONE_NUMBER_GUARDIAN, phoneNumber, 2);
    }

    public void setQuestionDefaultLauncher() {
        setBoolean(PREF_QUESTION_DEFAULT_LAUNCHER, true);
    }

    public void setRingtoneUri(String ringtoneUri) {
        setString(PREF_RINGTONE_URI, ringtoneUri);
    }

    public void setScreenLocked(boolean b) {
        setBoolean(PREF_FLAG_SCREEN_LOCKED, b);
    }

    @Deprecated
    public void setShortcutContactId(long contactId, int indexGroup, int indexButton) {
        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_ID, indexGroup, indexButton);
        setLong(key, contactId);
    }

    /**
     * An empty or null lookup removes the key, so getShortcutContactLookup returns null for the
     * slot.
     */
    public void setShortcutContactLookup(String contactLookup, int indexGroup, int indexButton) {
        final String key = createKeyPref("contact_lookup_", indexGroup, indexButton);
        if (TextUtils.isEmpty(contactLookup)) {
            remove(key);
        } else {
            setString(key, contactLookup);
        }
    }

    public void setShortcutContactPhoneNumber(String phoneNumber, int indexGroup, int indexButton) {
        final String oldPhoneNumber = getShortcutContactPhoneNumber(indexGroup, indexButton);
        // Objects.equals handles null on both sides: storing the same number again keeps the
        // lookup, while changing a stored number to another one, or to or from null, clears it.
        if (!Objects.equals(phoneNumber, oldPhoneNumber)){
            // a changed number invalidates the stored contact lookup
            setShortcutContactLookup(null, indexGroup, indexButton);
        }

        final String key = createKeyPref(PREF_PREFIX_SHORTCUT_CONTACT_PHONE_NUMBER, indexGroup, indexButton);
        setString(key, phoneNumber);
    }

    public void setShowOptions(boolean showOptions) {
        setBoolean(PREF_SHOW_OPTIONS, showOptions);
    }

    public void setShowPhoneNumber(boolean show) {
        setBoolean(PREF_SHOW_PHONE_NUMBER, show);
    }

    public void setSpeakerDuringCall(boolean enabled) {
        setBoolean(PREF_SPEAKER_DURING_CALL, enabled);
    }

    public void setTimeMillisBlockedNumbers(long timeMillisBlockedNumbers) {
        setLong(PREF_TIME_BLOCKED_NUMBERS, timeMillisBlockedNumbers);
    }

    /**
     * These three setters record the current wall-clock time rather than a value from the caller.
     */
    public void setTimeMillisLastCheckForceUpdate() {
        setLong(PREF_TIME_MILLIS_CHECK_FORCE_UPDATE, System.currentTimeMillis());
    }

    public void setTimeMillisLastCheckUpdate() {
        setLong(PREF_TIME_MILLIS_LAST_CHECK_UPDATE, System.currentTimeMillis());
    }

    public void setTimeMillisLastShowTrialLeft() {
        setLong(PREF_TIME_MILLIS_LAST_SHOW_TRIAL_LEFT, System.currentTimeMillis());
    }

    public void setTimeMillisLockScreen(long timeMillis) {
        setLong(PREF_TIME_MILLIS_LOCK_SCREEN, timeMillis);
    }

    public void setTimeMillisPeriodicForceUpdate(int indexSource) {
        final String prefKey = PREF_PREFIX_TIME_PERIODIC_FORCE_UPDATE + indexSource;
        setLong(prefKey, System.currentTimeMillis());
    }

    public void setTimePowerDisconnected(long timeMillis) {
        setLong(PREF_TIME_POWER_DISCONNECTED, timeMillis);
    }

    public void setTmpMessage(String message) {
        setString(PREF_TMP_MESSAGE, message);
    }

    public void setTmpMms(String mmsUri) {
        setString(PREF_TMP_MMS_URI, mmsUri);
    }

    public void setTmpPhoneNumber(String mTmpPhoneNumber) {
        setString(PREF_TMP_PHONE_NUMBER, mTmpPhoneNumber);
    }

    /**
     * An empty or null key is ignored, so the previously stored key is kept.
     */
    public void setTmpSerialKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            setString(PREF_TMP_SERIAL_KEY, key);
        }
    }

    public void setVersionCodeForceUpdate(long versionCode) {
        setLong(PREF_VERSION_CODE_FORCE_UPDATE, versionCode);
    }

    public void setVersionCodeServer(long versionCodeServer, int indexSource) {
        final String prefKey = PREF_PREFIX_VERSION_CODE_SERVER + indexSource;
        setLong(prefKey, versionCodeServer);
    }

    public void setVersionCustomColors(long versionCustomColors) {
        setLong(PREF_VERSION_CUSTOM_COLORS, versionCustomColors);
    }

    public void setVersionCustomLang(long versionCustomLang) {
        setLong(PREF_VERSION_CUSTOM_LANG, versionCustomLang);
    }

    public void setVibra(boolean vibra) {
        setBoolean(PREF_VIBRA, vibra);
    }

    /**
     * Implemented outside this class and registered with setListenerColor; it is called with the
     * TypeColor of the setter that just wrote a value.
     */
    public interface OnChangeColorListener {
        void onColorChanged(TypeColor typeColor);
    }
}
