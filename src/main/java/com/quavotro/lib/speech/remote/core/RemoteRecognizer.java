/*
 * Adapts the recognizer interface to a speech service reached through an AIDL binder. Each control
 * call is forwarded to ISpeechService. Any RemoteException is printed and, for most calls,
 * reported to the listener as ERROR_REMOTE with the exception in the result array. Events flow the
 * other way through runRecognizerResult, which turns a result code and bundle from the service
 * into listener callbacks. The listener is the only mutable state, and while it is null, errors
 * and events are dropped. The service proxy is fixed at construction.
 */
package com.quavotro.lib.speech.remote.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.quavotro.lib.speech.base.BaseRecognizer;
import com.quavotro.lib.speech.base.RecognizerListener;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;

public class RemoteRecognizer implements BaseRecognizer {

    /**
     * Some methods check this proxy for null and then answer false or do nothing.
     * getCurrentSearchName, hasPermissions, initRecognizer, setReceiverRecognizer,
     * showDialogPermissions and switchSearch call it directly, so they need it to be non-null.
     */
    private ISpeechService mSpeechService;
    private RecognizerListener mListenerRecognition;

    public RemoteRecognizer(ISpeechService speechService) {
        mSpeechService = speechService;
    }

    @Override
    public void destroyRecognizer() {
        try {
            if (mSpeechService != null) mSpeechService.destroyRecognizer();
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public String getCurrentSearchName() {
        // Stays null if the remote call fails, after the error has been reported to the listener.
        String value = null;
        try {
            value = mSpeechService.getCurrentSearchName();
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return value;
    }

    /**
     * Unlike most calls here, a failure is only printed and not sent to the listener, and it reads
     * as false.
     */
    public boolean hasPermissions() {
        try {
            return mSpeechService.hasPermissions();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void initRecognizer(Context context, String modelsDir, int mode, String searchName) {
        try {
            mSpeechService.startRecognizer(modelsDir, mode, searchName);
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public boolean isRecognizerPaused() {
        try {
            // Short-circuits to false without any remote call when no service is set.
            return mSpeechService != null && mSpeechService.isRecognizerPaused();
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return false;
    }

    @Override
    public boolean isRecognizerRunning() {
        try {
            return mSpeechService != null && mSpeechService.isRecognizerRunning();
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return false;
    }

    @Override
    public void pauseRecognizer() {
        try {
            if (mSpeechService != null) mSpeechService.pauseRecognizer();
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public void resumeRecognizer(String searchName) {
        try {
            if (mSpeechService != null) mSpeechService.resumeRecognizer(searchName);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The search name is passed as a second result element so the listener can tell which
            // resume failed.
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e, searchName});
        }
    }

    /**
     * Passes result through unchanged, so it may be null, as it is for a non-OK result code;
     * nothing happens without a listener.
     */
    public void runError(final int id, final Object[] result) {
        if (mListenerRecognition != null) {
            mListenerRecognition.onRecognitionError(id, result);
        }
    }

    /**
     * Dispatches one event from the service. Any code other than RESULT_OK, including RESULT_FAIL,
     * becomes ERROR_REMOTE with a null result. For RESULT_OK, the EXTRA_ID integer selects the
     * callback and EXTRA_VALUE carries its text. A bundle without EXTRA_ID reads as 0, which is
     * onRecognitionStarted.
     */
    public void runRecognizerResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            default:
                runError(RemoteUtils.ERROR_REMOTE, null);
                break;
            case RemoteUtils.RESULT_OK:
                final int id = resultData.getInt(RemoteUtils.EXTRA_ID);
                // Nothing is decoded when no listener is registered, so the event is lost rather
                // than queued.
                if (mListenerRecognition != null) {
                    final String value = resultData.getString(RemoteUtils.EXTRA_VALUE);
                    final RemoteMethod method = RemoteMethod.getById(id);
                    // Speaker ids 7 to 12 match no case here and are ignored.
                    switch (method) {
                        case onRecognitionStarted:
                            mListenerRecognition.onRecognitionStarted();
                            break;
                        case onRecognitionFinished:
                            mListenerRecognition.onRecognitionFinished();
                            break;
                        case onRecognitionSwitch:
                            mListenerRecognition.onRecognitionSwitch(value);
                            break;
                        case onRecognitionPartialResult:
                            mListenerRecognition.onRecognitionPartialResult(value);
                            break;
                        case onRecognitionResult:
                            mListenerRecognition.onRecognitionResult(value);
                            break;
                        case onRecognitionTimeout:
                            mListenerRecognition.onRecognitionTimeout();
                            break;
                        case onRecognitionError:
                            // The error arrives as decimal text, so "52" becomes error id 52 with
                            // a null result; text that is not a number throws
                            // NumberFormatException.
                            final int errorId = Integer.parseInt(value);
                            mListenerRecognition.onRecognitionError(errorId, null);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void setListenerRecognizer(RecognizerListener listener) {
        mListenerRecognition = listener;
    }

    public void setReceiverRecognizer(SpeechServiceReceiver receiver) {
        try {
            mSpeechService.setResultReceiverRecognizer(receiver);
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    public void showDialogPermissions() {
        try {
            // Asks the service to start its activity with true as the argument; a failure is only
            // printed, not reported.
            mSpeechService.startActivity(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchSearch(String searchName) {
        try {
            mSpeechService.switchSearch(searchName);
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

}
