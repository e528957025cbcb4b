/*
 * Implements the speaker on top of the remote speech service, forwarding start, talk, stop, cancel
 * and state queries to ISpeechService. It shares mContext, mAsync and mListenerSpeaker with
 * BaseSpeaker and reuses its runError, runListener and sendSpeakerResult. Each failure is caught
 * as any Exception, printed and reported as ERROR_REMOTE. Events from the service come in through
 * runSpeakerResult and go to the listener if one is set, otherwise to sendSpeakerResult with the
 * stored context.
 */
package com.quavotro.lib.speech.remote.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;

public class RemoteSpeaker extends BaseSpeaker {

    private final ISpeechService mSpeechService;

    public RemoteSpeaker(ISpeechService speechService) {
        mSpeechService = speechService;
    }

    /**
     * Raises the finished event locally. With no listener set, it goes through sendSpeakerResult
     * with an empty value; otherwise it goes straight to the listener.
     */
    private void runSpeakerFinished() {
        if (mListenerSpeaker == null) {
            sendSpeakerResult(mContext, RemoteMethod.onSpeakerFinished.getId(), "");
        } else {
            mListenerSpeaker.onSpeakerFinished();
        }
    }

    private void runStartSpeaker() {
        // Catching Exception rather than RemoteException means runtime failures in the call are
        // reported the same way as binder failures.
        try {
            mSpeechService.startSpeaker(mAsync);
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public boolean cancelSpeaker() {
        try {
            return mSpeechService.cancelSpeaker();
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return false;
    }

    @Override
    public String getPackageNameDefaultTts() {
        try {
            return mSpeechService.getPackageNameDefaultTts();
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return null;
    }

    @Override
    public boolean isRunning() {
        try {
            return mSpeechService != null && mSpeechService.isSpeakerRunning();
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return false;
    }

    @Override
    public boolean isTalking() {
        try {
            return mSpeechService != null && mSpeechService.isSpeakerTalking();
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
        return false;
    }

    /**
     * Unlike the recognizer, ids are passed on raw without mapping to RemoteMethod. An event is
     * not dropped when no listener is set; instead it is sent through sendSpeakerResult using the
     * context from the last startSpeaker.
     */
    public void runSpeakerResult(final int resultCode, final Bundle resultData) {
        switch (resultCode) {
            default:
                runError(RemoteUtils.ERROR_REMOTE, null);
                break;
            case RemoteUtils.RESULT_OK:
                final int id = resultData.getInt(RemoteUtils.EXTRA_ID);
                final String value = resultData.getString(RemoteUtils.EXTRA_VALUE);
                if (mListenerSpeaker == null) {
                    sendSpeakerResult(mContext, id, value);
                } else {
                    runListener(mListenerSpeaker, id, value);
                }
                break;
        }
    }

    @Override
    public void setListenerSpeaker(SpeakerListener listener) {
        mListenerSpeaker = listener;
    }

    public void setReceiverSpeaker(SpeechServiceReceiver receiver) {
        try {
            mSpeechService.setResultReceiverSpeaker(receiver);
        } catch (RemoteException e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public void startSpeaker(Context context, boolean async) {
        // The context and flag are stored before the remote start, since later events handled
        // without a listener rely on mContext.
        mContext = context;
        mAsync = async;
        runStartSpeaker();
    }

    @Override
    public void stopSpeaker() {
        try {
            // If no service is set or it is not running, the finished event is raised here so
            // callers still get one; otherwise only the remote stop is requested.
            if (mSpeechService == null || !mSpeechService.isSpeakerRunning()) {
                runSpeakerFinished();
            } else {
                mSpeechService.stopSpeaker();
            }
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

    @Override
    public void talk(String text) {
        talk(text, false);
    }

    @Override
    public void talk(String text, boolean isSplitSentences) {
        try {
            mSpeechService.talk(text, isSplitSentences);
        } catch (Exception e) {
            e.printStackTrace();
            runError(RemoteUtils.ERROR_REMOTE, new Object[]{e});
        }
    }

}
