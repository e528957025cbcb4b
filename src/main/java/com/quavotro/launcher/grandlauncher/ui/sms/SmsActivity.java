/*
 * Runs the SMS home screen of the launcher, with buttons for received and sent messages, sending
 * or resuming a draft, blocked senders, choosing the SIM and closing. updateControls reads message
 * counts only when the app holds the SMS role and READ_SMS, fills the inherited count fields and
 * sets smsCountsLoaded. The click handlers call it again just before acting, so each decision uses
 * fresh counts. Sending with no draft goes through contact loading, the contact picker or number
 * entry, and the result comes back to onActivityResult. onCreate must bind the buttons and create
 * smsSelection before onResume or any click uses them.
 */
package com.quavotro.launcher.grandlauncher.ui.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.sms.SmsSubscription;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.ArrayList;
import java.util.List;

public class SmsActivity extends SpeechBaseActivity {
    private Button btnReceived;

    private Button btnSend;

    private Button btnCancel;

    private Button btnSent;

    private Button btnBlocked;

    /**
     * Optional in the layout; updateSimButton does nothing when it or its row is absent.
     */
    private Button btnSmsSim;

    /**
     * Runs the SIM picker dialog; created in onCreate and used only by the SIM button.
     */
    private OutgoingSmsSelection smsSelection;

    /**
     * True only after the last updateControls read all three counts without error; received and
     * sent actions refuse to run while it is false.
     */
    private boolean smsCountsLoaded;

    /**
     * Callback for a finished SIM choice: it relabels the SIM button first, so the dialog and the
     * button agree, then shows the title and the chosen entry's text.
     */
    public static void showSimSelectedInfo(final SmsActivity self, final int selectedPosition,
            final String selectedText) {
        self.updateSimButton();
        self.showInfo(
                self.getStringCustom(R.string.gl_sms_sim_card),
                self.getStringCustom(R.string.gl_sms_sim_selected) + "\n\n" +
                        selectedText,
                157);
    }

    public static void showSimUnavailableToast(final SmsActivity self) {
        self.toast(self.getStringCustom(R.string.gl_sms_sim_unavailable), true);
    }

    private void toastNoMessages() {
        toast(R.string.gl_no_messages, false);
    }

