/*
 * Lets the user browse the saved profiles one at a time, save the current preferences as a new
 * profile, or delete the profile on screen. loadList reads the profiles from storage into the
 * inherited list. updateControls picks the shown profile from the inherited index and highlights
 * it when it is the active one. The options menu may first require a password through
 * startActivityPassword; onPasswordCorrect then reopens it. Saving goes through a name-entry
 * screen whose result comes back in onActivityResult under request code 7449, is stored, and the
 * list is reloaded.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.profile.Profile;
import com.quavotro.launcher.grandlauncher.profile.Profiles;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;

public class ProfilesListActivity extends ListBaseActivity {

    private TableRow trCancel, trReplyRemove;
    private Profiles profiles;
    private Profile profile;

    /**
     * Static accessors let the anonymous Result callbacks read the current fields at callback time
     * rather than when the callback was created.
     */
    public static Profile getProfile(final ProfilesListActivity _this) {
        return _this.profile;
    }

    public static Profiles getProfiles(final ProfilesListActivity _this) {
        return _this.profiles;
    }

    /**
     * True only when the inherited type is 0, 1 or 2.
     */
    private boolean isIncomingCall() {
        return type == 2 || type == 1 || type == 0;
    }

    /**
     * Adds this profile to the saved ones (as loadList read them), marks it active and saves them.
     */
    private void saveCurrentProfile(final String newName) {
        final Profile profile = new Profile();
        profile.setName(newName);
        // Copies every current preference entry into the new profile, so the profile holds the
        // settings as they are at save time.
        profile.setPreferences(pref.getAll());
        // The new name becomes the active profile before it is added, so the saved set marks it
        // active.
        profiles.setActiveProfileName(profile.getName());

        profiles.add(profile);
        Profiles.save(this, profiles);
    }

    @Override
    public void back() {
        super.back();
    }

    @Override
    public boolean loadList() {
        // Replaces both the profiles object and the displayed list with what is in storage; count
        // is kept equal to the list size.
        profiles = Profiles.load(this);
        list = (ArrayList) profiles.getList();
        count = list.size();

        return true;
    }

    @Override
    public void next(long stepMillis) {
        super.next(stepMillis);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7449 is the request code that showOptionsProfile passes to the name-entry screen. Other
        // results are ignored; RESULT_OK saves the profile under the entered name.
        if (requestCode != 7449) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }
        saveCurrentProfile(data.getStringExtra("com.quavotro.intent.extra.name"));
        // Reload before updating the controls so the newly saved profile is in the list that
        // updateControls indexes.
        loadList();
        updateControls();
    }

    @Override
    public void onClickButtonOptions() {
        super.onClickButtonOptions();

        // false means no password has been entered yet, so showOptionsProfile may ask for one
        // first.
        showOptionsProfile(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvHeader.setText(getStringCustom(R.string.gl_profiles));
        trReplyRemove = findViewById(R.id.trReplyRemove);
        trCancel = findViewById(R.id.trCancel);
        // The free-text field and reply/remove row are not used for profiles; only cancel, contact
        // and options (if enabled in preferences) are shown.
        etList.setVisibility(View.GONE);
        trReplyRemove.setVisibility(View.GONE);

        if (pref.isShowOptions()) {
            btnOptions.setVisibility(View.VISIBLE);
        }

        trCancel.setVisibility(View.VISIBLE);
        btnContact.setVisibility(View.VISIBLE);

        btnReply.setText(getStringCustom(R.string.gl_call));
        setOnLongClickListener(btnContact);

        loadList();
    }

    @Override
    public void onListLoadingFinished(int count, boolean firstOpening) {
        super.onListLoadingFinished(count, firstOpening);
        updateControls();
    }

    @Override
    public void onPasswordCorrect(int typeResult) {
        // Only the edit-profile password result reopens the options; true tells showOptionsProfile
        // the password was already entered.
        if (typeResult == BaseActivity.TypeResult.EnterPasswordEditProfile.getValue()) {
            showOptionsProfile(this, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControls();
    }

    @Override
    public void onSpeakerTalkDone(String data) {
        super.onSpeakerTalkDone(data);
    }

    public void showOptionsProfile(final Context context, final boolean passwordChecked) {
        // When a password is required, the menu is not shown now; it is reopened from
        // onPasswordCorrect after the right password.
        if (canShowPassword(passwordChecked)) {

            startActivityPassword(BaseActivity.TypeResult.EnterPasswordEditProfile);
            return;
        }

        final List<String> items = new ArrayList<>();
        items.add(getStringCustom(R.string.gl_save));
        items.add(getStringCustom(R.string.gl_schedule));
        items.add(getStringCustom(R.string.gl_delete));
        items.add(getStringCustom(R.string.gl_cancel));

        showList(getTitleForOptions(getStringCustom(R.string.gl_call)), items, new Result() {
            @Override
            public boolean onResult(int res, Object data) {
                // The selected position arrives in data; -1 means the list was closed without a
                // choice.
                final int index = (int) data;
                if (index == -1) {
                    return true;
                }
                final String item = items.get(index);

                // The choice is matched by its displayed text, so each branch must use the same
                // string resource as the items list above.
                if (item.equals(getStringCustom(R.string.gl_save))) {
                    // 7449 must equal the request code checked in onActivityResult, or the entered
                    // name is never saved.
                    startActivityEnterNameForResults(context, 7449, BaseActivity.TypeResult.SAVE_PROFILE.getValue(), -1L, -1, "", "");
                } else if (item.equals(getStringCustom(R.string.gl_schedule))) {
                    // scheduling has no action
                } else if (item.equals(getStringCustom(R.string.gl_delete))) {
                    showQuestion(getStringQuestionDelete(getStringCustom(R.string.gl_profile)), new Result() {
                        @Override
                        public boolean onResult(int res, Object data) {
                            if (res == 1) {
                                final Profile current = getProfile(ProfilesListActivity.this);
                                // Removes the profile currently displayed; a null profile or a
                                // failed remove skips saving and leads to the failure toast.
                                boolean success = current != null && getProfiles(ProfilesListActivity.this).removeByName(current.getName());

                                if (success) {
                                    success = Profiles.save(ProfilesListActivity.this, getProfiles(ProfilesListActivity.this));
                                }

                                if (success) {
                                    loadList();
                                } else {
                                    toast(R.string.gl_action_failed, true);
                                }
                            }
                            return true;
                        }
                    });
                }
                return true;
            }
        });
    }

    @Override
    public void updateControls() {
        super.updateControls();

        // On an empty list, no profile is shown.
        if (list.isEmpty()) {
            profile = null;
            name = "";
            tvTitle.setText(name);
            updateBackNext(list);
            return;
        }

        // Clamps an index left past the end after the list shrank, e.g. index 3 with a list of
        // three becomes 2.
        if (index >= list.size()) {
            index = list.size() - 1;
        }

        profile = (Profile) list.get(index);
        name = profile.getName();
        tvTitle.setText(name);

        updateBackNext(list);

        // The label shows the inherited timeMillis as a date and time in the user's regional and
        // 12/24-hour format.
        tvLabel.setText(UtilString.formatDateTime(timeMillis, true, isCountryUsa, is24HourFormat, true));

        // The active profile is marked by the selected-button background; other profiles use the
        // header background.
        boolean active = profile.getName().equals(profiles.getActiveProfileName());
        if (active) {
            tvLabel.setBackgroundColor(pref.getColorButtonBackgroundSelected());
            tvLabel.setTextColor(pref.getColorHeaderText());
        } else {
            tvLabel.setTextColor(pref.getColorHeaderText());
            tvLabel.setBackgroundColor(pref.getColorHeaderBackground());
        }
    }
}
