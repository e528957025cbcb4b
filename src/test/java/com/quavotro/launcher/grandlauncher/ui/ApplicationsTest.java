package com.quavotro.launcher.grandlauncher.ui;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.Screens;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The list of launchable apps, from an Applications slot (slot 2 here).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ComponentName bravo;

    @Before
    public void installApps() throws Exception {
        bravo = Screens.installApp("org.example.bravo", "Bravo");
        Screens.installApp("org.example.alpha", "Alpha");
        new LocalPreferences(app).setMenuValue(0, 2, "id/btnApplications");
    }

    private ApplicationsActivity openApplications() throws InterruptedException {
        LauncherActivity home = Screens.home();
        ApplicationsActivity apps = Screens.tapTo(home, R.id.btnFlashlight, ApplicationsActivity.class);
        Screens.idleUntil(() -> !text(apps, R.id.btnContact).isEmpty());
        return apps;
    }

    @Test
    public void appsAreShownOneAtATimeAndOpened() throws Exception {
        ApplicationsActivity apps = openApplications();
        assertEquals("Alpha", text(apps, R.id.btnContact));
        assertEquals("1/2", text(apps, R.id.tvListCounter));

        Screens.tap(apps, R.id.btnNext);
        assertEquals("Bravo", text(apps, R.id.btnContact));
        assertEquals(bravo, Screens.tap(apps, R.id.btnContact).getComponent());
    }

    @Test
    public void searchOnTheKeyboardShowsTheAppFound() throws Exception {
        ApplicationsActivity apps = openApplications();
        assertEquals("Search", text(apps, R.id.btnReply));
        SearchApplicationActivity search = Screens.tapTo(apps, R.id.btnReply, SearchApplicationActivity.class);

        Screens.tap(search, R.id.btnZ);
        assertEquals(app.getString(R.string.gl_no_results), ShadowToast.getTextOfLatestToast());
        Screens.tap(search, R.id.btnB);
        assertEquals("BRAVO", text(search, R.id.etList));
        Screens.tap(search, R.id.btnSend);
        Screens.back(search);
        assertEquals("Bravo", text(apps, R.id.btnContact));
    }
}
