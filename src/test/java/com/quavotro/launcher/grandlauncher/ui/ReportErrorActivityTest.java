package com.quavotro.launcher.grandlauncher.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.stubs.server.UpdateServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportErrorActivityTest {

    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = LauncherHost.startUpdateServer();
        app = LauncherHost.install();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A thread of the app dies of an uncaught exception; Android hands it to the app's handler,
     * which opens the error report.
     */
    private ReportErrorActivity crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in the launcher");
        }, "worker");
        thread.start();
        thread.join();
        return LauncherHost.start(ReportErrorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private static String startedClass(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    private static Dialog latestDialog() {
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Taps the dialog's button with that label, among those it shows.
     */
    private static void clickShown(Dialog dialog, String label) {
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            Button button = dialog.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void crashReportIsSentWithDescription() throws Exception {
        ReportErrorActivity report = crash();
        ((EditText) report.findViewById(R.id.etReportDescription)).setText("It closed when I opened the photos");
        report.findViewById(R.id.btnSend).performClick();

        LauncherHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Map<String, String> sent = server.getRequests().get(0);
        assertTrue(sent.get("hlp"), sent.get("hlp").startsWith("\nIt closed when I opened the photos\n"));
        assertTrue(sent.get("hlp"), sent.get("hlp").contains("thread: worker\njava.lang.IllegalStateException: boom in the launcher"));
        assertEquals("346", sent.get("avc"));

        Dialog answer = latestDialog();
        assertEquals("Report 1 received", message(answer));
        clickShown(answer, "OK");
        assertEquals(LauncherActivity.class.getName(), startedClass(app));
    }

    @Test
    public void cancelReturnsToLauncherThenOffersAnotherLauncher() throws Exception {
        crash().findViewById(R.id.btnCancel).performClick();
        assertEquals(LauncherActivity.class.getName(), startedClass(app));

        // A second crash: Cancel asks whether to change the home screen app.
        crash().findViewById(R.id.btnCancel).performClick();
        assertEquals("Change the home screen app?", message(latestDialog()));
    }

    @Test
    public void unsentReportShowsErrorAndCanBeSentAgain() throws Exception {
        server.close();
        ReportErrorActivity report = crash();
        report.findViewById(R.id.btnSend).performClick();

        LauncherHost.idleUntil(() -> report.findViewById(R.id.btnSend).isEnabled());
        assertEquals("Could not send the message to launcher.example", message(latestDialog()));
    }
}
