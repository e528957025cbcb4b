package com.quavotro.launcher.grandlauncher.ui.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * The home screen shows the privacy policy half a second after its first start.
     */
    private static IntentForResult policyShownBy(LauncherActivity launcher) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return InfoActivityTest.startedForResult(launcher, 192);
    }

    /**
     * Reads the policy, ticks "Don't show again" if asked, accepts, and hands the answer to the
     * launcher; then whether the next start shows the policy again.
     */
    private static boolean acceptedShownAgain(boolean dontShowAgain) throws Exception {
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        IntentForResult shown = policyShownBy(launcher);
        PrivacyPolicyActivity policy = LauncherHost.start(PrivacyPolicyActivity.class, shown.intent);

        policy.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent read = shadowOf(policy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(policy.getUrlPrivacyPolicy(), read.getDataString());
        if (dontShowAgain) {
            policy.findViewById(R.id.cbPrivacyPolicy).performClick();
        }
        policy.findViewById(R.id.btnAccept).performClick();
        assertTrue(policy.isFinishing());
        shadowOf(launcher).receiveResult(shown.intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        assertFalse(launcher.isFinishing());

        LauncherActivity next = LauncherHost.startLauncher().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        for (IntentForResult started; (started = shadowOf(next).getNextStartedActivityForResult()) != null; ) {
            if (new ComponentName(next, PrivacyPolicyActivity.class).equals(started.intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void policyReadAndAcceptedIsNotShownAgain() throws Exception {
        assertFalse(acceptedShownAgain(true));
    }

    @Test
    public void policyAcceptedWithoutDontShowAgainIsShownAgain() throws Exception {
        assertTrue(acceptedShownAgain(false));
    }

    @Test
    public void acceptBeforeReadingIsRefusedAndExitClosesLauncher() throws Exception {
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        IntentForResult shown = policyShownBy(launcher);
        PrivacyPolicyActivity policy = LauncherHost.start(PrivacyPolicyActivity.class, shown.intent);

        policy.findViewById(R.id.btnAccept).performClick();
        assertFalse(policy.isFinishing());
        assertEquals("Read the privacy policy", ShadowToast.getTextOfLatestToast());

        policy.findViewById(R.id.btnExit).performClick();
        assertTrue(policy.isFinishing());
        shadowOf(launcher).receiveResult(shown.intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        assertTrue(launcher.isFinishing());
    }
}
