/*
 * Holds the contract shared by the client wrappers and the speech service: the action, package and
 * class used to reach the service, error and result codes, bundle keys, and numeric ids for
 * callback events. createBundle and the result handlers in RemoteRecognizer and RemoteSpeaker are
 * the two ends of one encoding, an id under EXTRA_ID and a string under EXTRA_VALUE. bindService
 * builds its intent with getIntentService, and isServiceExists checks that an installed service
 * answers the action.
 */
package com.quavotro.lib.speech.remote.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public final class RemoteUtils {

    // action to bind service
    public static final String ACTION_VOICE_ASSISTANT_PICK = "com.quavotro.intent.action.PLUGIN_VOICE_ASSISTANT";
    public static final String CATEGORY_VOICE_ASSISTANT = "com.quavotro.intent.category.PLUGIN_VOICE_ASSISTANT";
    public static final String PACKAGE_NAME_VOICE_ASSISTANT = "com.quavotro.lib.voiceassistant";
    public static final String SERVICE_NAME_VOICE_ASSISTANT = "com.quavotro.voiceassistant.SpeechService";

    // error codes
    public static final int ERROR_REMOTE = 50;
    public static final int ERROR_SERVICE_NOT_EXISTS = 51;
    public static final int ERROR_SERVICE_LOST_CONNECTION = 52;
    public static final int ERROR_APP_OLD = 53;

    // remote result codes
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = 0;

    // keys of extra parameters
    public static final String EXTRA_ID = "com.quavotro.intent.extra.id";
    public static final String EXTRA_VALUE = "com.quavotro.intent.extra.value";
    public static final String EXTRA_RECEIVER_RECOGNIZER = "com.quavotro.intent.extra.result_receiver_recognizer";
    public static final String EXTRA_RECEIVER_SPEAKER = "com.quavotro.intent.extra.result_receiver_speaker";
    public static final String EXTRA_FLAG_VOICE_CALLS = "com.quavotro.extra.flag_voice_calls";
    public static final String EXTRA_FLAG_SPEAKER_ON = "com.quavotro.extra.flag_speaker_on";
    public static final String EXTRA_FLAG_VOICE_UI = "com.quavotro.extra.flag_voice_ui";

    /**
     * Each constant's id is the integer sent under EXTRA_ID. Ids 0 to 6 are the events
     * RemoteRecognizer dispatches, and 7 to 12 are speaker events.
     */
    public enum RemoteMethod {
        onRecognitionStarted(0),
        onRecognitionFinished(1),
        onRecognitionSwitch(2),
        onRecognitionPartialResult(3),
        onRecognitionResult(4),
        onRecognitionTimeout(5),
        onRecognitionError(6),
        onSpeakerInitiated(7),
        onSpeakerStarted(8),
        onSpeakerTalkStart(9),
        onSpeakerTalkDone(10),
        onSpeakerFinished(11),
        onSpeakerError(12);

        private int mId;

        RemoteMethod(int id) {
            mId = id;
        }

        /**
         * Maps ids back with an explicit switch rather than the stored mId, so a new constant
         * needs its own case here. For example, 11 gives onSpeakerFinished, and any id outside 0
         * to 12 gives null.
         */
        public static RemoteMethod getById(int id) {
            switch (id) {
                case 0:
                    return onRecognitionStarted;
                case 1:
                    return onRecognitionFinished;
                case 2:
                    return onRecognitionSwitch;
                case 3:
                    return onRecognitionPartialResult;
                case 4:
                    return onRecognitionResult;
                case 5:
                    return onRecognitionTimeout;
                case 6:
                    return onRecognitionError;
                case 7:
                    return onSpeakerInitiated;
                case 8:
                    return onSpeakerStarted;
                case 9:
                    return onSpeakerTalkStart;
                case 10:
                    return onSpeakerTalkDone;
                case 11:
                    return onSpeakerFinished;
                case 12:
                    return onSpeakerError;
                default:
                    return null;
            }
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Both receivers travel as extras on the binding intent. BIND_AUTO_CREATE creates the service
     * if it is not running, and the returned value is whether the bind request was accepted.
     */
    public static boolean bindService(Context context, ServiceConnection serviceConnection, SpeechServiceReceiver speakerReceiver, SpeechServiceReceiver recognizerReceiver) {
        final Intent intent = RemoteUtils.getIntentService();
        intent.putExtra(EXTRA_RECEIVER_SPEAKER, speakerReceiver);
        intent.putExtra(EXTRA_RECEIVER_RECOGNIZER, recognizerReceiver);
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * method must be non-null; value may be null and is stored as given.
     */
    public static Bundle createBundle(RemoteMethod method, String value) {
        final Bundle bundle = new Bundle();
        bundle.putInt(RemoteUtils.EXTRA_ID, method.getId());
        bundle.putString(RemoteUtils.EXTRA_VALUE, value);
        return bundle;
    }

    public static Intent getIntentService() {
        // Building a new intent on each call keeps extras added by bindService from carrying over
        // to other callers.
        final Intent intent = new Intent();
        intent.setAction(RemoteUtils.ACTION_VOICE_ASSISTANT_PICK);
        final ComponentName component = new ComponentName(RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, RemoteUtils.SERVICE_NAME_VOICE_ASSISTANT);
        intent.setComponent(component);
        return intent;
    }

    /**
     * Looks up by action and package only, not by service class, so any service in that package
     * that answers the action counts. A null or empty result means false.
     */
    public static boolean isServiceExists(Context context) {
        boolean servicesExist;
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(ACTION_VOICE_ASSISTANT_PICK);
        intent.setPackage(PACKAGE_NAME_VOICE_ASSISTANT);
        final List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        if (services == null || services.isEmpty()) {
            servicesExist = false;
        } else {
            servicesExist = true;
        }
        return servicesExist;
    }

}
