/*
 * Lets the user step through a fixed list of launcher features and assign the one shown to a menu
 * button slot, identified by a page index and a position read from the launching intent. Features
 * live in two parallel structures: listLabels holds the localized labels in display order, and
 * mapIdx maps FEATURE_ID_* constants to positions in that list. Stored menu values are button
 * resource names, converted to and from view ids. Confirming a feature writes the slot through
 * pref and finishes with RESULT_OK. Help, app shortcut and contact shortcut first open a picker
 * and finish from onActivityResult.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Activity for choosing the feature/action of a menu button.
 */
public class FeaturesListActivity extends ListBaseActivity {
    /**
     * Feature ids are keys into mapIdx, not list positions: FEATURE_ID_EMPTY (9) sits at list
     * index 13 and FEATURE_ID_PREV (12) at index 9. FEATURE_ID_NONE is what getFeatureIdByIndex
     * returns when no feature matches.
     */
    public static final int FEATURE_ID_NONE = -1;
    public static final int FEATURE_ID_PHONE = 0;
    public static final int FEATURE_ID_SMS = 1;
    public static final int FEATURE_ID_FLASHLIGHT = 2;
    public static final int FEATURE_ID_PHOTOS = 3;
    public static final int FEATURE_ID_SILENT = 4;
    public static final int FEATURE_ID_SHORTCUT = 5;
    public static final int FEATURE_ID_APPLICATIONS = 6;
    public static final int FEATURE_ID_HELP = 7;
    public static final int FEATURE_ID_OPTIONS = 8;
    public static final int FEATURE_ID_EMPTY = 9;
    public static final int FEATURE_ID_NEXT = 10;
    public static final int FEATURE_ID_CONTACT = 11;
    public static final int FEATURE_ID_LOCK = 13;
    public static final int FEATURE_ID_PREV = 12;
    public static final int FEATURE_ID_REMOVED = 14;

    /**
     * Localized feature labels in display order; the base class index points into this list, and
     * getButtonIdByLabel reads the selection back by comparing text.
     */
    private final ArrayList<String> listLabels = new ArrayList<>();
    /**
     * Feature id to list index, filled in loadList; setIndexByButtonId unboxes its values, so it
     * must be filled before that method runs.
     */
    private final HashMap<Integer, Integer> mapIdx = new HashMap<>();
    /**
     * Set once the first feature label has been spoken after the header, so later speech events
     * don't repeat it.
     */
    private boolean wasFirstCall;
    /**
     * Package of the app shortcut already stored for this slot, passed on to the applications
     * picker.
     */
    private String packageName;

    /**
     * Moves index to the slot's current feature, then loads data that feature's picker needs. Any
     * other feature clears the stored app shortcut for the slot.
     */
    private void applyFromIntent(Intent intent) {
        setIndexByButtonId();
        switch (getButtonIdByLabel()) {
            case R.id.btnShortcut:
                packageName = pref.getAppShortcut(indexPage, position);
                break;
            case R.id.btnShortcutContact:
                // For a contact shortcut, the stored contact's number becomes phoneNumber, which
                // onClickButtonContact hands to the contacts picker; a missing contact leaves
                // phoneNumber unchanged.
                DbContact contact = getContactByPosition(indexPage, position);
                if (contact != null) {
                    phoneNumber = contact.getNumber();
                }
                break;
            default:
                pref.removeAppShortcut(indexPage, position);
                break;
        }
    }

