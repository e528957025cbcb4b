package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ApplicationsActivity;
import com.quavotro.launcher.grandlauncher.ui.FeaturesListActivity;
import com.quavotro.launcher.grandlauncher.ui.LayoutsListActivity;
import com.quavotro.launcher.grandlauncher.ui.OptionsMainMenuActivity;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Editing a slot of the home screen: a long press opens its menu (rename, function, layout).
 */
@RunWith(RobolectricTestRunner.class)
public class SlotEditTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Long-presses the slot and picks the entry of its menu; returns the intent the home started. */
    private static Intent slotMenu(LauncherActivity home, int slotId, int entryId) {
        OptionsMainMenuActivity menu = Screens.open(home, Screens.longPress(home, slotId), OptionsMainMenuActivity.class);
        Screens.tap(menu, entryId);
        return Screens.back(menu);
    }

    /** Pages the function list to the label and chooses it; returns the intent it started. */
    private static Intent choose(FeaturesListActivity features, String label) {
        for (int i = 0; i < 15 && !label.equals(text(features, R.id.btnContact)); i++) {
            Screens.tap(features, R.id.btnNext);
        }
        return Screens.tap(features, R.id.btnContact);
    }

    /** Hands back the contact ContactsListActivity returns: the request's extras and the number. */
    private static void pickContact(FeaturesListActivity features, Intent request, String number) {
        assertEquals(ContactsListActivity.class.getName(), request.getComponent().getClassName());
        Intent contact = new Intent().putExtras(request).putExtra("com.quavotro.intent.extra.phone_number", number);
        shadowOf(features).receiveResult(request, Activity.RESULT_OK, contact);
        Screens.idle();
    }

    @Test
    public void slotIsRenamedGivenAFunctionAndALayoutAndKeepsThemAfterARestart() {
        LauncherActivity home = Screens.home();
        assertEquals(View.GONE, home.findViewById(R.id.trButtonsBottom1).getVisibility());

        slotMenu(home, R.id.btnSilent, R.id.btnChangeName);
        ((EditText) home.findViewById(R.id.etRename)).setText("RADIO");
        Screens.tap(home, R.id.btnSaveRename);
        assertEquals("RADIO", text(home, R.id.btnSilent));

        FeaturesListActivity features = Screens.open(home, slotMenu(home, R.id.btnPhotos, R.id.btnFeatures), FeaturesListActivity.class);
        choose(features, app.getString(R.string.gl_applications));
        Screens.back(features);
        assertEquals(app.getString(R.string.gl_applications), text(home, R.id.btnPhotos));

        LayoutsListActivity layouts = Screens.open(home, slotMenu(home, R.id.btnPhone, R.id.btnLayouts), LayoutsListActivity.class);
        for (int i = 0; i < 7; i++) {
            Screens.tap(layouts, R.id.btnNext);
        }
        assertEquals("2x4", text(layouts, R.id.btnContact));
        Screens.tap(layouts, R.id.btnContact);
        Screens.back(layouts);
        assertEquals(View.VISIBLE, home.findViewById(R.id.trButtonsBottom1).getVisibility());

        LauncherActivity restarted = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.idle();
        assertEquals("RADIO", text(restarted, R.id.btnSilent));
        assertEquals(app.getString(R.string.gl_applications), text(restarted, R.id.btnPhotos));
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.trButtonsBottom1).getVisibility());
    }

    @Test
    public void helpNumberPickedFromContactsIsCalledByTheHelpSlot() {
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        LauncherActivity home = Screens.home();
        FeaturesListActivity features = Screens.open(home, slotMenu(home, R.id.btnFlashlight, R.id.btnFeatures), FeaturesListActivity.class);

        pickContact(features, choose(features, app.getString(R.string.gl_help)), "112");
        Screens.back(features);
        assertEquals("112", new LocalPreferences(app).getHelpNumber());
        assertEquals(app.getString(R.string.gl_help), text(home, R.id.btnFlashlight));
        assertEquals("tel:112", Screens.tap(home, R.id.btnFlashlight).getDataString());
    }

    @Test
    public void contactPickedBecomesTheSlotsContactShortcut() {
        LauncherActivity home = Screens.home();
        FeaturesListActivity features = Screens.open(home, slotMenu(home, R.id.btnPhotos, R.id.btnFeatures), FeaturesListActivity.class);

        pickContact(features, choose(features, app.getString(R.string.gl_contact)), "600100200");
        Screens.back(features);
        LocalPreferences pref = new LocalPreferences(app);
        assertEquals("id/btnShortcutContact", pref.getMenuValue(0, 3, ""));
        assertEquals("600100200", pref.getShortcutContactPhoneNumber(0, 3));
    }

    @Test
    public void appChosenInTheApplicationsBecomesTheSlotsShortcut() throws Exception {
        ComponentName bravo = Screens.installApp("org.example.bravo", "Bravo");
        Screens.installApp("org.example.alpha", "Alpha");
        LauncherActivity home = Screens.home();
        FeaturesListActivity features = Screens.open(home, slotMenu(home, R.id.btnPhotos, R.id.btnFeatures), FeaturesListActivity.class);

        ApplicationsActivity apps = Screens.open(features, choose(features, app.getString(R.string.gl_shortcut)), ApplicationsActivity.class);
        Screens.idleUntil(() -> "Alpha".equals(text(apps, R.id.btnContact)));
        Screens.tap(apps, R.id.btnNext);
        Screens.tap(apps, R.id.btnContact);
        Screens.back(apps);
        Screens.back(features);
        assertEquals("org.example.bravo", new LocalPreferences(app).getAppShortcut(0, 3));
        assertEquals("BRAVO", text(home, R.id.btnPhotos));
        assertEquals(bravo, Screens.tap(home, R.id.btnPhotos).getComponent());
    }

    @Test
    public void nextPutsABackButtonOnTheFollowingPage() {
        LauncherActivity home = Screens.home();
        FeaturesListActivity features = Screens.open(home, slotMenu(home, R.id.btnPhotos, R.id.btnFeatures), FeaturesListActivity.class);

        choose(features, app.getString(R.string.gl_next));
        Screens.back(features);
        assertEquals("id/btnPrev", new LocalPreferences(app).getMenuValue(1, 4, ""));
        Screens.tap(home, R.id.btnPhotos);
        assertEquals(app.getString(R.string.gl_back), text(home, R.id.btnLock));

        // A layout chosen there keeps the back button: 1x2 from the top-left slot covers slots 0
        // and 2, and the back button is in slot 4.
        LayoutsListActivity layouts = Screens.open(home, slotMenu(home, R.id.btnPhone, R.id.btnLayouts), LayoutsListActivity.class);
        assertEquals("1x2", text(layouts, R.id.btnContact));
        Screens.tap(layouts, R.id.btnContact);
        Screens.back(layouts);
        assertEquals(View.VISIBLE, home.findViewById(R.id.trButtonsBottom).getVisibility());
        Screens.tap(home, R.id.btnLock);
        assertEquals(app.getString(R.string.gl_next), text(home, R.id.btnPhotos));
    }
}
