/*
 * Shows one item at a time (horizontal mode) or a vertical list drawn either from the shared
 * ContactsActivity.contacts list or from unseen missed calls, then dials the chosen number or
 * hands it back to the caller. The mode comes from the type_result extra: updateIntent reads it,
 * and getDataFromIntent loads the matching data. updateControls, posted to the handler, clamps
 * index and copies the current item into the inherited id, phoneNumber and name fields, which
 * runResult, the options menu and the call buttons then read. Child screens answer through
 * onActivityResult under request codes 7437 (search), 7438 (typed number) and 7439 (edit). Reads
 * and changes of the shared contact list are wrapped in ContactsActivity.syncContacts.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection is kept in inherited fields (index, id, phoneNumber, name) rather than here, so
 * any path that changes index must be followed by updateControls to keep those fields in step.
 */
public class ContactsListActivity extends ListBaseActivity {

    /**
     * Starts empty and is filled only for the Calls type, with unseen missed calls from which
     * blocked numbers are filtered out.
     */
    private ArrayList<DbPhoneCall> phoneCalls = new ArrayList<>();
    /**
     * Taken from the launching intent and echoed back unchanged in the SELECT_CONTACT result built
     * by runResult.
     */
    private String value;
    private TableRow trCancel;
    /**
     * Highest index displayed so far, raised at the end of every updateControls run; paging to
     * entry 3 and back to 1 still leaves it at 3, so deleteMissed clears entries 0 through 3.
     */
    private int maxIndex;
    /**
     * Refreshed from the current contact in updateControls and forwarded to the editor and in the
     * SELECT_CONTACT result.
     */
    private String contactPhotoLookup;
    /**
     * Both remote names are set together, and only when the intent carries the remote package
     * extra.
     */
    private String remotePackageName;
    private String remoteActivityName;

    /**
     * Acts only in the plain None type with options enabled. When a password is required it asks
     * for one, and onPasswordCorrect calls back here with true once the EnterPasswordEditContacts
     * password succeeds.
     */
    private void addContactFromList(boolean isPasswordEntered) {
        if (type == TypeResult.None.getValue() && isShowOptions) {
            if (canShowPassword(isPasswordEntered)) {
                startActivityPassword(TypeResult.EnterPasswordEditContacts);
            } else {
                addNewContact();
            }
        }
    }

    // Removes the call log entries for the calls viewed in this list.
    private void deleteMissed() {
        // Only the Calls type loads entries into phoneCalls. Each call from index 0 up to maxIndex
        // has its number passed to DbPhoneCalls.deleteByPhoneNumber, so calls never paged to are
        // left alone.
        if (!phoneCalls.isEmpty() && type == TypeResult.Calls.getValue()) {
            if (maxIndex == 0) {
                DbPhoneCalls.deleteByPhoneNumber(phoneCalls.get(maxIndex).number);
            } else {
                for (int i = 0; i <= maxIndex; i++) {
                    DbPhoneCalls.deleteByPhoneNumber(phoneCalls.get(i).number);
                }
            }
        }
    }

    /**
     * Bounds-checked read of the shared list; an index of -1 or equal to the size yields null
     * instead of throwing.
     */
    private DbContact getContactByIndex(int index) {
        Object object = getItemByIndex(ContactsActivity.contacts, index);
        if (object != null) {
            return (DbContact) object;
        }
        return null;
    }

