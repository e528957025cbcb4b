package com.quavotro.lib.speech.base;

/**
 * Events of a speech recognizer, see RemoteRecognizer.
 */
public interface RecognizerListener {

    void onRecognitionStarted();

    void onRecognitionFinished();

    void onRecognitionSwitch(String searchName);

    void onRecognitionPartialResult(String text);

    void onRecognitionResult(String text);

    void onRecognitionTimeout();

    void onRecognitionError(int code, Object[] values);
}
