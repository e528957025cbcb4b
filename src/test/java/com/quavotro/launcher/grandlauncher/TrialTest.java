package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void expiredTrialAsksToBuyInsteadOfRunningFeature() {
        // Android recorded the install 31 days ago; the trial lasts 30.
        Application app = LauncherHost.install();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime -= 31 * DAY;
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        launcher.findViewById(R.id.btnFlashlight).performClick();
        IntentForResult question = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(160, question.requestCode);
        InfoActivity info = LauncherHost.start(InfoActivity.class, question.intent);
        assertEquals("The trial has expired", text(info, R.id.tvInfo));

        // Buy opens About.
        info.findViewById(R.id.btnOK).performClick();
        shadowOf(launcher).receiveResult(question.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(158, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
    }
}
