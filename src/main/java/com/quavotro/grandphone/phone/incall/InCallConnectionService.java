/*
 * ConnectionService that Telecom binds to create this app's calls. Every incoming, outgoing or
 * handover request gets a new MyConnection, whatever the phone account or request contains. Every
 * other lifecycle hook, including each MyConnection callback, only passes through to the
 * framework's default implementation.
 */
package com.quavotro.grandphone.phone.incall;

import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * Service de connexion pour l'application Phone.
 */
public class InCallConnectionService extends ConnectionService {

    private static final String TAG = "InCallConnectionService";

    /**
     * Focus gain and loss are reported by Telecom when this service takes or releases call focus;
     * only the base handling runs.
     */
    @Override
    public void onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained();
    }

    @Override
    public void onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The request is not read, so the returned connection keeps whatever state and address
     * Connection's constructor leaves it with.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        return new MyConnection();
    }

    /**
     * Failures are left entirely to the base class; no state is kept here to clean up.
     */
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    /**
     * A handover in either direction is served exactly like a normal call, ignoring the source
     * account handle.
     */
    @Override
    public Connection onCreateIncomingHandoverConnection(PhoneAccountHandle fromPhoneAccountHandle,
                                                         ConnectionRequest request) {
        return new MyConnection();
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        return new MyConnection();
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingHandoverConnection(PhoneAccountHandle fromPhoneAccountHandle,
                                                         ConnectionRequest request) {
        return new MyConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandoverFailed(ConnectionRequest request, int error) {
        super.onHandoverFailed(request, error);
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the enclosing service.
     * Answer, reject, hold, DTMF and disconnect events all reach Connection's own implementation
     * unchanged.
     */
    public class MyConnection extends Connection {
        @Override
        public void onAbort() {
            super.onAbort();
        }

        @Override
        public void onAnswer() {
            super.onAnswer();
        }

        /**
         * Audio route changes, such as switching to the speaker, arrive here and go straight to
         * the base class.
         */
        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            super.onCallAudioStateChanged(state);
        }

        @Override
        public void onCallEvent(String event, Bundle extras) {
            super.onCallEvent(event, extras);
        }

        @Override
        public void onDisconnect() {
            super.onDisconnect();
        }

        @Override
        public void onHandoverComplete() {
            super.onHandoverComplete();
        }

        @Override
        public void onHold() {
            super.onHold();
        }

        @Override
        public void onPlayDtmfTone(char c) {
            super.onPlayDtmfTone(c);
        }

        @Override
        public void onReject() {
            super.onReject();
        }

        @Override
        public void onShowIncomingCallUi() {
            super.onShowIncomingCallUi();
        }

        @Override
        public void onUnhold() {
            super.onUnhold();
        }

        /**
         * This video-state overload is separate from the no-argument onAnswer above, and both
         * defer to the base class.
         */
        @Override
        public void onAnswer(int videoState) {
            super.onAnswer(videoState);
        }
    }

}
