package com.quavotro.launcher.grandlauncher.ui.core;

import static android.os.Looper.getMainLooper;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.UpdateActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.stubs.server.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String PACKAGE = "com.quavotro.launcher.grandlauncher.oem";
    private static final String VOICE_ASSISTANT = "com.quavotro.lib.voiceassistant";

    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        server = LauncherHost.startUpdateServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A package's APK (its manifest only), built by aapt as for the app itself.
     */
    private static byte[] apk(String packageName, long versionCode) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\"/>");
        Path apk = dir.resolve("app.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk);
    }

    /**
     * The installer's sessions that the app committed, by id.
     */
    private static Map<Integer, PackageInstaller.Session> sessions() {
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        return ReflectionHelpers.getField(shadowOf(installer), "sessions");
    }

    private static Object committed() {
        for (PackageInstaller.Session session : sessions().values()) {
            if (ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver") != null) {
                return Shadow.extract(session);
            }
        }
        return null;
    }

    /**
     * What Android's installer sends to the app's status receiver.
     */
    private static UpdateActivity installStatus(Object session, Intent status) throws Exception {
        IntentSender receiver = ReflectionHelpers.getField(session, "statusReceiver");
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        return LauncherHost.start(UpdateActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateIsDownloadedAndInstalled() throws Exception {
        byte[] apk = apk(PACKAGE, 347);
        server.publish(PACKAGE, 347, 3, apk);
        InfoActivity info = InfoActivityTest.update();
        LauncherHost.idleUntil(() -> committed() != null);
        Object session = committed();
        assertEquals("/apk/" + PACKAGE, server.getRequests().get(1).get("path"));
        assertTrue(text(info, R.id.tvInfo).endsWith("A new version is available"));

        // The user confirms the install, then it succeeds.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateActivity waiting = installStatus(session, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(waiting).getNextStartedActivity().getAction());
        assertTrue(waiting.isFinishing());

        UpdateActivity done = installStatus(session, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, PACKAGE));
        shadowOf(getMainLooper()).idle();
        assertEquals("Installed", text(done, R.id.tvInfo));
        done.findViewById(R.id.btnOK).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voiceAssistantIsDownloadedAndInstalled() throws Exception {
        // Settings, Voice turned the speaker on while the voice assistant is older than the launcher needs.
        LauncherActivity launcher = SpeechBaseActivityTest.startAfterInstall(
                () -> LauncherHost.installVoiceAssistant(BuildConfig.MIN_VERSION_VOICE_ASSISTANT - 1));
        long installed = UtilSystemAndroid.getAppVersionCode(launcher, VOICE_ASSISTANT);
        server.publish(VOICE_ASSISTANT, installed + 1, 0, apk(VOICE_ASSISTANT, installed + 1));

        // The speech layer finds the app too old (53): its update is offered.
        IntentForResult question = InfoActivityTest.startedForResult(launcher, 160);
        shadowOf(launcher).receiveResult(question.intent, Activity.RESULT_OK, new Intent());
        LauncherHost.idleUntil(() -> committed() != null);
        Map<String, String> check = server.getRequests().get(0);
        assertEquals(VOICE_ASSISTANT, check.get("aid"));
        assertEquals(String.valueOf(installed), check.get("avc"));

        UpdateActivity done = installStatus(committed(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, VOICE_ASSISTANT));
        done.findViewById(R.id.btnOK).performClick();
        // Back to the screen that asked, not to the home screen.
        assertTrue(done.isFinishing());
        Intent last = shadowOf(done).getNextStartedActivity();
        assertNotEquals(new ComponentName(done, LauncherActivity.class), last == null ? null : last.getComponent());
    }

    /**
     * About → Update, with the server's forced update in this APK: the error it shows.
     */
    private void updateAndExpectError(byte[] apk, String error) throws Exception {
        server.publish(PACKAGE, 347, 3, apk);
        InfoActivityTest.update();
        LauncherHost.idleUntil(() -> server.getRequests().size() == 2 && ShadowToast.showedToast(error));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void downloadOfAnotherPackageIsNotInstalled() throws Exception {
        updateAndExpectError(apk(VOICE_ASSISTANT, 347), "Error (802)\n" + VOICE_ASSISTANT);
    }

    @Test
    public void downloadNotNewerThanTheAppIsNotInstalled() throws Exception {
        updateAndExpectError(apk(PACKAGE, 346), "Error (804)\ninvalid version (346)");
    }

    @Test
    public void downloadShowsProgressAndCanBeCancelled() throws Exception {
        server.publish(PACKAGE, 347, 3, new byte[30_000]);
        server.setDownloadSpeed(15_000);
        InfoActivity info = InfoActivityTest.update();
        TextView waiting = info.findViewById(R.id.tvPleaseWait);
        LauncherHost.idleUntil(() -> waiting.getText().toString().matches("Please wait [1-9][0-9]?%"));
        info.findViewById(R.id.btnPleaseWaitCancel).performClick();
        assertEquals(View.GONE, ((View) waiting.getParent()).getVisibility());

        // Past the time the whole download takes: nothing was installed, no error shown.
        Map<String, String> download = server.getRequests().get(1);
        LauncherHost.idleUntil(() -> download.containsKey("sent"));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(sessions().isEmpty());
        assertFalse(ShadowToast.showedToast("Error (800)"));
    }
}