    /**
     * Scans positions 0 to 7 of the given page, turning each stored menu value into a string
     * resource id. It returns the first position whose id equals notIdValue, or -1 when none does.
     */
    private int findPositionMenuValue(int indexPage, String findValue, int notIdValue) {
        for (int position = 0; position <= 7; position++) {
            String value = pref.getMenuValue(indexPage, position, findValue);
            int id = UtilSystemAndroid.getResourceIdString(this, value);
            if (id == notIdValue) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Maps the label at index back to a button view id by comparing it with the same localized
     * strings loadList used. Checks run in order, so the first equal text wins; 0 means no label
     * matched.
     */
    private int getButtonIdByLabel() {
        String labelFeatureSelected = listLabels.get(index);
        if (labelFeatureSelected.equals(getStringCustom(R.string.gl_phone))) {
            return R.id.btnPhone;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_messages))) {
            return R.id.btnSms;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_flashlight))) {
            return R.id.btnFlashlight;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_photos))) {
            return R.id.btnPhotos;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_silent))) {
            return R.id.btnSilent;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_shortcut))) {
            return R.id.btnShortcut;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_applications))) {
            return R.id.btnApplications;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_options))) {
            return R.id.btnOptions;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_empty))) {
            return R.id.btnEmpty;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_back))) {
            return R.id.btnPrev;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_next))) {
            return R.id.btnNext;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_contact))) {
            return R.id.btnShortcutContact;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_lock))) {
            return R.id.btnLock;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_help))) {
            return R.id.btnHelp;
        } else if (labelFeatureSelected.equals(getStringCustom(R.string.gl_removed))) {
            return R.id.btnRemoved;
        } else {
            return 0;
        }
    }

    private String getDefaultButtonResNameByPosition(int position) {
        String stringResName = null;
        int buttonId = 0;
        switch (position) {
            case 0:
                buttonId = R.id.btnPhone;
                break;
            case 1:
                buttonId = R.id.btnSms;
                break;
            case 2:
                buttonId = R.id.btnFlashlight;
                break;
            case 3:
                buttonId = R.id.btnPhotos;
                break;
            case 4:
                if (!pref.isLockScreenOn()) {
                    buttonId = R.id.btnOptions;
                } else {
                    buttonId = R.id.btnSilent;
                }
                break;
            case 5:
                buttonId = R.id.btnSilent;
                break;
            case 6:
                buttonId = R.id.btnBottom1Left;
                break;
            case 7:
                buttonId = R.id.btnBottom1Right;
                break;
            default:
                // Ignore
        }
        if (buttonId > 0) {
            stringResName = UtilSystemAndroid.getResourceName(this, buttonId);
        }
        return stringResName;
    }

    /**
     * Reverse lookup in mapIdx, from list index to feature id. For example index 13 gives
     * FEATURE_ID_EMPTY (9), and an index not in the map gives FEATURE_ID_NONE.
     */
    private int getFeatureIdByIndex(int findIndex) {
        int featureId = FEATURE_ID_NONE;
        if (mapIdx.containsValue(findIndex)) {
            Set<Integer> setIntegers = mapIdx.keySet();
            for (Integer integer : setIntegers) {
                int featureIndex = mapIdx.get(integer);
                if (featureIndex == findIndex) {
                    featureId = integer;
                    break;
                }
            }
        }
        return featureId;
    }

    /**
     * Returns -1 when the feature id has no entry, which never equals a valid list index.
     */
    private int getIndexByFeatureId(int featureId) {
        int index = -1;
        if (mapIdx.containsKey(featureId)) {
            index = mapIdx.get(featureId);
        }
        return index;
    }

    private String getStringHelp() {
        StringBuffer sbHelp = new StringBuffer(getStringCustom(R.string.gl_help));
        if (isExistsHelpPhoneNumber()) {
            String helpNumber = pref.getHelpNumber();
            String helpName = getContactNameHumanReadable(helpNumber, true, false);

            sbHelp.append("\n");
            sbHelp.append(getStringCustom(R.string.gl_call1));
            sbHelp.append(" ");
            sbHelp.append(getStringFromTo(false, ""));
            sbHelp.append("\n");
            sbHelp.append(helpName);
        }
        return sbHelp.toString();
    }

    /**
     * The stored value for the slot is read first, and a non-empty "value" extra then overrides
     * it. Both extras for page and position default to 0.
     */
    private void loadFromIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            indexPage = intent.getIntExtra("com.quavotro.intent.extra.index_page", 0);
            position = intent.getIntExtra("com.quavotro.intent.extra.position", 0);
            valueFeature = pref.getMenuValue(indexPage, position, valueFeature);

            String value = intent.getStringExtra("com.quavotro.intent.extra.value");
            if (!TextUtils.isEmpty(value)) {
                valueFeature = value;
            }
        }
    }

    /**
     * Handles the contacts picker result. An empty phone number ignores the result entirely, so
     * nothing is saved and the activity stays open.
     */
    private void runResultGetContact(Intent intent) {
        indexPage = intent.getIntExtra("com.quavotro.intent.extra.index_page", 0);
        int typeResult = intent.getIntExtra("com.quavotro.intent.extra.type_result",
                BaseActivity.TypeResult.None.getValue());
        String contactPhoneNumber = intent.getStringExtra("com.quavotro.intent.extra.phone_number");
        if (!UtilString.isEmpty(contactPhoneNumber)) {
            valueFeature = intent.getStringExtra("com.quavotro.intent.extra.value");
            // Re-aligns index with the value sent back by the picker, so getButtonIdByLabel below
            // yields the help or contact button.
            setIndexByButtonId();
            if (typeResult == BaseActivity.TypeResult.GetHelpNumber.getValue()) {
                // The help case keeps the current position instead of reading it from the result
                // intent.
                runSelected(getButtonIdByLabel());
                pref.setHelpNumber(contactPhoneNumber);
            } else if (typeResult == BaseActivity.TypeResult.ShortcutToContact.getValue()) {
                position = intent.getIntExtra("com.quavotro.intent.extra.position", -1);
                // runSelected calls finish(), which only schedules the close, so the preference
                // writes after it still run.
                runSelected(getButtonIdByLabel());
                pref.setShortcutContactPhoneNumber(contactPhoneNumber, indexPage, position);
                String photoLookup = intent.getStringExtra("com.quavotro.contact.photo.lookup");
                pref.setShortcutContactLookup(photoLookup, indexPage, position);
            }
        }
    }

    /**
     * Stores the button's resource name in the slot and clears any custom label. It then closes
     * with RESULT_OK.
     */
    private void runSelected(int viewButtonId) {
        valueFeature = UtilSystemAndroid.getResourceName(this, viewButtonId);
        pref.setMenuValue(indexPage, position, valueFeature);
        pref.setBtnMenuLabel(null, indexPage, position);

        // A "next" button needs a "back" button on the following page
        if (index == getIndexByFeatureId(FEATURE_ID_NEXT)) {
            int positionPrev = findPositionMenuValue(indexPage + 1, valueFeature,
                    R.id.btnPrev);
            if (positionPrev == -1) {
                pref.setMenuValue(indexPage + 1, 4, UtilSystemAndroid.getResourceName(this,
                        R.id.btnPrev));
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Picks the top drawable shown on btnContact for the feature; FEATURE_ID_NONE and unknown ids
     * clear it.
     */
    private void setImageForFeature(int featureId) {
        switch (featureId) {
            case FEATURE_ID_PHONE:
                setImage(R.drawable.call);
                break;
            case FEATURE_ID_SMS:
                setImage(R.drawable.sms);
                break;
            case FEATURE_ID_FLASHLIGHT:
                setImage(R.drawable.torch);
                break;
            case FEATURE_ID_PHOTOS:
                setImage(R.drawable.photos);
                break;
            case FEATURE_ID_SILENT:
                setImage(R.drawable.volume_off);
                break;
            case FEATURE_ID_SHORTCUT:
                setImage(R.drawable.shortcut);
                break;
            case FEATURE_ID_APPLICATIONS:
                setImage(R.drawable.applications);
                break;
            case FEATURE_ID_HELP:
                setImage(R.drawable.sos);
                break;
            case FEATURE_ID_OPTIONS:
                setImage(R.drawable.settings);
                break;
            case FEATURE_ID_EMPTY:
                setImage(R.drawable.layout1x1);
                break;
            case FEATURE_ID_NEXT:
                setImage(R.drawable.next);
                break;
            case FEATURE_ID_CONTACT:
                setImage(R.drawable.contact);
                break;
            case FEATURE_ID_PREV:
                setImage(R.drawable.prev);
                break;
            case FEATURE_ID_LOCK:
                setImage(R.drawable.locked);
                break;
            case FEATURE_ID_REMOVED:
                setImage(R.drawable.removed);
                break;
            default:
                btnContact.setTopDrawable(null);
                break;
        }
    }

    /**
     * Resolves valueFeature, a resource name, to a view id and moves index to that feature's list
     * position. For example the name of btnPrev gives mapIdx.get(12), index 9, the Back label. An
     * unrecognized name leaves index unchanged.
     */
    private void setIndexByButtonId() {
        int viewButtonId = UtilSystemAndroid.getResourceIdInt(this, valueFeature);
        switch (viewButtonId) {
            case R.id.btnPhone:
                index = mapIdx.get(FEATURE_ID_PHONE);
                break;
            case R.id.btnSms:
                index = mapIdx.get(FEATURE_ID_SMS);
                break;
            case R.id.btnFlashlight:
                index = mapIdx.get(FEATURE_ID_FLASHLIGHT);
                break;
            case R.id.btnPhotos:
                index = mapIdx.get(FEATURE_ID_PHOTOS);
                break;
            case R.id.btnSilent:
                index = mapIdx.get(FEATURE_ID_SILENT);
                break;
            case R.id.btnShortcut:
                index = mapIdx.get(FEATURE_ID_SHORTCUT);
                break;
            case R.id.btnApplications:
                index = mapIdx.get(FEATURE_ID_APPLICATIONS);
                break;
            case R.id.btnHelp:
                index = mapIdx.get(FEATURE_ID_HELP);
                break;
            case R.id.btnOptions:
                index = mapIdx.get(FEATURE_ID_OPTIONS);
                break;
            case R.id.btnEmpty:
                index = mapIdx.get(FEATURE_ID_EMPTY);
                break;
            case R.id.btnNext:
                index = mapIdx.get(FEATURE_ID_NEXT);
                break;
            case R.id.btnShortcutContact:
                index = mapIdx.get(FEATURE_ID_CONTACT);
                break;
            case R.id.btnLock:
                index = mapIdx.get(FEATURE_ID_LOCK);
                break;
            case R.id.btnPrev:
                index = mapIdx.get(FEATURE_ID_PREV);
                break;
            case R.id.btnRemoved:
                index = mapIdx.get(FEATURE_ID_REMOVED);
                break;
            default:
        }
    }

    /**
     * Request code 7441 is the one onActivityResult expects for the app picker. The package extra
     * is only added when a shortcut app is already known.
     */
    private void startActivityApplicationsForResult(ApplicationsActivity.Mode mode) {
        Intent intent = new Intent(this, ApplicationsActivity.class);
        intent.putExtra("com.quavotro.launcher.grandlauncher.extra.mode", mode.name());
        intent.putExtra("com.quavotro.intent.extra.position", position);
        if (!TextUtils.isEmpty(packageName)) {
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        }
        startActivityForResult(intent, 7441);
    }

    /**
     * Speaks the label currently on btnContact; queue decides whether it waits for speech in
     * progress.
     */
    private void talkFeature(boolean queue) {
        String textFeature = btnContact.getText().toString();
        talk(textFeature, queue);
    }

    @Override
    public void back() {
        // The base class moves index first, so the label spoken is the new one. Speaking with
        // queue false cuts off earlier speech.
        super.back();

        talkFeature(false);
    }

    /**
     * Rebuilds both structures from scratch. Each mapIdx entry must point at the listLabels
     * position holding that feature's label, since selection and images go through this mapping.
     * count tells the base class how far back and next may move.
     */
    @Override
    public boolean loadList() {
        listLabels.clear();
        listLabels.add(getStringCustom(R.string.gl_phone)); // 0
        listLabels.add(getStringCustom(R.string.gl_messages)); // 1
        listLabels.add(getStringCustom(R.string.gl_flashlight)); // 2
        listLabels.add(getStringCustom(R.string.gl_photos)); // 3
        listLabels.add(getStringCustom(R.string.gl_silent)); // 4
        listLabels.add(getStringCustom(R.string.gl_shortcut)); // 5
        listLabels.add(getStringCustom(R.string.gl_applications)); // 6
        listLabels.add(getStringCustom(R.string.gl_help)); // 7
        listLabels.add(getStringCustom(R.string.gl_options)); // 8
        listLabels.add(getStringCustom(R.string.gl_back)); // 9
        listLabels.add(getStringCustom(R.string.gl_next)); // 10
        listLabels.add(getStringCustom(R.string.gl_contact)); //11
        listLabels.add(getStringCustom(R.string.gl_lock)); //12
        listLabels.add(getStringCustom(R.string.gl_empty)); //13
        listLabels.add(getStringCustom(R.string.gl_removed)); //14

        mapIdx.put(FEATURE_ID_PHONE, 0);
        mapIdx.put(FEATURE_ID_SMS, 1);
        mapIdx.put(FEATURE_ID_FLASHLIGHT, 2);
        mapIdx.put(FEATURE_ID_PHOTOS, 3);
        mapIdx.put(FEATURE_ID_SILENT, 4);
        mapIdx.put(FEATURE_ID_SHORTCUT, 5);
        mapIdx.put(FEATURE_ID_APPLICATIONS, 6);
        mapIdx.put(FEATURE_ID_HELP, 7);
        mapIdx.put(FEATURE_ID_OPTIONS, 8);
        mapIdx.put(FEATURE_ID_PREV, 9);
        mapIdx.put(FEATURE_ID_NEXT, 10);
        mapIdx.put(FEATURE_ID_CONTACT, 11);
        mapIdx.put(FEATURE_ID_LOCK, 12);
        mapIdx.put(FEATURE_ID_EMPTY, 13);
        mapIdx.put(FEATURE_ID_REMOVED, 14);

        count = listLabels.size();

        return true;
    }

    @Override
    public void next(long delay) {
        super.next(delay);

        talkFeature(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 7437 is handled as the contacts picker result; a cancelled pick leaves the slot
        // unchanged.
        if (requestCode == 7437) {
            if (resultCode == RESULT_OK) {
                runResultGetContact(intent);
            }
        } else if (requestCode == 7441) {
            if (resultCode == RESULT_OK) {
                // This local name hides the packageName field, which keeps the value from before
                // the pick.
                String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
                position = intent.getIntExtra("com.quavotro.intent.extra.position", -1);
                runSelected(getButtonIdByLabel());
                // Written after runSelected, which still runs because finish() does not stop this
                // method.
                pref.setAppShortcut(packageName, indexPage, position);
            }
        }
    }

    @Override
    public void onClickButtonContact() {
        super.onClickButtonContact();

        // valueFeature is set before branching so the pickers and runSelected see the chosen
        // feature's resource name.
        int buttonIdFeature = getButtonIdByLabel();
        valueFeature = UtilSystemAndroid.getResourceName(this, buttonIdFeature);
        switch (buttonIdFeature) {
            case R.id.btnHelp:
                // Help, shortcut and contact return without finishing; the slot is saved later in
                // onActivityResult once the picker returns.
                startActivityContactsForResult(BaseActivity.TypeResult.GetHelpNumber, pref.getHelpNumber(), null);
                return;
            case R.id.btnRemoved:
                // Removed hides the slot's button, then falls through to runSelected, which also
                // stores the Removed value.
                pref.setMenuButtonVisibility(indexPage, position, false);
                break;
            case R.id.btnShortcut:
                startActivityApplicationsForResult(ApplicationsActivity.Mode.SelectApp);
                return;
            case R.id.btnShortcutContact:
                startActivityContactsForResult(BaseActivity.TypeResult.ShortcutToContact, phoneNumber, null);
                return;
            default:
        }
        runSelected(buttonIdFeature);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides controls this activity doesn't use.
        TableRow trReplyRemove = findViewById(R.id.trReplyRemove);
        trReplyRemove.setVisibility(View.GONE);
        tvHeader.setText(getStringCustom(R.string.gl_features));
        tvTitle.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        btnOptions.setVisibility(View.GONE);

        // Order matters: applyFromIntent reads mapIdx and listLabels, so loadList must run between
        // loading the intent and applying it.
        loadFromIntent(getIntent());
        loadList();
        applyFromIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // loadList is not repeated here; the mapIdx and labels built in onCreate are reused for
        // the new slot.
        loadFromIntent(intent);
        applyFromIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();
        super.onResume();
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        super.onSpeakerTalkDone(utteranceId);

        // Fires only when the finished utterance's id equals the hashCode of prefixWindow plus the
        // header text. The current feature is then queued after the header, once per activity
        // instance.
        if (!wasFirstCall && utteranceId.equals(String.valueOf((prefixWindow + tvHeader.getText().toString()).hashCode()))) {
            wasFirstCall = true;
            talkFeature(true);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Posting defers updateControls to a later message on the handler, after the current
        // lifecycle call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    @Override
    public void updateBackNext(List<?> list) {
        super.updateBackNext(list);

        // index comes from the base class; an index not in mapIdx yields FEATURE_ID_NONE and
        // clears the image.
        int featureId = getFeatureIdByIndex(index);
        setImageForFeature(featureId);
    }

    @Override
    public void updateControls() {
        // Sets the label before updateBackNext so the button text and image refer to the same
        // index.
        btnContact.setText(listLabels.get(index));
        updateBackNext(listLabels);
    }
}
