/*
 * Steps through the blocked phone numbers stored in preferences, one at a time, and speaks each
 * number as the user moves back or next. loadList copies the blocked list into the inherited list,
 * and updateControls shows the entry at the current index with its contact name. The options
 * button toggles whether the current number is blocked, records the time of the change, reloads,
 * and refreshes the controls.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.oem.R;

public class BlockedListActivity extends ListBaseActivity {

    private TableRow trCancel;

    private TableRow trReplyRemove;

    private void talkNumber(boolean queue) {
        // Speaks a localized "number" label followed by the current number formatted for speech;
        // queue is passed through to talk.
        talk(getStringCustom(R.string.gl_number) + " " + formatPhoneNumberForSpeaker(phoneNumber), queue);
    }

    private void updateButtonOptions() {
        // The label reflects the current state: "unblock" when the number is already blocked,
        // "block" otherwise.
        btnOptions.setText(getStringCustom(this.pref.isPhoneBlocked(this.phoneNumber) ? R.string.gl_unblock : R.string.gl_block));
    }

    @Override
    public void back() {
        super.back();
        talkNumber(false);
    }

    @Override
    public boolean loadList() {
        this.list.clear();
        this.list.addAll(this.pref.getListPhonesBlocked());
        this.count = this.list.size();
        return true;
    }

    @Override
    public void next(long i) {
        super.next(i);
        talkNumber(false);
    }

    @Override
    public void onClickButtonOptions() {
        super.onClickButtonOptions();
        // Both branches record the current time as the last change to the blocked list.
        if (this.pref.isPhoneBlocked(this.phoneNumber)) {
            this.pref.removePhoneBlocked(this.phoneNumber);
            this.pref.setTimeMillisBlockedNumbers(System.currentTimeMillis());
        } else {
            this.pref.setPhoneBlocked(this.phoneNumber);
            this.pref.setTimeMillisBlockedNumbers(System.currentTimeMillis());
        }
        loadContacts(true);
        // Refreshing after the toggle makes the button label show the new blocked state.
        updateControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvHeader.setText(getStringCustom(R.string.gl_blocked));
        tvTitle.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);

        this.countPhoneCallsMissed = getIntent().getLongExtra("com.quavotro.intent.extra.count", 0);

        trReplyRemove = findViewById(R.id.trReplyRemove);
        trCancel = findViewById(R.id.trCancel);

        etList.setVisibility(View.GONE);
        trReplyRemove.setVisibility(View.GONE);
        trCancel.setVisibility(View.VISIBLE);

        btnContact.setVisibility(View.VISIBLE);
        btnReply.setText(getStringCustom(R.string.gl_call));

        setOnLongClickListener(btnContact);

        loadList();
    }

    @Override
    public void onClickButtonContact() {
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControls();
    }

    @Override
    public void onSpeakerTalkDone(String uuid) {
        super.onSpeakerTalkDone(uuid);
    }

    @Override
    public void onSpeechServiceConnected() {
        super.onSpeechServiceConnected();
        // The current number is spoken once the speech service connects, with queue passed as
        // true.
        talkNumber(true);
    }

    @Override
    public void updateControls() {
        super.updateControls();
        // With no entries there is no number to show, so phoneNumber and the contact button keep
        // their previous values.
        if (this.list.isEmpty()) {
            return;
        }
        // Clamps the index after the list has shrunk; for example, index 3 with two entries
        // becomes 1.
        if (this.index >= this.list.size()) {
            this.index = this.list.size() - 1;
        }

        this.phoneNumber = (String) this.list.get(this.index);
        this.btnContact.setText(UtilContacts.getContactNameHumanReadable(this.pref, this.phoneNumber, false, true) + "\n" + this.phoneNumber);

        updateBackNext(list);
        updateButtonOptions();
    }
}
