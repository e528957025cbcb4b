// Stand-in for the voice assistant app com.quavotro.lib.voiceassistant, its service
// com.quavotro.voiceassistant.SpeechService (action com.quavotro.intent.action.PLUGIN_VOICE_ASSISTANT),
// which speaks and listens for the launcher through ISpeechService. Written from the launcher's side
// of the contract (RemoteSpeaker, RemoteRecognizer, RemoteUtils), not from the app's code.
package com.quavotro.stubs.voice;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks nothing aloud: it keeps each text it is asked to say and answers through the result
 * receivers the launcher hands it, as the app's text to speech and recognizer do (started, talk
 * start and done for each text, finished). What it hears is given by the run or test (hear), and
 * a speaker error for the next start (failNextStart) stands for missing TTS data or language.
 */
public class VoiceAssistantService extends Service {

    private static final String TAG = "VoiceAssistantStandIn";

    private static VoiceAssistantService last;

    private final List<String> said = new ArrayList<>();
    private ResultReceiver receiverSpeaker;
    private ResultReceiver receiverRecognizer;
    private boolean speakerRunning;
    private boolean talking;
    private boolean recognizerRunning;
    private boolean recognizerPaused;
    private String searchName;
    private int errorNextStart = -1;

    private final ISpeechService.Stub binder = new ISpeechService.Stub() {

        @Override
        public void setResultReceiverSpeaker(ResultReceiver handler) {
            receiverSpeaker = handler;
        }

        @Override
        public void setResultReceiverRecognizer(ResultReceiver handler) {
            receiverRecognizer = handler;
        }

        @Override
        public void startSpeaker(boolean async) {
            if (errorNextStart >= 0) {
                send(receiverSpeaker, RemoteMethod.onSpeakerError, String.valueOf(errorNextStart));
                errorNextStart = -1;
                return;
            }
            send(receiverSpeaker, RemoteMethod.onSpeakerInitiated, null);
            speakerRunning = true;
            send(receiverSpeaker, RemoteMethod.onSpeakerStarted, null);
        }

        @Override
        public boolean isSpeakerRunning() {
            return speakerRunning;
        }

        @Override
        public boolean isSpeakerTalking() {
            return talking;
        }

        /**
         * The utterance id is the text's hash code, as SpeechBaseActivity.onSpeakerTalkDone matches it.
         */
        @Override
        public void talk(String words, boolean append) {
            if (!speakerRunning) {
                send(receiverSpeaker, RemoteMethod.onSpeakerError, String.valueOf(BaseSpeaker.ERROR_TALK));
                return;
            }
            said.add(words);
            Log.i(TAG, "says: " + words);
            String id = String.valueOf(words.hashCode());
            talking = true;
            send(receiverSpeaker, RemoteMethod.onSpeakerTalkStart, id);
            talking = false;
            send(receiverSpeaker, RemoteMethod.onSpeakerTalkDone, id);
        }

        @Override
        public void stopSpeaker() {
            speakerRunning = false;
            send(receiverSpeaker, RemoteMethod.onSpeakerFinished, null);
        }

        @Override
        public boolean cancelSpeaker() {
            talking = false;
            return speakerRunning;
        }

        @Override
        public String getPackageNameDefaultTts() {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        }

        @Override
        public void startRecognizer(String from, int timeout, String name) {
            recognizerRunning = true;
            recognizerPaused = false;
            searchName = name;
            send(receiverRecognizer, RemoteMethod.onRecognitionStarted, null);
        }

        @Override
        public void switchSearch(String name) {
            searchName = name;
            send(receiverRecognizer, RemoteMethod.onRecognitionSwitch, name);
        }

        @Override
        public String getCurrentSearchName() {
            return searchName;
        }

        @Override
        public void pauseRecognizer() {
            recognizerPaused = true;
        }

        @Override
        public void resumeRecognizer(String name) {
            recognizerPaused = false;
            searchName = name;
        }

        @Override
        public void stopRecognizer() {
            destroyRecognizer();
        }

        @Override
        public void destroyRecognizer() {
            if (recognizerRunning) {
                recognizerRunning = false;
                send(receiverRecognizer, RemoteMethod.onRecognitionFinished, null);
            }
        }

        @Override
        public boolean isRecognizerPaused() {
            return recognizerPaused;
        }

        @Override
        public boolean isRecognizerRunning() {
            return recognizerRunning;
        }

        @Override
        public boolean hasPermissions() {
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * The app would open its own screen (asking for the microphone when showPermissionDialog).
         */
        @Override
        public void startActivity(boolean showPermissionDialog) {
            Log.i(TAG, "own screen asked, permission dialog: " + showPermissionDialog);
        }
    };

    private static void send(ResultReceiver receiver, RemoteMethod method, String value) {
        if (receiver != null) {
            receiver.send(RemoteUtils.RESULT_OK, RemoteUtils.createBundle(method, value));
        }
    }

    /**
     * The instance created last, as the host registered it.
     */
    public static VoiceAssistantService get() {
        return last;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        last = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The texts it was asked to say, in order.
     */
    public List<String> getSaid() {
        return said;
    }

    /**
     * Passes words heard to the launcher; only while recognition runs and is not paused.
     */
    public boolean hear(String words) {
        if (!recognizerRunning || recognizerPaused) {
            return false;
        }
        send(receiverRecognizer, RemoteMethod.onRecognitionResult, words);
        return true;
    }

    /**
     * The next speaker start fails with this BaseSpeaker error code.
     */
    public void failNextStart(int code) {
        errorNextStart = code;
    }
}
