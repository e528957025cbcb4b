/*
 * Base for speech-output engines: subclasses supply talking, stopping, cancelling and starting,
 * and this class routes results to a caller. An event goes straight to mListenerSpeaker when one
 * is set. Otherwise it is broadcast as an ACTION_SPEAKER Intent that carries a RemoteMethod id and
 * an optional string value, and runListener turns such an id and value back into listener calls.
 * onActivityResult finishes the TTS voice-data check by starting the speaker or reporting missing
 * data.
 */
package com.quavotro.lib.speech.base;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.quavotro.lib.speech.remote.core.RemoteUtils;

public abstract class BaseSpeaker {
    /**
     * Error codes cross the broadcast path as decimal strings and runListener parses them back
     * with parseInt, so each code must stay a plain integer.
     */
    public static final int ERROR_INIT                      = 0;
    public static final int ERROR_INIT1                     = 1;
    public static final int ERROR_MISSING_DATA              = 2;
    public static final int ERROR_LANG_NOT_SUPPORTED        = 3;
    public static final int ERROR_SET_UTTERANCE             = 4;
    public static final int ERROR_UTTERANCE                 = 5;
    public static final int ERROR_TTS_GOOGLE_NOT_EXISTS     = 6;
    public static final int ERROR_TALK                      = 7;
    public static final int ERROR_TTS_GOOGLE_NOT_SET        = 8;
    public static final int REQUEST_CODE_INIT_TTS           = 324575;

    public static final String ACTION_SPEAKER = "com.quavotro.lib.speech.action.SPEAKER";

    /**
     * Async flag that onActivityResult passes back to startSpeaker once the voice-data check
     * passes.
     */
    protected boolean mAsync;
    protected Context mContext;
    protected SpeakerListener mListenerSpeaker;

    public abstract void talk(String words);
    public abstract void talk(String words, boolean append);
    public abstract boolean isTalking();
    public abstract void stopSpeaker();
    public abstract boolean cancelSpeaker();
    public abstract boolean isRunning();
    public abstract String getPackageNameDefaultTts();
    public abstract void startSpeaker(Context context, boolean async);
    public abstract void setListenerSpeaker(SpeakerListener listener);

    /**
     * Without a listener, the code is broadcast through mContext, so setContext must have been
     * called first. args are dropped on that path because only the code is sent; for example
     * ERROR_LANG_NOT_SUPPORTED goes out as the value "3".
     */
    public void runError(int code, Object[] args) {
        if (mListenerSpeaker == null) {
            sendSpeakerResult(mContext, RemoteUtils.RemoteMethod.onSpeakerError.getId(), String.valueOf(code));
        } else {
            mListenerSpeaker.onSpeakerError(code, args);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Reverse of sendSpeakerResult: the id picks the callback and resultData is its argument. For
     * onSpeakerError the string "3" parses to 3 and args arrive as null; a value that is not a
     * number makes parseInt throw NumberFormatException.
     */
    public static void runListener(SpeakerListener listener, int id, String resultData) {
        RemoteUtils.RemoteMethod m = RemoteUtils.RemoteMethod.getById(id);
        switch (m) {
            case onSpeakerInitiated : listener.onSpeakerInitiated(); break;
            case onSpeakerStarted   : listener.onSpeakerStarted(); break;
            case onSpeakerTalkStart : listener.onSpeakerTalkStart(resultData); break;
            case onSpeakerTalkDone  : listener.onSpeakerTalkDone(resultData); break;
            case onSpeakerFinished  : listener.onSpeakerFinished(); break;
            case onSpeakerError     : {
                int code = Integer.parseInt(resultData);
                listener.onSpeakerError(code, null);
                break;
            }
        }
    }

    public static void sendSpeakerResult(Context context, int id, String resultData) {
        Intent message = new Intent(ACTION_SPEAKER);
        message.putExtra(RemoteUtils.EXTRA_ID, id);
        // A null or empty value is left out, so callbacks that take no data get no EXTRA_VALUE
        // extra.
        if (!TextUtils.isEmpty(resultData)) {
            message.putExtra(RemoteUtils.EXTRA_VALUE, resultData);
        }
        context.sendBroadcast(message);
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Results for any other request code pass through here with no effect.
        if (requestCode == REQUEST_CODE_INIT_TTS) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                startSpeaker(context, mAsync);
            } else {
                runError(ERROR_MISSING_DATA, null);
            }
        }
    }
}
