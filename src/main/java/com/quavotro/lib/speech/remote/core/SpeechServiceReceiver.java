/*
 * Wraps Android's ResultReceiver so results from the service go to a settable listener, on the
 * thread of the handler given at construction; results that arrive while no listener is set are
 * dropped.
 */
package com.quavotro.lib.speech.remote.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SpeechServiceReceiver extends ResultReceiver {

    private Listener mListener;

    public interface Listener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public SpeechServiceReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (mListener != null) mListener.onReceiveResult(resultCode, resultData);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

}
