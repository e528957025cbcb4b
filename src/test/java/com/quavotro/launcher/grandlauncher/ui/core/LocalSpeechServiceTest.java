package com.quavotro.launcher.grandlauncher.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.telephony.PhoneCallsReceiver;
import com.quavotro.stubs.voice.VoiceAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The speech service's own thread beside the screens: incoming calls and the screen going off,
 * on the emulated clock (instrumentedPackages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavotro")
public class LocalSpeechServiceTest {

    private static final String NUMBER = "600100200";

    /**
     * Android delivers the start the screen asked for; Robolectric only records it.
     */
    private static LocalSpeechService started(SpeechBaseActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull(start);
        } while (!LocalSpeechService.class.getName().equals(start.getComponent().getClassName()));
        activity.serviceRemoteSpeech.onStartCommand(start, 0, 1);
        return activity.serviceRemoteSpeech;
    }

    /**
     * Waits (real time) for the service's thread, which looks at the clock after each wait of at
     * most 1 s here; isStarted holds until the thread's pass has ended.
     */
    private static void await(LocalSpeechService service, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        service.isStarted();
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static void callState(int state) {
        Application app = RuntimeEnvironment.getApplication();
        PhoneCallsReceiver.sendBroadcastStateChanged(app, state, NUMBER, app.getPackageName());
        ShadowLooper.idleMainLooper();
    }

    private static void advance(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void ringing_speaksTheCallerEveryFourSecondsUntilMissed() throws InterruptedException {
        LauncherActivity launcher = SpeechBaseActivityTest.startLauncherWithVoice(false);
        LocalSpeechService service = started(launcher);
        List<String> said = VoiceAssistantService.get().getSaid();
        String caller = launcher.getString(R.string.gl_unknown);

        callState(InCallServiceImpl.STATE_INCOMING_RINGING);
        advance(3);
        await(service, () -> said.contains(caller));
        AudioManager audio = launcher.getSystemService(AudioManager.class);
        await(service, () -> !audio.isSpeakerphoneOn());
        advance(4);
        await(service, () -> Collections.frequency(said, caller) == 2);

        callState(InCallServiceImpl.STATE_INCOMING_MISSED);
        advance(4);
        Thread.sleep(1200);
        service.isStarted();
        assertEquals(2, Collections.frequency(said, caller));
    }

    @Test
    public void call_pausesRecognitionUntilItEnds() {
        LauncherActivity launcher = SpeechBaseActivityTest.startLauncherWithVoice(true);
        VoiceAssistantService assistant = VoiceAssistantService.get();
        String down = launcher.getString(R.string.voice_down);
        started(launcher);

        callState(InCallServiceImpl.STATE_INCOMING_STARTED);
        assertFalse(assistant.hear(down));

        callState(InCallServiceImpl.STATE_INCOMING_FINISHED);
        assertTrue(assistant.hear(down));
    }

    @Test
    public void screenOff_speaksAndStopsTheServiceTenSecondsLater() throws InterruptedException {
        LauncherActivity launcher = SpeechBaseActivityTest.startLauncherWithVoice(false);
        LocalSpeechService service = started(launcher);
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(9);
        assertEquals(launcher.getString(R.string.gl_screen_off), VoiceAssistantService.get().getSaid().get(VoiceAssistantService.get().getSaid().size() - 1));
        assertTrue(service.isStarted());

        advance(2);
        await(service, () -> shadowOf(service).isStoppedBySelf());
        assertEquals(RemoteUtils.SERVICE_NAME_VOICE_ASSISTANT, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOn_keepsTheService() throws InterruptedException {
        LauncherActivity launcher = SpeechBaseActivityTest.startLauncherWithVoice(false);
        LocalSpeechService service = started(launcher);
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(5);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(6);
        Thread.sleep(700);

        assertTrue(service.isStarted());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
