package com.quavotro.launcher.grandlauncher.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.BuildConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.OptionsMainMenuActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;
import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.stubs.voice.VoiceAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Read-out, touch exploration, voice commands and the voice errors of the screens, spoken and heard
 * by the voice assistant app's stand-in. The app's clock is the emulated one (instrumentedPackages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavotro")
public class SpeechBaseActivityTest {

    /**
     * Speaker and voice menu on as Settings → Voice leaves them, then the home screen.
     */
    static LauncherActivity startLauncherWithVoice(boolean recognizer) {
        LauncherHost.turnVoiceOn(recognizer);
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return launcher;
    }

    /**
     * The home screen started after the install, with the voice on as Settings, Voice leaves it;
     * the install is changed first as the test says.
     */
    static LauncherActivity startAfterInstall(Runnable change) {
        LauncherHost.turnVoiceOn(false);
        LauncherHost.install();
        change.run();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return launcher;
    }

    static List<String> said() {
        return VoiceAssistantService.get().getSaid();
    }

    private static String lastSaid() {
        return said().get(said().size() - 1);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void touch(Activity activity, int action, int viewId) {
        Rect rect = new Rect();
        activity.findViewById(viewId).getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        int overlay = activity instanceof DialerActivity ? R.id.alMainDialer : R.id.alMain;
        activity.findViewById(overlay).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, rect.centerX(), rect.centerY(), 0));
    }

    private static void tap(Activity activity, int viewId) {
        touch(activity, MotionEvent.ACTION_DOWN, viewId);
        touch(activity, MotionEvent.ACTION_UP, viewId);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void hear(int id) {
        assertTrue(VoiceAssistantService.get().hear(text(id)));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * The last intent the screen started for this activity class, or null.
     */
    private static Intent started(Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The text of the last question the screen opened.
     */
    private static String question(Activity activity) {
        return started(activity, InfoActivity.class).getStringExtra("com.quavotro.intent.extra.data");
    }

    @Test
    public void readOut_speaksTheHeaderOnOpenAndToastsInsteadOfShowingThem() {
        LauncherActivity launcher = startLauncherWithVoice(false);
        assertTrue(said().toString(), said().contains((text(R.string.gl_window) + ": " + text(R.string.gl_main_menu)).toLowerCase()));

        launcher.findViewById(R.id.btnFlashlight).performClick();

        assertEquals(text(R.string.gl_not_supported).toLowerCase(), lastSaid());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void readOut_readsAPhoneNumberDigitByDigit() {
        startLauncherWithVoice(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterNumberActivity.class)
                .putExtra("com.quavotro.intent.extra.phone_number", "600 100 200");
        EnterNumberActivity screen = Robolectric.buildActivity(EnterNumberActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int before = said().size();

        tap(screen, R.id.etPhoneNumber);

        assertEquals(Arrays.asList(text(R.string.gl_number).toLowerCase(), "6", "0", "0", "1", "0", "0", "2", "0", "0"),
                said().subList(before, said().size()));
    }

    @Test
    public void touch_speaksTheViewUnderTheFingerAndClicksItOnTheSecondTap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        LauncherActivity launcher = startLauncherWithVoice(false);
        shadowOf(launcher).clearNextStartedActivities();

        tap(launcher, R.id.btnPhone);
        assertEquals(text(R.string.gl_phone).toLowerCase(), lastSaid());
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        tap(launcher, R.id.btnPhone);
        assertNotNull(started(launcher, PhoneActivity.class));
    }

    @Test
    public void touch_worksOnTheDialersOverlay() {
        startLauncherWithVoice(false);
        Intent ringing = new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class)
                .setAction("com.quavotro.intent.action.CALL_STATE_CHANGED")
                .putExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_INCOMING_RINGING)
                .putExtra("com.quavotro.intent.extra.phone_number", "600100200");
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, ringing).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        tap(dialer, R.id.btnDialerAnswer);

        assertEquals(text(R.string.gl_answer).toLowerCase(), lastSaid());
    }

    @Test
    public void touch_holdingFourSecondsLongClicks() {
        LauncherActivity launcher = startLauncherWithVoice(false);
        shadowOf(launcher).clearNextStartedActivities();

        touch(launcher, MotionEvent.ACTION_DOWN, R.id.btnPhone);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNotNull(started(launcher, OptionsMainMenuActivity.class));
    }

    @Test
    public void commands_moveTheFocusAndClickTheFocusedButton() {
        LauncherActivity launcher = startLauncherWithVoice(true);
        String active = text(R.string.gl_active_button).toLowerCase() + " ";
        assertTrue(said().toString(), said().contains(active + text(R.string.gl_phone).toLowerCase()));

        hear(R.string.voice_down);
        Button flashlight = launcher.findViewById(R.id.btnFlashlight);
        assertEquals(active + flashlight.getText().toString().toLowerCase(), lastSaid());

        hear(R.string.voice_enter);
        assertEquals(text(R.string.gl_not_supported).toLowerCase(), lastSaid());
    }

    @Test
    public void commands_helpSpeaksTheCommandsAndStartGoesHome() {
        startLauncherWithVoice(true);
        EnterNumberActivity screen = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        hear(R.string.gl_help);
        assertEquals(text(R.string.gl_enter_command_after_signal).toLowerCase(), lastSaid());

        hear(R.string.gl_start);
        assertNotNull(started(screen, LauncherActivity.class));
    }

    @Test
    public void errors_missingAssistantAppOffersItsDownload() {
        LauncherActivity launcher = startAfterInstall(() -> shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .deletePackage(RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT));

        assertEquals(text(R.string.gl_question_download_voice), question(launcher));
        assertTrue(said().isEmpty());
    }

    @Test
    public void errors_tooOldAssistantAppOffersItsUpdate() {
        LauncherActivity launcher = startAfterInstall(() -> LauncherHost.installVoiceAssistant(BuildConfig.MIN_VERSION_VOICE_ASSISTANT - 1));

        assertEquals(launcher.createMessageAppUpdateAvailable(text(R.string.gl_voice_assistant)), question(launcher));
    }

    @Test
    public void errors_missingTtsDataOffersItsDownload() {
        LauncherActivity launcher = startAfterInstall(() -> VoiceAssistantService.get().failNextStart(BaseSpeaker.ERROR_MISSING_DATA));

        assertEquals(text(R.string.gl_tts_no_data), question(launcher));
    }

    @Test
    public void errors_unsupportedLanguageOffersTheSpeechSettings() {
        LauncherActivity launcher = startAfterInstall(() -> VoiceAssistantService.get().failNextStart(BaseSpeaker.ERROR_LANG_NOT_SUPPORTED));

        assertEquals(text(R.string.gl_question_tts_lang_not_supported), question(launcher));
    }
}
