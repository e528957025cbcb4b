package com.quavotro.lib.speech.base;

import android.content.Context;

/**
 * A speech recognizer; results go to the RecognizerListener set with setListenerRecognizer.
 */
public interface BaseRecognizer {

    void destroyRecognizer();

    String getCurrentSearchName();

    void initRecognizer(Context context, String modelsDir, int mode, String searchName);

    boolean isRecognizerPaused();

    boolean isRecognizerRunning();

    void pauseRecognizer();

    void resumeRecognizer(String searchName);

    void setListenerRecognizer(RecognizerListener listener);

    void switchSearch(String searchName);
}