    /**
     * Branches on type, so updateIntent must set type before calling this; onPermissionsSmsGranted
     * calls it again with the current intent.
     */
    private void getDataFromIntent(Intent iData) {
        if (iData.hasExtra(GrandPhone.EXTRA_REMOTE_PACKAGE_NAME)) {
            remotePackageName = iData.getStringExtra(GrandPhone.EXTRA_REMOTE_PACKAGE_NAME);
            remoteActivityName = iData.getStringExtra(GrandPhone.EXTRA_REMOTE_ACTIVITY_NAME);
        }
        if (type == TypeResult.Calls.getValue()) {
            // Only unseen missed calls are listed, and the blocked-number list is passed in as a
            // filter.
            phoneCalls = (ArrayList<DbPhoneCall>) DbPhoneCalls.getListByType(this, DbCore.TYPE_MISSED_UNSEEN, pref.getListPhonesBlocked());
        } else if (type == TypeResult.SmsForward.getValue()) {
            loadContacts(false);
            // SMS forwarding keeps the source id, number and message so runResult and the search
            // result can pass the message on.
            id = iData.getLongExtra("com.quavotro.intent.extra.id", -1);
            phoneNumber = iData.getStringExtra("com.quavotro.intent.extra.phone_number");
            message = iData.getStringExtra("com.quavotro.intent.extra.message");
        } else if (type == TypeResult.NewSms.getValue() ||
            isTypeNewMms()) {
            loadContacts(false);
        } else if (type == TypeResult.None.getValue()) {
            loadContacts(false);
        } else if (isTypeGetHelpNumber() ||
            isTypeShortcutToContact() ||
            isTypeEditContact() ||
            isTypeNewMms()) {
            id = iData.getLongExtra("com.quavotro.intent.extra.id", -1);
            phoneNumber = iData.getStringExtra("com.quavotro.intent.extra.phone_number");
            position = iData.getIntExtra("com.quavotro.intent.extra.position", -1);
            // With no contacts cached, the load is started with this activity as listener, and
            // onLoadContactsFinished selects phoneNumber later; otherwise the number is selected
            // at once.
            if (ContactsActivity.contacts.isEmpty()) {
                loadContacts(true, false, this);
            } else if (!UtilString.isEmpty(phoneNumber)) {
                selectContact(phoneNumber);
            }
        }
    }

    /**
     * Returns null for any index outside 0..size-1, which is how the typed getters above report a
     * missing item.
     */
    private Object getItemByIndex(List list, int index) {
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        return null;
    }

    private DbPhoneCall getPhoneCallByIndex(int index) {
        Object object = getItemByIndex(phoneCalls, index);
        if (object != null) {
            return (DbPhoneCall) object;
        }
        return null;
    }

    /**
     * Three lines (name, number, formatted call time) shown on the contact button for a missed
     * call.
     */
    private String getTextContact() {
        StringBuffer sbContact = new StringBuffer();
        sbContact.append(name);
        sbContact.append("\n");
        sbContact.append(phoneNumber);
        sbContact.append("\n");
        sbContact.append(UtilString.formatDateTime(timeMillis, true, isCountryUsa, is24HourFormat, true));
        return sbContact.toString();
    }

