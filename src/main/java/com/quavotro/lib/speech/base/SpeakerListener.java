package com.quavotro.lib.speech.base;

/**
 * Events of a speaker (text to speech), see BaseSpeaker.runListener.
 */
public interface SpeakerListener {

    void onSpeakerInitiated();

    void onSpeakerStarted();

    void onSpeakerTalkStart(String utteranceId);

    void onSpeakerTalkDone(String utteranceId);

    void onSpeakerFinished();

    void onSpeakerError(int code, Object data);
}
