package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Process;

import com.orm.SugarRecord;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ReportErrorActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.core.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherApplicationTest {

    @Test
    public void startMakesChannelsCrashHandlerAndDatabase() {
        LauncherApplication app = (LauncherApplication) LauncherHost.startLauncher().get().getApplication();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(MyApplication.CHANNEL_ID_CALLS));
        assertNotNull(notifications.getNotificationChannel(MyApplication.CHANNEL_ID_MESSAGES));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == app.utilUncaughtException);
        assertEquals(0, SugarRecord.count(DbPhoneCall.class));
        assertTrue(app.getDatabasePath("grandlauncher.db").exists());
    }

    @Test
    public void crashOpensReportErrorWithTheLog() throws InterruptedException {
        LauncherApplication app = (LauncherApplication) LauncherHost.startLauncher().get().getApplication();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken slot");
        }, "worker");
        worker.start();
        worker.join();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(UtilUncaughtException.loadLog(app).contains("IllegalStateException: broken slot"));
        LauncherHost.start(ReportErrorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** An update from a version that kept menu functions as resource ids. */
    @Test
    public void migrationRewritesMenuIdsAsNamesOnce() {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        LocalPreferences pref = new LocalPreferences(app);
        pref.setVersionPreferences(0);
        pref.setInt("menu0_2", R.id.btnApplications);
        pref.setInt("menu0_3", 0x7f0fffff);
        pref.setString("menu0_5", "id/btnNext");
        app.onCreate();

        assertEquals("id/btnApplications", pref.getString("menu0_2", null));
        assertFalse(pref.isExists("menu0_3"));
        assertEquals("id/btnNext", pref.getString("menu0_5", null));
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        assertEquals("Applications", text(launcher, R.id.btnFlashlight));
        assertEquals("Photos", text(launcher, R.id.btnPhotos));

        pref.setInt("menu1_0", R.id.btnPhone);
        app.onCreate();
        assertEquals(R.id.btnPhone, pref.getInt("menu1_0", 0));
    }
}
