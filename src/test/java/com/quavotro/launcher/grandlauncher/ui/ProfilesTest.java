package com.quavotro.launcher.grandlauncher.ui;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.Screens;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.profile.Profiles;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNameActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EnterNumberActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Profiles (Options, Profiles): named copies of the settings in profiles.json. Their options list
 * is Save, Schedule, Delete, Cancel (rows 1 to 4).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static ProfilesListActivity openProfiles() {
        LauncherActivity home = Screens.home();
        OptionsActivity options = Screens.tapTo(home, R.id.btnLock, OptionsActivity.class);
        return Screens.tapTo(options, R.id.btnProfiles, ProfilesListActivity.class);
    }

    /** Options, then the row; returns the intent of the screen the choice started. */
    private static Intent profileOption(ProfilesListActivity profiles, int row) {
        ListActivity menu = Screens.tapTo(profiles, R.id.btnOptions, ListActivity.class);
        Screens.tap(menu, row);
        return Screens.back(menu);
    }

    private static void save(ProfilesListActivity profiles, int... keys) {
        EnterNameActivity name = Screens.open(profiles, profileOption(profiles, 1), EnterNameActivity.class);
        for (int key : keys) {
            Screens.tap(name, key);
        }
        Screens.tap(name, R.id.btnSend);
        Screens.back(name);
    }

    @Test
    public void profilesAreSavedBrowsedLoadedAndDeleted() {
        ProfilesListActivity profiles = openProfiles();
        assertEquals("Call", text(profiles, R.id.btnReply));
        save(profiles, R.id.btnH, R.id.btnO);
        save(profiles, R.id.btnB);
        assertEquals("HO", text(profiles, R.id.tvTitle));
        assertEquals("1/2", text(profiles, R.id.tvListCounter));
        Screens.tap(profiles, R.id.btnNext);
        assertEquals("B", text(profiles, R.id.tvTitle));
        assertEquals("B", Profiles.load(app).getActiveProfileName());

        ProfilesListActivity reopened = openProfiles();
        assertEquals("1/2", text(reopened, R.id.tvListCounter));
        Screens.tap(reopened, R.id.btnNext);
        InfoActivity question = Screens.open(reopened, profileOption(reopened, 3), InfoActivity.class);
        Screens.tap(question, R.id.btnOK);
        Screens.back(question);
        assertEquals("HO", text(reopened, R.id.tvTitle));
        assertEquals("1/1", text(reopened, R.id.tvListCounter));
        assertEquals(1, Profiles.load(app).getList().size());
    }

    @Test
    public void deleteWithoutProfilesFailsAndDeletingTheLastClearsTheScreen() {
        ProfilesListActivity profiles = openProfiles();
        InfoActivity question = Screens.open(profiles, profileOption(profiles, 3), InfoActivity.class);
        Screens.tap(question, R.id.btnOK);
        Screens.back(question);
        assertEquals(app.getString(R.string.gl_action_failed), ShadowToast.getTextOfLatestToast());

        save(profiles, R.id.btnH);
        question = Screens.open(profiles, profileOption(profiles, 3), InfoActivity.class);
        Screens.tap(question, R.id.btnOK);
        Screens.back(question);
        assertEquals("", text(profiles, R.id.tvTitle));
        assertEquals(0, Profiles.load(app).getList().size());
    }

    @Test
    public void backFromTheProfileOptionsChangesNothing() {
        ProfilesListActivity profiles = openProfiles();
        ListActivity menu = Screens.tapTo(profiles, R.id.btnOptions, ListActivity.class);
        menu.onBackPressed();
        assertNull(Screens.back(menu));
        assertFalse(profiles.isFinishing());
    }

    @Test
    public void emptyProfileNameIsRefused() {
        ProfilesListActivity profiles = openProfiles();
        EnterNameActivity name = Screens.open(profiles, profileOption(profiles, 1), EnterNameActivity.class);

        Screens.tap(name, R.id.btnSend);
        assertFalse(name.isFinishing());
        assertEquals(app.getString(R.string.gl_invalid_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOptionsAskForTheOptionsPasswordAndRefuseAWrongOne() {
        new LocalPreferences(app).setPasswordForOptions("19");
        ProfilesListActivity profiles = openProfiles();

        EnterNumberActivity keypad = Screens.tapTo(profiles, R.id.btnOptions, EnterNumberActivity.class);
        Screens.tap(keypad, R.id.btn2);
        Screens.tap(keypad, R.id.btnCall);
        assertNull(Screens.back(keypad));
        assertEquals(app.getString(R.string.gl_invalid_value), ShadowToast.getTextOfLatestToast());

        keypad = Screens.tapTo(profiles, R.id.btnOptions, EnterNumberActivity.class);
        Screens.tap(keypad, R.id.btn1);
        Screens.tap(keypad, R.id.btn9);
        Screens.tap(keypad, R.id.btnCall);
        assertEquals(ListActivity.class.getName(), Screens.back(keypad).getComponent().getClassName());
    }
}
