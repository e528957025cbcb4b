package com.quavotro.lib.speech.base;

import android.content.Context;

/**
 * A speech recognizer; results go to the RecognizerListener set with setListenerRecognizer.
 */
public interface BaseRecognizer {

    void destroyRecognizer();

    String getCurrentSearchName();

    void initRecognizer(Context context, String language, int mode, String options);

    boolean isRecognizerPaused();

    boolean isRecognizerRunning();

    void pauseRecognizer();

    void resumeRecognizer(String model);

    void setListenerRecognizer(RecognizerListener listener);

    void switchSearch(String model);
}
