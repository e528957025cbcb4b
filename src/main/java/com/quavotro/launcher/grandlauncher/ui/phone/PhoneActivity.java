/*
 * Phone menu screen: its buttons open the call log, contacts, number entry, blocked list and
 * outgoing SIM choice, or close the screen. Phone permission checks gate most actions, and
 * password-protected ones come back through onPasswordCorrect() with the TypeResult that was asked
 * for. A lazily created OutgoingAccountSelection is checked on resume and after permissions are
 * granted, and it is dismissed when the call state leaves idle. updateSimButton() shows the SIM
 * row, and adds it to button navigation, only when more than one outgoing account is selectable.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends SpeechBaseActivity {
    private Button btnCalls, btnContacts, btnEnterNumber, btnBlocked, btnPhoneSim, btnCancel;
    private OutgoingAccountSelection outgoingAccountSelection;

    @Override
    public boolean onButtonClick(Button btn) {
        // Returns false without acting when the base class rejects the click; handled clicks
        // return true.
        if(!super.onButtonClick(btn)) return false;
        int key = btn.getId();
        if(key == R.id.btnCalls) {
            if(checkPermissionsPhone(true)) {
                // With no stored calls the log is not opened and a toast (spoken too when the
                // speaker runs) is shown instead.
                if(DbPhoneCalls.getCount(this) > 0) startActivityCalls(countPhoneCallsMissed);
                else showNoCallsToast();
            }
        } else if(key == R.id.btnContacts) {
            if(checkPermissionsPhone(true)) {
                // With no contacts, a toast is shown and the add/import options open with
                // bypass=true, so no password is asked.
                if(DbContacts.getCount(this) > 0) startActivityContacts(TypeResult.None.getValue(), "");
                else {toast(getStringCustom(R.string.gl_no_contacts), true); showOptionsContacts(true);}
            }
        } else if(key == R.id.btnEnterNumber) {
            if(checkPermissionsPhone(true))
                startActivityEnterNumberForResults(PhoneActivity.this, 7438, TypeResult.Calls.getValue(),
                        -1, -1, null, -1, null);
        } else if(key == R.id.btnBlocked) {
            // When a password is required, runButtonBlocked() runs later from onPasswordCorrect().
            if(canShowPassword(false)) {startActivityPassword(TypeResult.EnterPasswordEditBlocked); return true;}
            runButtonBlocked();
        } else if(key == R.id.btnPhoneSim) {
            chooseOutgoingSim();
        } else if(key == R.id.btnCancel) finish();
        return true;
    }

    @Override
    public boolean onButtonLongClick(Button btn) {
        int key = btn.getId();
        if(key == R.id.btnCalls) {
            if(DbPhoneCalls.getCount(this) == 0) showNoCallsToast();
            else showOptionsCalls(false);
        }
        else if(key == R.id.btnContacts) showOptionsContacts(false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7440 closes this screen on RESULT_OK; request 7450 shows the no-calls toast only
        // when the returned count extra is present and equal to 0.
        if(requestCode == 7440) {
            if(resultCode == RESULT_OK) finish();
        } else if(requestCode == 7450) {
            // Checking hasExtra first keeps a missing extra from reading as the default 0.
            if(resultCode == RESULT_OK && data.hasExtra("com.quavotro.intent.extra.count")
                    && data.getIntExtra("com.quavotro.intent.extra.count", 0) == 0) showNoCallsToast();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_phone);
        btnCalls = findViewById(R.id.btnCalls);
        btnContacts = findViewById(R.id.btnContacts);
        btnEnterNumber = findViewById(R.id.btnEnterNumber);
        trBlocked = findViewById(R.id.trBlocked);
        btnBlocked = findViewById(R.id.btnBlocked);
        btnPhoneSim = findViewById(R.id.btnPhoneSim);
        btnCancel = findViewById(R.id.btnCancel);
        // The SIM button gets its listener here but is left out of the first navigation array.
        // updateControls() then calls updateSimButton(), which rebuilds the array and includes it
        // when there is a choice.
        setOnClickListener(btnPhoneSim);
        int[][] arr = new int[][]{{R.id.btnCalls,R.id.btnCalls},{R.id.btnContacts,R.id.btnContacts},
                {R.id.btnEnterNumber,R.id.btnEnterNumber},{R.id.btnBlocked,R.id.btnBlocked},{R.id.btnCancel,R.id.btnCancel}};
        super.setArrayButtons(arr);
        setFocusableAll(R.id.rlMain, false);
        setOnClickListener(btnCalls);
        setOnClickListener(btnContacts);
        setOnClickListener(btnEnterNumber);
        setOnClickListener(btnBlocked);
        setOnClickListener(btnCancel);
        setOnLongClickListener(btnCalls);
        setOnLongClickListener(btnContacts);
        updateControls();
    }

    @Override
    public void onDefaultDialerResult(boolean isDefaultDialer) {
        super.onDefaultDialerResult(isDefaultDialer);
        if(isDefaultDialer) {
            if(checkPermissionsPhone()) onPermissionsPhoneGranted();
        } else showDialogDefaultDialerNeeded();
    }

    @Override
    public void onLoadContactsFinished(boolean usePriv, boolean success) {
        super.onLoadContactsFinished(usePriv, success);
        // The shared contacts list is read under the same lock ContactsActivity uses for it.
        synchronized(ContactsActivity.syncContacts) {
            if(ContactsActivity.contacts.isEmpty()) {toast(R.string.gl_no_contacts, false); showOptionsContacts(true);}
            else if(success && usePriv) toast(getStringCustom(R.string.gl_action_success), true);
        }
    }

    @Override
    public void onPasswordCorrect(int resultCode) {
        // Each password result reopens the action that asked for it, with bypass=true so the
        // password is not asked twice.
        if(resultCode == TypeResult.EnterPasswordEditCalls.getValue()) showOptionsCalls(true);
        else if(resultCode == TypeResult.EnterPasswordEditContacts.getValue()) showOptionsContacts(true);
        else if(resultCode == TypeResult.EnterPasswordEditBlocked.getValue()) runButtonBlocked();
    }

    @Override
    public void onPermissionsPhoneGranted() {
        super.onPermissionsPhoneGranted();
        updateControls();
        updateControlsBlocked();
        // After a grant the account list can be read, so the outgoing account is checked right
        // away.
        checkOutgoingAccount();
    }

    @Override
    public void onPhoneCallStateChanged(int callState, String number) {
        super.onPhoneCallStateChanged(callState, number);
        // Any non-idle call state closes an open SIM dialog so it does not stay on screen over a
        // call.
        if(!InCallServiceImpl.isIdle() && outgoingAccountSelection != null) outgoingAccountSelection.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControls();
        updateControlsBlocked();
        // The account check runs only when idle and permissions are already held.
        if(InCallServiceImpl.isIdle() && checkPermissionsPhone()) checkOutgoingAccount();
    }

    @Override
    public void onSpeakerTalkDone(String speakerID) {
        super.onSpeakerTalkDone(speakerID);
        // speakerID is compared with the decimal hashCode of the localized success text. On a
        // match, the wait indicator is hidden and the activity started with request code 160 is
        // finished.
        if(speakerID.equals(String.valueOf(getStringCustom(R.string.gl_action_success).hashCode()))) {
            hidePleaseWait();
            finishActivity(160);
        }
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(tvHeader, R.string.gl_phone);
        setTextCustom(btnContacts, R.string.gl_contacts);
        setTextCustom(btnEnterNumber, R.string.gl_enter_number);
        setTextCustom(btnBlocked, R.string.gl_blocked);
        setTextCustom(btnCancel, R.string.gl_cancel);
        updateSimButton();
    }

    public void showOptionsCalls(boolean bypass) {
        // With a password required, the list is not built; EnterPasswordEditCalls later brings it
        // back with bypass=true.
        if(canShowPassword(bypass)) {startActivityPassword(TypeResult.EnterPasswordEditCalls); return;}
        final ArrayList<String> items = new ArrayList<>();
        items.add(getStringCustom(R.string.gl_delete_all));
        items.add(getStringCustom(R.string.gl_cancel));

        String title = getTitleForOptions(getStringCustom(R.string.gl_calls));
        showList(title, items, new com.quavotro.launcher.grandlauncher.core.Result() {
            @Override
            public boolean onResult(int resultCode, Object data) {
                int pos = (int) data;
                // -1 means the list closed without a pick; the chosen entry is identified by its
                // text, not its index.
                if(pos == -1) return true;
                String upItem = items.get(pos);
                if(upItem.equals(getStringCustom(R.string.gl_delete_all))) showQuestionDeleteAllCalls();
                return true;
            }
        });
    }

    private void checkOutgoingAccount() {
        if(!InCallServiceImpl.isIdle()) return;
        // The instance is kept for the activity's life, so its prompted flag persists across
        // resumes. After one automatic prompt, later automatic checks open no new dialog unless
        // the selection resets itself.
        OutgoingAccountSelection selection = outgoingAccountSelection != null ? outgoingAccountSelection :
                (outgoingAccountSelection = new OutgoingAccountSelection(this,
                        getString(R.string.gl_outgoing_sim), getStringCustom(R.string.gl_cancel)));
        // The return value and both callbacks are unused here, so the check only matters when it
        // opens the dialog.
        selection.ensure(PhoneActivity::runEmptyActionOne, PhoneActivity::runEmptyActionTwo);
    }

    private void updateSimButton() {
        View row = findViewById(R.id.trPhoneSim);
        // Returns early when the layout has no SIM row or button.
        if(row == null || btnPhoneSim == null) return;
        String label = getStringCustom(R.string.gl_phone_sim_choose);
        // If reading accounts throws, accounts stays 0 and the label stays the "choose" text, so
        // the row is hidden.
        int accounts = 0;
        try {
            PhoneAccountHandle chosen = OutgoingAccountSelection.resolve(this);
            accounts = OutgoingAccountSelection.accounts(this).size();
            if(chosen != null) label = OutgoingAccountSelection.label(this, chosen);
        } catch(SecurityException | UnsupportedOperationException | IllegalStateException ignored) {}
        String title = getStringCustom(R.string.gl_sim_card);
        SpannableString button = new SpannableString(title + "\n" + label);
        // The span starts after the title and its newline, so only the account label is drawn at
        // 75% size. Example: a title of 8 characters puts the span start at 9.
        button.setSpan(new RelativeSizeSpan(0.75f), title.length() + 1, button.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnPhoneSim.setText(button);
        row.setVisibility(accounts > 1 ? View.VISIBLE : View.GONE);

        // The SIM button only takes part in navigation when there is a choice to make
        List<int[]> controls = new ArrayList<>();
        // The order is fixed. With one or no account, the array has five entries and skips the SIM
        // button.
        for(int id : new int[]{R.id.btnCalls, R.id.btnContacts, R.id.btnEnterNumber, R.id.btnBlocked, R.id.btnPhoneSim, R.id.btnCancel})
            if(id != R.id.btnPhoneSim || accounts > 1) controls.add(new int[]{id, id});
        setArrayButtons(controls.toArray(new int[controls.size()][]));
    }

    @Override
    public void updateControls() {
        // The SIM row updates before the default-dialer check, so it is correct even when the rest
        // of the refresh is skipped.
        updateSimButton();
        if(!isDefaultDialer()) return;
        super.updateControls();

        long count = DbPhoneCalls.getCount(this, DbCore.TYPE_MISSED_UNSEEN);
        String label = getStringCustom(R.string.gl_calls);
        // The calls button shows the number of missed, unseen calls as a bubble, or plain text
        // when there are none.
        if(count > 0) setTextWithBubble(btnCalls,  label, count);
        else btnCalls.setText(label);
        // When a call is in progress, the dialer UI is brought back.
        if(!InCallServiceImpl.isIdle()) InCallServiceImpl.resumeDialer(this);
    }

    /**
     * No-op callbacks for checkOutgoingAccount(): a choice made there only needs to be stored.
     */
    private static void runEmptyActionOne() {
    }

    private static void runEmptyActionTwo() {
    }

    private void showNoCallsToast() {
        String msg = getStringCustom(R.string.gl_no_calls);
        toast(msg, true, true);
        // The message is also spoken when the speaker is running.
        if(isSpeakerRunning()) talk(msg, true);
    }

    private void showOptionsContacts(boolean bypass) {
        // With a password required, this returns here; EnterPasswordEditContacts later brings the
        // list back with bypass=true.
        if(canShowPassword(bypass)) {startActivityPassword(TypeResult.EnterPasswordEditContacts); return;}
        final ArrayList<String> items = new ArrayList<>();
        items.add(getStringCustom(R.string.gl_add));
        items.add(getStringCustom(R.string.gl_import_data));
        items.add(getStringCustom(R.string.gl_cancel));

        showList(getStringCustom(R.string.gl_contacts), items, new com.quavotro.launcher.grandlauncher.core.Result() {
            @Override
            public boolean onResult(int resultCode, Object data) {
                int pos = (int) data;
                // -1 means no pick; entries are matched by their localized text, so the cancel
                // entry does nothing.
                if(pos == -1) return true;
                String upItem = items.get(pos);
                if(upItem.equals(getStringCustom(R.string.gl_add))) addNewContact();
                else if(upItem.equals(getStringCustom(R.string.gl_import_data))) importContacts();
                return true;
            }
        });
    }
}
