package com.quavotro.launcher.grandlauncher.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;

import com.quavotro.lib.pref.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialOfflineTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long TRIAL = 30 * DAY;

    private Application context;
    private Preferences pref;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pref = new Preferences(context);
    }

    private void installedDaysAgo(int days) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
    }

    @Test
    public void timeLeftCountsFromInstallAndEnds() {
        installedDaysAgo(10);
        TrialOffline trial = new TrialOffline(pref, TRIAL);
        long left = trial.getTimeMillisLeft();
        assertTrue(left > 19 * DAY && left <= 20 * DAY);
        assertFalse(trial.isExpired());

        installedDaysAgo(31);
        assertTrue(new TrialOffline(pref, TRIAL).isExpired());
    }

    @Test
    public void clockSetBackEndsTrial() {
        installedDaysAgo(1);
        // An earlier run saw a later time than the clock shows now.
        pref.setLong("totms_max", System.currentTimeMillis() + DAY);

        assertTrue(new TrialOffline(pref, TRIAL).isExpired());
    }

    @Test
    public void earliestKnownStartCounts() {
        installedDaysAgo(0);
        // A start recorded before this install (the app's data outlived a reinstall).
        pref.setLong("totms", System.currentTimeMillis() - 31 * DAY);

        assertTrue(new TrialOffline(pref, TRIAL).isExpired());
    }
}