    /**
     * Builds a two-line label: the title, then the chosen SIM's label or the default "choose"
     * text. It shows the row only when more than one subscription is active. A SecurityException
     * or UnsupportedOperationException keeps the default label and leaves the row hidden.
     */
    private void updateSimButton() {
        View viewSimRow = findViewById(R.id.trSmsSim);
        if (viewSimRow == null || btnSmsSim == null) {
            return;
        }

        String btnText = getStringCustom(R.string.gl_sms_sim_choose);
        boolean simRowVisible = false;
        try {
            int selectedSub = SmsSubscription.resolve(this);
            List<SubscriptionInfo> activeSubs = SmsSubscription.active(this);
            simRowVisible = activeSubs.size() > 1;
            for (SubscriptionInfo sub : activeSubs) {
                // Only an active subscription whose id equals the resolved one replaces the
                // default label; with no match the "choose" text stays.
                if (sub.getSubscriptionId() == selectedSub) {
                    btnText = OutgoingSmsSelection.label(sub);
                    break;
                }
            }
        } catch (SecurityException | UnsupportedOperationException e) {
            // Keep the default label.
        }

        String title = getStringCustom(R.string.gl_sms_sim_card);
        String fullText = title + '\n' + btnText;

        SpannableString spanString = new SpannableString(fullText);
        // The span starts after the newline, so only the second line is shrunk; with a title of
        // length 3 it covers index 4 to the end.
        spanString.setSpan(new RelativeSizeSpan(0.75f),
                title.length() + 1, spanString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnSmsSim.setText(spanString);
        viewSimRow.setVisibility(simRowVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7438 is the number-entry request started from onLoadContactsFinished; both codes end
        // here with the typed number. The screen closes only if starting the send screen reported
        // success.
        if (requestCode == 7437 ||
                requestCode == 7438) {
            if (resultCode == Activity.RESULT_OK) {
                String enteredNumber = data.getStringExtra("com.quavotro.intent.extra.phone_number");
                if (startActivitySendSms(enteredNumber, "")) {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onButtonClick(final Button button) {
        super.onButtonClick(button);

        int id = button.getId();
        // Every SMS-related button first needs SMS permissions. Without them the click is
        // consumed, with true passed to checkPermissionsSms.
        if (id == R.id.btnReceived || id == R.id.btnSend || id == R.id.btnSent ||
                id == R.id.btnBlocked || id == R.id.btnSmsSim) {
            if (!checkPermissionsSms(true)) {
                return true;
            }
            // Refreshes counts right before use, since messages may have arrived or been deleted
            // since onResume.
            updateControls();
            if (!smsCountsLoaded && (id == R.id.btnReceived || id == R.id.btnSent)) {
                toast(getStringCustom(R.string.gl_action_failed), true);
                return true;
            }
        }

        if (id == R.id.btnCancel) {
            finish();
            return true;
        }

        // With a password set, the blocked list opens only after onPasswordCorrect receives
        // EnterPasswordEditBlocked; otherwise it opens at once.
        if (id == R.id.btnBlocked) {
            if (canShowPassword(false)) {
                startActivityPassword(BaseActivity.TypeResult.EnterPasswordEditBlocked);
            } else {
                runButtonBlocked();
            }
            return true;
        }

        if (id == R.id.btnSmsSim) {
            smsSelection.select(true, getStringCustom(R.string.gl_sms_sim_card),
                    getStringCustom(R.string.gl_cancel),
                    (selectedPosition, selectedText) -> showSimSelectedInfo(this, selectedPosition, selectedText),
                    () -> showSimUnavailableToast(this));
            return true;
        }

        // btnReceived, btnSend, btnSent
        if (id == R.id.btnReceived) {
            // Mode 1 opens the received list and passes the unread count; mode 2 opens the sent
            // list with 0. Empty lists give a toast instead.
            if (countReceived > 0) {
                startActivitySms(1, countUnread);
            } else {
                toastNoMessages();
            }
            return true;
        }

        if (id == R.id.btnSent) {
            if (countSent > 0) {
                startActivitySms(2, 0L);
            } else {
                toastNoMessages();
            }
            return true;
        }

        if (id == R.id.btnSend) {
            // The draft fields were just reloaded from preferences by updateControls above.
            if (isMessageExists()) {
                // Send the draft when it exists.
                startActivitySendSms(phoneNumber, message);
                return true;
            }

            // Choose the recipient.
            synchronized (ContactsActivity.syncContacts) {
                // Guarded by the shared lock because the contact list is shared. An empty list
                // starts a load, and onLoadContactsFinished continues the flow.
                if (ContactsActivity.contacts.isEmpty()) {
                    loadContacts(true);
                } else {
                    startActivityContactsForResult(BaseActivity.TypeResult.NewSms, null, null);
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Long press uses the same permission and count gating as a click. With messages present it
     * asks whether to delete all received or sent messages, then hands the button to the base
     * class.
     */
    @Override
    public boolean onButtonLongClick(final Button button) {
        int id = button.getId();
        if (id == R.id.btnReceived || id == R.id.btnSent) {
            if (!checkPermissionsSms(true)) {
                return true;
            }
            updateControls();
            if (!smsCountsLoaded) {
                toast(getStringCustom(R.string.gl_action_failed), true);
                return true;
            }
        }

        if (id == R.id.btnReceived) {
            if (countReceived == 0) {
                toastNoMessages();
            } else {
                showOptionsSms(R.string.gl_question_delete_all_sms_received, false, false, false);
            }
        } else if (id == R.id.btnSent) {
            if (countSent == 0) {
                toastNoMessages();
            } else {
                showOptionsSms(R.string.gl_question_delete_all_sms_sent, false, false, false);
            }
        }

        return super.onButtonLongClick(button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_sms_main);

        // Buttons
        btnReceived = findViewById(R.id.btnReceived);
        btnSend = findViewById(R.id.btnSend);
        btnSent = findViewById(R.id.btnSent);
        btnBlocked = findViewById(R.id.btnBlocked);
        trBlocked = findViewById(R.id.trBlocked);
        btnCancel = findViewById(R.id.btnCancel);
        btnSmsSim = findViewById(R.id.btnSmsSim);
        // Must exist before the SIM button can be clicked.
        smsSelection = new OutgoingSmsSelection(this);

        // OnClick Listener
        setOnClickListener(btnSmsSim);
        setOnClickListener(btnReceived);
        setOnClickListener(btnSend);
        setOnClickListener(btnSent);
        setOnClickListener(btnBlocked);
        setOnClickListener(btnCancel);

        // OnLongClick Listener
        setOnLongClickListener(btnReceived);
        setOnLongClickListener(btnSent);
    }

    @Override
    public void onDefaultSmsAppResult(boolean isDefault) {
        super.onDefaultSmsAppResult(isDefault);

        // Becoming the default SMS app can be the last missing condition, so the granted path runs
        // again when permissions also hold.
        if (isDefault && checkPermissionsSms()) {
            onPermissionsSmsGranted();
        }
    }

    @Override
    public void onLoadContactsFinished(boolean isSuccess, boolean isFromCache) {
        super.onLoadContactsFinished(isSuccess, isFromCache);

        // Contacts are loaded. Choose a recipient.
        synchronized (ContactsActivity.syncContacts) {
            // With no contacts the user types a number instead; request code 7438 routes that
            // result back to onActivityResult.
            if (ContactsActivity.contacts.isEmpty()) {
                toast(getStringCustom(R.string.gl_no_contacts), true);

                // Contacts list is empty. Let the user enter a number.
                startActivityEnterNumberForResults(this, 7438, BaseActivity.TypeResult.NewSms.getValue(), -1L, -1,
                        null, -1, null);
            } else {
                // Contacts are existing. Let the user choose a contact.
                startActivityContactsForResult(BaseActivity.TypeResult.NewSms, null, null);
            }
        }
    }

    @Override
    public void onPasswordCorrect(final int resultOK) {
        // Resumes the action that asked for the password: the SMS options for the stored resource
        // id, or the blocked list.
        if (resultOK == BaseActivity.TypeResult.EnterPasswordOptionsSms.getValue()) {
            showOptionsSms(selectedResId, true, false, false);
        } else if (resultOK == BaseActivity.TypeResult.EnterPasswordEditBlocked.getValue()) {
            runButtonBlocked();
        }
    }

    @Override
    public void onPermissionsSmsGranted() {
        super.onPermissionsSmsGranted();

        // Permissions are now granted. Update buttons with count of messages.
        if (checkPermissionsSms()) {
            updateControls();
            updateControlsBlocked();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSimButton();

        // Check permissions.
        if (checkPermissionsSms()) {
            // Permissions are granted. Update buttons.
            updateControls();
            updateControlsBlocked();
        }

        registerReceivers();
        registerReceiverSms();
    }

    @Override
    public void onSmsReceived(final String phoneNumber, final String message) {
        // Runs on the UI thread because updateControls changes button views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update the buttons.
                updateControls();
            }
        });
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        super.onSpeakerTalkDone(utteranceId);

        // Close the activity started for result.
        if (utteranceId.equals(String.valueOf(
                getStringCustom(R.string.gl_action_success).hashCode()))) {
            hidePleaseWait();
            finishActivity(160);
        }
    }

    @Override
    public void onUpdateCustomLang() {
        updateSimButton();
        // The received button is absent here because updateControls sets its text together with
        // the unread bubble.
        setTextCustom(tvHeader, R.string.gl_messages);
        setTextCustom(btnSend, R.string.gl_send);
        setTextCustom(btnSent, R.string.gl_sent);
        setTextCustom(btnCancel, R.string.gl_cancel);
        setTextCustom(btnBlocked, R.string.gl_blocked);
    }

    @Override
    public void updateControls() {
        // Cleared first so every early return or failed read leaves the flag false.
        smsCountsLoaded = false;
        updateSimButton();

        // Without the SMS role the method returns before resetting the counts, so the previous
        // counts and button texts stay as they were.
        if (!UtilSystemAndroid.isRoleSMS(this, roleManager)) {
            // Avoid access to SMS database before the default messaging client is selected.
            return;
        }

        super.updateControls();
        countUnread = 0;
        countReceived = 0;
        countSent = 0;
        // Without READ_SMS the counts stay at zero and smsCountsLoaded stays false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            // The permission "READ_SMS" is granted. Calculate count of messages.
            try {
                // A SecurityException from any of these reads sets all three counts back to zero,
                // so no count from a partial read survives.
                countUnread = DbMessages.getCount(this, DbMessage.TYPE_RECEIVED_UNREAD);
                countReceived = DbMessages.getCount(this, DbMessage.TYPE_RECEIVED);
                countSent = DbMessages.getCount(this, DbMessage.TYPE_SENT);
                smsCountsLoaded = true;
            } catch (SecurityException e) {
                // Do not crash the launcher from an SMS status refresh.
                Log.w("SmsActivity", "Cannot read SMS counts", e);
                countUnread = 0;
                countReceived = 0;
                countSent = 0;
            }
        }

        // Update buttons.
        String strBtnReceived = getStringCustom(R.string.gl_received);
        if (countUnread > 0) {
            setTextWithBubble(btnReceived, strBtnReceived, countUnread);
        } else {
            btnReceived.setText(strBtnReceived);
        }

        // Check the draft.
        phoneNumber = pref.getTmpPhoneNumber();
        message = pref.getTmpMessage();
        // uriMms is replaced only when a stored URI exists; otherwise it keeps its previous value.
        if (!TextUtils.isEmpty(pref.getTmpMmsUri())) {
            uriMms = Uri.parse(pref.getTmpMmsUri());
        }

        // Change button caption for send button if the draft exists.
        if (isMessageExists()) {
            // A bubble showing 1 marks that a draft is waiting.
            setTextWithBubble(btnSend, getStringCustom(R.string.gl_send), 1L);
        } else {
            btnSend.setText(getStringCustom(R.string.gl_send));
        }

        // Set buttons.
        List<int[]> buttonsActive = new ArrayList<>();
        int[] buttonIdsSource = new int[] {
                R.id.btnReceived, R.id.btnSend, R.id.btnSent,
                R.id.btnBlocked, R.id.btnSmsSim, R.id.btnCancel
        };
        // Lists the buttons in screen order, each id paired with itself. With the SIM row hidden
        // the SIM button is dropped, leaving five entries.
        for (int id : buttonIdsSource) {
            if (id == R.id.btnSmsSim &&
                    findViewById(R.id.trSmsSim).getVisibility() != View.VISIBLE) {
                continue;
            }
            buttonsActive.add(new int[]{ id, id });
        }
        setArrayButtons(buttonsActive.toArray(new int[buttonsActive.size()][]));
    }
}