    /**
     * Picker-style types return the current selection, plus page, position and value so the caller
     * can restore its state, and close. SmsForward returns the number, name and message. Calls and
     * None dial directly and stay open. Any other type does nothing.
     */
    private void runResult() {
        Intent i;
        if (type == TypeResult.NewSms.getValue() ||
            isTypeGetHelpNumber() ||
            isTypeShortcutToContact() ||
            isTypeNewMms()) {
            i = new Intent();
            i.setAction("com.quavotro.grandphone.action.SELECT_CONTACT");
            i.putExtra("com.quavotro.intent.extra.index_page", indexPage);
            i.putExtra("com.quavotro.intent.extra.id", id);
            i.putExtra("com.quavotro.contact.photo.lookup", contactPhotoLookup);
            i.putExtra("com.quavotro.intent.extra.position", position);
            i.putExtra("com.quavotro.intent.extra.type_result", type);
            i.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
            i.putExtra("com.quavotro.intent.extra.name", name);
            i.putExtra("com.quavotro.intent.extra.value", value);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else if (type == TypeResult.SmsForward.getValue()) {
            i = new Intent();
            i.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
            i.putExtra("com.quavotro.intent.extra.name", name);
            i.putExtra("com.quavotro.intent.extra.message", message);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else if (type == TypeResult.Calls.getValue() || type == TypeResult.None.getValue()) {
            // The activity is not finished here, unlike the btnReply call path.
            callTo(phoneNumber, false);
        }
    }

    /**
     * Linear scan for the first contact whose number equals the argument exactly, so a number
     * stored in a different format is not found. index is reset to 0 first, so a miss shows the
     * first contact. Example: searching a number absent from the list returns false with index 0.
     * updateControls runs in every case.
     */
    private boolean selectContact(String phoneNumber) {
        boolean isFound = false;
        index = 0;
        if (!UtilString.isEmpty(phoneNumber)) {
            synchronized (ContactsActivity.syncContacts) {
                for (int i = 0; i < ContactsActivity.contacts.size(); i++) {
                    DbContact contact = ContactsActivity.contacts.get(i);
                    if (contact.number.equals(phoneNumber)) {
                        id = contact.getId();
                        ContactsListActivity.this.phoneNumber = contact.number;
                        name = contact.name;
                        index = i;
                        isFound = true;
                        break;
                    }
                }
            }
        }
        updateControls();
        return isFound;
    }

    /**
     * onButtonClick compares btnReply's text against the search string to decide between searching
     * and calling, so this label also chooses that button's action.
     */
    private void setButtonCall() {
        int strId;
        if (type == TypeResult.Calls.getValue()) {
            strId = R.string.gl_call;
        } else if (type == TypeResult.NewSms.getValue() ||
                type == TypeResult.SmsForward.getValue() ||
                type == TypeResult.None.getValue() ||
                isTypeGetHelpNumber() ||
                isTypeShortcutToContact() ||
                isTypeNewMms()) {
            strId = R.string.gl_search;
        } else {
            strId = R.string.gl_call;
        }
        btnReply.setText(getStringCustom(strId));
    }

    /**
     * The item list changes with type and isShowOptions, so the handler matches the chosen label
     * text instead of a fixed position. Add Contact appears only when type is not None, because
     * None already offers Add on btnCancel.
     */
    private void showOptionsContact(final Context context, boolean isPasswordEntered) {
        if (canShowPassword(isPasswordEntered)) {
            startActivityPassword(TypeResult.EnterPasswordEditContact);
        } else {
            int i = 0;
            ArrayList<String> items = new ArrayList<>();
            items.add(i++, getStringCustom(R.string.gl_message));
            // The block label flips to unblock when the current number is already blocked.
            items.add(i++, getStringCustom(pref.isPhoneBlocked(phoneNumber) ? R.string.gl_unblock : R.string.gl_block));
            items.add(i++, getStringCustom(R.string.gl_edit));
            items.add(i++, getStringCustom(R.string.gl_delete));
            if (isShowOptions) {
                if (type != TypeResult.None.getValue()) {
                    items.add(i++, getStringCustom(R.string.gl_add_contact));
                }
                items.add(i++, getStringCustom(R.string.gl_import_data));
            }
            items.add(i++, getStringCustom(R.string.gl_cancel));
            showList(getTitleForOptions(getStringCustom(R.string.gl_contact)), items,
                    new com.quavotro.launcher.grandlauncher.core.Result() {
                @Override
                public boolean onResult(int typeResult, Object data) {
                    // data is the chosen position in items; -1 means the list was dismissed.
                    int option = (Integer) data;
                    if (option == -1) {
                        return true;
                    }
                    String optionName = items.get(option);
                    if (optionName.equals(getStringCustom(R.string.gl_message))) {
                        UtilSystemAndroid.sendMessage(ContactsListActivity.this, phoneNumber);
                    } else if (optionName.equals(getStringCustom(R.string.gl_block))) {
                        // Blocking or unblocking stamps the blocked-numbers time and reloads the
                        // contacts so the new state is picked up.
                        pref.setPhoneBlocked(phoneNumber);
                        pref.setTimeMillisBlockedNumbers(System.currentTimeMillis());
                        loadContacts(true);
                    } else if (optionName.equals(getStringCustom(R.string.gl_unblock))) {
                        pref.removePhoneBlocked(phoneNumber);
                        pref.setTimeMillisBlockedNumbers(System.currentTimeMillis());
                        loadContacts(true);
                    } else if (optionName.equals(getStringCustom(R.string.gl_edit))) {
                        Intent i = new Intent(ContactsListActivity.this, EditContactActivity.class);
                        i.putExtra("com.quavotro.contact.photo.lookup", contactPhotoLookup);
                        i.putExtra("com.quavotro.intent.extra.index", index);
                        i.putExtra("com.quavotro.intent.extra.id", id);
                        i.putExtra("com.quavotro.intent.extra.name", name);
                        i.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
                        // 7439 is the request code that onActivityResult handles for the editor's
                        // reply.
                        startActivityForResult(i, 7439);
                    } else if (optionName.equals(getStringCustom(R.string.gl_delete))) {
                        showQuestion(getStringQuestionDelete(getStringCustom(R.string.gl_contact)),
                                new com.quavotro.launcher.grandlauncher.core.Result() {
                            @Override
                            public boolean onResult(int typeResult, Object data) {
                                // typeResult 1 is the confirming answer; any other answer leaves
                                // the contact in place.
                                if (typeResult == 1) {
                                    synchronized (ContactsActivity.syncContacts) {
                                        // The database delete and the list removal both happen
                                        // inside the lock, so the index cannot point at a
                                        // different contact between the two steps. On failure the
                                        // list is left unchanged and false is returned.
                                        if (DbContacts.delete(ContactsListActivity.this, getContactByIndex(index))) {
                                            ContactsActivity.contacts.remove(index);
                                        } else {
                                            toast(R.string.gl_action_failed, true);
                                            return false;
                                        }
                                    }
                                    toast(R.string.gl_action_success, false);
                                    updateControls();
                                }
                                return true;
                            }
                        });
                    } else if (optionName.equals(getStringCustom(R.string.gl_add_contact))) {
                        addNewContact();
                    } else if (optionName.equals(getStringCustom(R.string.gl_import_data))) {
                        importContacts();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Refuses to open the search screen when no contacts are loaded; its reply arrives in
     * onActivityResult under 7437.
     */
    private void startActivitySearchContactForResult() {
        synchronized (ContactsActivity.syncContacts) {
            if (ContactsActivity.contacts.isEmpty()) {
                toast(getStringCustom(R.string.gl_no_contacts), true);
                return;
            }
            startActivityForResult(new Intent(getApplicationContext(), SearchContactActivity.class), 7437);
        }
    }

    /**
     * The spoken text begins with a 1-based position only when there is more than one item; for
     * example, index 2 is spoken as contact 3, followed by the name.
     */
    private void talkContact(boolean isTalkStopCurrentSpeech) {
        StringBuffer sbContact = new StringBuffer();
        if (count > 1) {
            int indexFixed = index + 1;
            sbContact.append(getStringCustom(R.string.gl_contact));
            sbContact.append(" ");
            sbContact.append(indexFixed);
            sbContact.append("\n");
        }
        sbContact.append(name);
        talk(sbContact.toString(), isTalkStopCurrentSpeech);
    }

    /**
     * Called from both onCreate and onNewIntent. type defaults to None when the extra is absent,
     * and it must be read before getDataFromIntent runs.
     */
    private void updateIntent() {
        Intent iData = getIntent();
        indexPage = iData.getIntExtra("com.quavotro.intent.extra.index_page", 0);
        type = iData.getIntExtra("com.quavotro.intent.extra.type_result", TypeResult.None.getValue());
        value = iData.getStringExtra("com.quavotro.intent.extra.value");
        getDataFromIntent(iData);
    }

    /**
     * Moves first through super, then speaks the item that is now current.
     */
    @Override
    public void back() {
        super.back();
        talkContact(false);
    }

    /**
     * Every exit path, including the finish calls in runResult and onActivityResult, clears the
     * viewed missed calls before closing.
     */
    @Override
    public void finish() {
        deleteMissed();
        super.finish();
    }

    @Override
    public void next(long delta) {
        super.next(delta);
        talkContact(false);
    }

    /**
     * 7437 is the search reply, 7438 the typed-number reply and 7439 the editor reply; a result
     * other than RESULT_OK is ignored in each case.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent iData) {
        super.onActivityResult(requestCode, resultCode, iData);
        if (requestCode == 7437) {
            if (resultCode == Activity.RESULT_OK) {
                // An expired trial stops the search result before any field is overwritten.
                if (isTrialExpired()) {
                    showDialogTrial(this, true);
                    return;
                }
                id = iData.getLongExtra("com.quavotro.intent.extra.id", -1);
                phoneNumber = iData.getStringExtra("com.quavotro.intent.extra.phone_number");
                if (type == TypeResult.NewSms.getValue()) {
                    // For SMS types the screen closes only if the composer actually started;
                    // otherwise the chosen contact stays on screen.
                    if (startActivitySendSms(phoneNumber, "")) {
                        finish();
                    }
                } else if (type == TypeResult.SmsForward.getValue()) {
                    if (startActivitySendSms(phoneNumber, message)) {
                        finish();
                    }
                } else {
                    // Other types only move the selection to the chosen number.
                    selectContact(phoneNumber);
                }
            }
        } else if (requestCode == 7438) {
            if (resultCode == Activity.RESULT_OK) {
                id = iData.getLongExtra("com.quavotro.intent.extra.id", -1);
                phoneNumber = iData.getStringExtra("com.quavotro.intent.extra.phone_number");
                if (isTypeSms()) {
                    if (startActivitySendSms(phoneNumber, message)) {
                        finish();
                    } else {
                        selectContact(phoneNumber);
                    }
                } else if (isTypeGetHelpNumber() ||
                        isTypeShortcutToContact() ||
                        isTypeNewMms()) {
                    // The typed number is returned through the same SELECT_CONTACT path as a
                    // picked contact.
                    runResult();
                }
            }
        } else if (requestCode == 7439) {
            if (resultCode == Activity.RESULT_OK) {
                // Both extras must be present; an editor reply without them changes nothing.
                if (iData.hasExtra("com.quavotro.intent.extra.type_result") &&
                        iData.hasExtra("com.quavotro.intent.extra.phone_number")) {
                    final int typeResult = iData.getIntExtra("com.quavotro.intent.extra.type_result", TypeResult.None.getValue());
                    final String finalPhoneNumber = iData.getStringExtra("com.quavotro.intent.extra.phone_number");
                    if (typeResult == TypeResult.EditContactName.getValue() ||
                            typeResult == TypeResult.EditContactNumber.getValue() ||
                            typeResult == TypeResult.AddContactName.getValue()) {
                        id = iData.getLongExtra("com.quavotro.intent.extra.id", -1);
                        name = iData.getStringExtra("com.quavotro.intent.extra.name");
                        // Contacts are reloaded so the edited entry appears, then the returned
                        // number is selected once loading ends. That step is wrapped in
                        // runOnUiThread so the wait dialog and the selection run on the UI thread.
                        loadContacts(true, false, new LoadContactsListener() {
                            @Override
                            public void onLoadContactsStarted() {
                                showPleaseWait();
                            }

                            @Override
                            public void onLoadContactsFinished(boolean fromCache, boolean isContactsFromDatabaseSystem) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hidePleaseWait();
                                        selectContact(finalPhoneNumber);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the button id, and every click is reported as handled.
     */
    @Override
    public boolean onButtonClick(Button btnSender) {
        int btnSenderId = btnSender.getId();
        if (btnSenderId == R.id.btnContact) {
            runResult();
        } else if (btnSenderId == R.id.btnBack) {
            back();
        } else if (btnSenderId == R.id.btnNext) {
            synchronized (ContactsActivity.syncContacts) {
                // Next is given the size of whichever list backs this type, read under the lock
                // because the contact list is shared.
                next(type == TypeResult.Calls.getValue() ? phoneCalls.size() : ContactsActivity.contacts.size());
            }
        } else if (btnSenderId == R.id.btnCancel) {
            // In None mode btnCancel is the Add button; picker types simply close; the other types
            // open the number-entry screen, whose reply arrives under 7438.
            if (type == TypeResult.None.getValue()) {
                addContactFromList(false);
                return true;
            }
            if (isTypeGetHelpNumber() ||
                isTypeShortcutToContact() ||
                isTypeNewMms()) {
                finish();
            } else {
                startActivityEnterNumberForResults(this, 7438, type, -1, -1, null, -1, null);
            }
        } else if (btnSenderId == R.id.btnCancelRow) {
            finish();
        } else if (btnSenderId == R.id.btnReply) {
            // The button's current label, set by setButtonCall, decides between opening the search
            // screen and calling the number.
            if (btnSender.getText().toString().equals(getStringCustom(R.string.gl_search))) {
                startActivitySearchContactForResult();
            } else {
                // The call path records the outgoing ringing state, dials and closes.
                setResultOutgoingRinging(phoneNumber);
                callTo(phoneNumber, false);
                finish();
            }
        } else if (btnSenderId == R.id.btnOptions) {
            onClickButtonOptions();
        }
        return true;
    }

    @Override
    public boolean onButtonLongClick(Button btnSender) {
        int btnSenderId = btnSender.getId();
        if (btnSenderId == R.id.btnContact) {
            // A long press on the contact opens its options before the base class handles the
            // press.
            showOptionsContact(this, false);
        }
        return super.onButtonLongClick(btnSender);
    }

    @Override
    public void onClickButtonOptions() {
        super.onClickButtonOptions();
        showOptionsContact(this, false);
    }

    /**
     * updateIntent runs right after super so type is known before buttons and adapters are set up.
     * Horizontal mode wires the buttons and shows the cancel row; vertical mode binds the shared
     * contact list to an adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvHeader.setText(getStringCustom(R.string.gl_contacts));
        updateIntent();
        if (isModeListHorizontal()) {
            trCancel = findViewById(R.id.trCancel);
            tvTitle.setVisibility(View.GONE);
            tvLabel.setVisibility(View.GONE);
            trCancel.setVisibility(View.VISIBLE);
            setOnClickListener(btnContact);
            setOnClickListener(btnBack);
            setOnClickListener(btnNext);
            setOnClickListener(btnCancel);
            setOnClickListener(btnReply);
            setOnClickListener(btnCancelRow);
            setOnLongClickListener(btnContact);
        } else {
            synchronized (ContactsActivity.syncContacts) {
                initAdapterListVertical(DbContact.class, ContactsActivity.contacts);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Selects phoneNumber again so that a selection requested before loading finished lands on the
     * loaded list, then speaks the result if speech is already running.
     */
    @Override
    public void onLoadContactsFinished(boolean fromCache, boolean isContactsFromDatabaseSystem) {
        super.onLoadContactsFinished(fromCache, isContactsFromDatabaseSystem);
        selectContact(phoneNumber);
        updateControls();
        if (isSpeakerRunning()) {
            talkContact(true);
        }
    }

    @Override
    public void onLoadContactsStarted() {
        super.onLoadContactsStarted();
    }

    /**
     * A reused instance re-reads its extras, and the options button is hidden for any type other
     * than None.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateIntent();
        if (isModeListHorizontal() &&
                type != TypeResult.None.getValue()) {
            btnOptions.setVisibility(View.GONE);
        }
        updateControls();
    }

    /**
     * Resumes the action that asked for a password, passing true so it can proceed.
     */
    @Override
    public void onPasswordCorrect(int typeResult) {
        if (typeResult == TypeResult.EnterPasswordEditContacts.getValue()) {
            addContactFromList(true);
        } else if (typeResult == TypeResult.EnterPasswordEditContact.getValue()) {
            showOptionsContact(this, true);
        }
    }

    @Override
    public void onPermissionsPhoneGranted() {
        super.onPermissionsPhoneGranted();
        updateControls();
    }

    /**
     * Data is reloaded only if the SMS permission check passes after the grant.
     */
    @Override
    public void onPermissionsSmsGranted() {
        super.onPermissionsSmsGranted();
        if (checkPermissionsSms()) {
            getDataFromIntent(getIntent());
            updateControls();
        }
    }

    /**
     * The screen is not refreshed while neither the phone nor the SMS permission is held.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!checkPermissionsPhone() &&
                !checkPermissionsSms()) {
            return;
        }
        updateControls();
    }

    @Override
    public void onSpeakerTalkDone(String uuid) {
        super.onSpeakerTalkDone(uuid);
    }

    /**
     * Once speech is available, the current contact is announced, provided any contacts are
     * loaded.
     */
    @Override
    public void onSpeechServiceConnected() {
        super.onSpeechServiceConnected();
        synchronized (ContactsActivity.syncContacts) {
            if (!ContactsActivity.contacts.isEmpty()) {
                talkContact(true);
            }
        }
    }

    /**
     * Each row pairs two button ids. With scrolling disabled, Next fills both cells of the second
     * row, so Back has no place in the grid. The rows are contact, back/next, cancel/reply and
     * cancel-row/options.
     */
    @Override
    public void setArraysButtonsList(boolean isScrollEnabled) {
        int[] btnNextStatic = {R.id.btnNext, R.id.btnNext};
        int[] btnNextScrolling = {R.id.btnBack, R.id.btnNext};
        int[][] resIds = {
                {R.id.btnContact, R.id.btnContact},
                isScrollEnabled ? btnNextScrolling : btnNextStatic,
                {R.id.btnCancel, R.id.btnReply},
                {R.id.btnCancelRow, R.id.btnOptions},
        };
        setArrayButtons(resIds);
    }

    @Override
    public void updateControls() {
        // The work is posted to the handler, so callers on any thread get the refresh there, and
        // it runs after the current message instead of immediately.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContactsListActivity.super.updateControls();
                if (isModeListHorizontal()) {
                    if (type != TypeResult.None.getValue()) {
                        btnOptions.setVisibility(View.GONE);
                    }
                    if (isTypeGetHelpNumber() ||
                            isTypeShortcutToContact() ||
                            isTypeNewMms()) {
                        // Picker types hide the whole cancel row, so btnCancel cannot be reached
                        // in those modes.
                        trCancel.setVisibility(View.GONE);
                    } else if (type == TypeResult.None.getValue()) {
                        btnCancel.setText(getStringCustom(R.string.gl_add));
                        btnCancel.setVisibility(isShowOptions ? View.VISIBLE : View.GONE);
                    } else {
                        btnCancel.setText(getStringCustom(R.string.gl_number));
                        btnCancel.setVisibility(View.VISIBLE);
                    }
                    if (type == TypeResult.Calls.getValue()) {
                        // With no calls left, the screen closes instead of showing an empty entry.
                        if (phoneCalls == null || phoneCalls.isEmpty()) {
                            toast(getStringCustom(R.string.gl_no_calls), true);
                            finish();
                            return;
                        }
                        // index is only capped from above; for example, with 3 calls and index 5,
                        // index becomes 2.
                        index = index >= phoneCalls.size() ? (phoneCalls.size() - 1) : index;
                        DbPhoneCall call = getPhoneCallByIndex(index);
                        if (call != null) {
                            phoneNumber = call.number;
                            // The displayed name comes from the number, not from a stored contact.
                            name = UtilContacts.getContactNameHumanReadable(pref, phoneNumber, false, true);
                            timeMillis = call.time;
                            btnContact.setText(getTextContact());
                        }
                        updateBackNext(phoneCalls);
                        btnReply.setText(getStringCustom(R.string.gl_call));
                    } else {
                        synchronized (ContactsActivity.syncContacts) {
                            if (ContactsActivity.contacts == null || ContactsActivity.contacts.isEmpty()) {
                                // An empty list counts as final only when no load is running;
                                // during a load a wait indicator is shown and the photo is
                                // cleared.
                                if (!ContactsActivity.isLoadingContacts) {
                                    toast(getStringCustom(R.string.gl_no_contacts), true);
                                    finish();
                                } else {
                                    showPleaseWait();
                                    contactPhotos().clear(btnContact);
                                }
                                return;
                            }
                            // The same upper cap as for calls keeps index inside the contact list.
                            index = index >= ContactsActivity.contacts.size() ? (ContactsActivity.contacts.size() - 1) : index;
                            DbContact contact = getContactByIndex(index);
                            if (contact != null) {
                                id = contact.getId();
                                phoneNumber = contact.number;
                                name = contact.name;
                                contactPhotoLookup = contact.photoLookup;
                                btnContact.setText(
                                        new StringBuffer()
                                                .append(name)
                                                .append("\n")
                                                .append(phoneNumber)
                                                .toString()
                                );
                            }
                            updateBackNext(ContactsActivity.contacts);
                        }
                    }
                    setButtonCall();
                    // For every type except GetHelpNumber and ShortcutToContact, the contact
                    // button's label is replaced with getStringCallTo's text, chosen by whether
                    // this is an SMS type.
                    if (type != TypeResult.GetHelpNumber.getValue() && type != TypeResult.ShortcutToContact.getValue()) {
                        boolean isTypeSms = type == TypeResult.NewSms.getValue() ||
                            isTypeNewMms() ||
                            type == TypeResult.SmsForward.getValue();
                        btnContact.setText(getStringCallTo(isTypeSms));
                    }
                    if (type == TypeResult.Calls.getValue()) {
                        contactPhotos().clear(btnContact);
                    } else {
                        // The contact id is passed to the photo binder only when contacts come
                        // from the system database; otherwise -1 is passed along with the photo
                        // lookup and number.
                        contactPhotos().bind(btnContact, DbCore.mode == DbCore.Mode.DatabaseSystem ? id : -1, contactPhotoLookup, phoneNumber, null);
                    }
                } else {
                    synchronized (ContactsActivity.syncContacts) {
                        // Vertical mode shows whichever list backs the current type, reading it
                        // under the contacts lock.
                        setListViewVertical(type == TypeResult.Calls.getValue() ? phoneCalls : ContactsActivity.contacts);
                    }
                }
                // Runs in both display modes, after index has been clamped.
                maxIndex = Math.max(index, maxIndex);
            }
        });
    }
}
