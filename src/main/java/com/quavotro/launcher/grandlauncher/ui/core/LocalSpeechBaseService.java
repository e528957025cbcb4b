/*
 * Connects this local service to the voice-assistant app's remote speech service over AIDL and
 * relays its speaker and recognizer callbacks to registered listeners. startSpeaker calls
 * startRemoteService, which starts and binds the remote service and hands it two
 * SpeechServiceReceivers. When the binding connects, serviceConnection stores the ISpeechService,
 * builds the RemoteSpeaker and, if a start was pending, starts it. A recognizer can only be
 * started once that speaker exists. Recognition start and finish acquire and release a wake lock.
 * onDestroy tears everything down.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.base.RecognizerListener;
import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteRecognizer;
import com.quavotro.lib.speech.remote.core.RemoteSpeaker;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.remote.core.SpeechServiceReceiver;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

// Common class for hosting the remote speech service as an internal lifecycle.
public class LocalSpeechBaseService extends Service implements SpeakerListener, RecognizerListener {

    private static final String TAG = "LocalSpeechService";
    /**
     * Callbacks walk these lists with ArrayList iterators, so a listener that adds or removes
     * itself from inside a callback makes the iterator throw ConcurrentModificationException.
     */
    private Collection<SpeakerListener> listenersSpeaker = new ArrayList<SpeakerListener>();
    private Collection<RecognizerListener> listenersRecognizer = new ArrayList<RecognizerListener>();
    protected RemoteRecognizer recognizer;
    protected RemoteSpeaker speaker;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Both SpeechServiceReceivers are built with this main-looper handler, which is the handler
     * they use to deliver result bundles.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected ISpeechService mSpeechService;
    protected boolean isServiceBound;
    /**
     * startSpeaker sets this while the service is unbound. onServiceConnected consumes it once,
     * and every failure path in startSpeaker and startRemoteService clears it so a later
     * connection does not start speech unasked.
     */
    protected boolean canStartSpeakerAfterServiceConnect;
    private SpeechServiceReceiver receiverSpeaker;
    private SpeechServiceReceiver receiverRecognizer;

    /**
     * Builds the wake lock only once, guarded by the null check. startWakeLock has no null check,
     * so onCreate must run this before any recognition starts.
     */
    private void initPower() {
        if (this.powerManager == null) {
            this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = this.powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            // Without reference counting, one release frees the lock however many times it was
            // acquired, which pairs with the isHeld checks in startWakeLock and stopWakeLock.
            this.wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Each call replaces both receivers with new objects. The forwarding listeners read the
     * speaker and recognizer fields at delivery time, so a result that arrives after
     * destroySpeaker or destroyRecognizer is dropped.
     */
    private void initReceivers() {

        this.receiverSpeaker = new SpeechServiceReceiver(this.handler);
        this.receiverSpeaker.setListener(new SpeechServiceReceiver.Listener() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (speaker != null) {
                    speaker.runSpeakerResult(resultCode, resultData);
                }
            }
        });

        this.receiverRecognizer = new SpeechServiceReceiver(this.handler);
        this.receiverRecognizer.setListener(new SpeechServiceReceiver.Listener() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (recognizer != null) {
                    recognizer.runRecognizerResult(resultCode, resultData);
                }
            }
        });
    }

    /**
     * Built lazily from whatever binder mSpeechService holds at that moment. It is then reused
     * until destroyRecognizer, unbindService or a disconnection sets the field to null.
     */
    private void initRecognizer() {
        if (this.recognizer == null) {
            this.recognizer = new RemoteRecognizer(this.mSpeechService);
            this.recognizer.setListenerRecognizer(this);
            this.recognizer.setReceiverRecognizer(this.receiverRecognizer);
        }
    }

    /**
     * Unlike initRecognizer, this always replaces the speaker. It is reached through
     * initSpeakerFor from onServiceConnected, so each new binder gets a new speaker.
     */
    private void initSpeaker() {
        speaker = new RemoteSpeaker(mSpeechService);
        speaker.setListenerSpeaker(this);
        speaker.setReceiverSpeaker(this.receiverSpeaker);
    }

    public void addListenerRecognizer(SpeechBaseActivity listener) {
        if (!this.listenersRecognizer.contains(listener)) {
            this.listenersRecognizer.add(listener);
        }
    }

    public synchronized void addListenerSpeaker(SpeakerListener speakerListener) {
        if (!this.listenersSpeaker.contains(speakerListener)) {
            this.listenersSpeaker.add(speakerListener);
        }
    }

    /**
     * Throws NullPointerException if the service has not connected yet, because speaker is created
     * only in onServiceConnected. getCurrentSearchName, hasPermissions, resumeRecognizer and
     * showDialogPermissions share the same precondition on recognizer.
     */
    public boolean cancelSpeaker() {
        return speaker.cancelSpeaker();
    }

    public void destroyRecognizer() {
        if (this.recognizer != null) {
            this.recognizer.setListenerRecognizer(null);
            this.recognizer.setReceiverRecognizer(null);
            this.recognizer = null;
        }
    }

    /**
     * Clears each receiver's forwarding listener before dropping the reference.
     */
    public void destroyResultReceivers() {
        if (this.receiverSpeaker != null) {
            this.receiverSpeaker.setListener(null);
            this.receiverSpeaker = null;
        }

        if (this.receiverRecognizer != null) {
            this.receiverRecognizer.setListener(null);
            this.receiverRecognizer = null;
        }
    }

    /**
     * Breaks the speaker's links to this service, its receiver and its context before dropping it.
     */
    public void destroySpeaker() {
        if (this.speaker != null) {
            this.speaker.setListenerSpeaker(null);
            this.speaker.setReceiverSpeaker(null);
            this.speaker.setContext(null);
            this.speaker = null;
        }
    }

    public String getCurrentSearchName() {
        return this.recognizer.getCurrentSearchName();
    }

    public ISpeechService getService() {
        return mSpeechService;
    }

    public boolean hasPermissions() {
        return this.recognizer.hasPermissions();
    }

    public boolean isRecognizerPermissionsGranted() {
        // Null-safe counterpart of hasPermissions; it returns false when no recognizer has been
        // created yet.
        return this.recognizer != null && this.recognizer.hasPermissions();
    }

    public boolean isRecognizerRunning() {
        return this.recognizer != null && this.recognizer.isRecognizerRunning();
    }

    public boolean isServiceBound() {
        return this.isServiceBound;
    }

    public boolean isSpeakerRunning() {
        return speaker != null && speaker.isRunning();
    }

    public boolean isTalking() {
        return speaker != null && speaker.isTalking();
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent intent) {
        // Copies the field to a local first, so the speaker that is null-checked is the same one
        // that gets called.
        BaseSpeaker baseSpeaker = this.speaker;
        if (baseSpeaker != null) {
            baseSpeaker.onActivityResult(context, requestCode, resultCode, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initReceivers();
        this.initPower();
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock, detaches the receivers and drops the speaker and recognizer
        // before unbinding. unbindService(this) does nothing if mSpeechService is already null.
        // The remote service is only unbound here, not stopped.
        this.stopWakeLock();
        this.destroyResultReceivers();
        this.destroySpeaker();
        this.destroyRecognizer();
        this.unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onRecognitionError(int errLevel, Object[] tag) {
        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionError(errLevel, tag);
        }
    }

    @Override
    public void onRecognitionFinished() {
        // Releases the wake lock taken in onRecognitionStarted before the listeners hear that
        // recognition finished.
        this.stopWakeLock();

        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionFinished();
        }
    }

    @Override
    public void onRecognitionPartialResult(String text) {
        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionPartialResult(text);
        }
    }

    @Override
    public void onRecognitionResult(String text) {
        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionResult(text);
        }
    }

    @Override
    public void onRecognitionStarted() {
        // Keeps the device awake and the screen on for as long as recognition runs.
        this.startWakeLock();

        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionStarted();
        }
    }

    @Override
    public void onRecognitionSwitch(String searchName) {
        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionSwitch(searchName);
        }
    }

    @Override
    public void onRecognitionTimeout() {
        for (RecognizerListener listener : this.listenersRecognizer) {
            listener.onRecognitionTimeout();
        }
    }

    @Override
    public void onSpeakerError(int errLevel, Object tag) {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerError(errLevel, tag);
        }
    }

    @Override
    public void onSpeakerFinished() {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerFinished();
        }
    }

    @Override
    public void onSpeakerInitiated() {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerInitiated();
        }
    }

    @Override
    public void onSpeakerStarted() {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerStarted();
        }
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerTalkDone(utteranceId);
        }
    }

    @Override
    public void onSpeakerTalkStart(String utteranceId) {
        for (SpeakerListener listener : listenersSpeaker) {
            listener.onSpeakerTalkStart(utteranceId);
        }
    }

    public void pauseRecognizer() {
        if (this.recognizer != null) {
            this.recognizer.pauseRecognizer();
        }
    }

    public synchronized void removeListenerRecognizer(RecognizerListener listener) {
        this.listenersRecognizer.remove(listener);
    }

    public void removeListenerSpeaker(SpeakerListener speakerListener) {
        this.listenersSpeaker.remove(speakerListener);
    }

    public void resumeRecognizer(String searchName) {
        this.recognizer.resumeRecognizer(searchName);
    }

    public void showDialogPermissions() {
        this.recognizer.showDialogPermissions();
    }

    /**
     * A speaker exists only after the service has connected, so without one this reports error
     * level 3 to the recognizer listeners and returns. contentRoot stays null unless the models
     * directory under the external package directory exists.
     */
    public void startRecognizer(String searchName) {
        // Speaker
        if (speaker == null) {
            this.onRecognitionError(3, null);
            return;
        }

        // Recognizer
        this.initRecognizer();

        final String dirExternal = UtilFileAndroid.getDirExternalPackage(this) + "models";

        String contentRoot = null;
        if (!TextUtils.isEmpty(dirExternal)) {
            final File contentDir = new File(dirExternal);
            if (contentDir.exists()) {
                contentRoot = contentDir.getPath();
            }
        }

        this.recognizer.initRecognizer(this, contentRoot, -10, searchName);
    }

    /**
     * Runs three checks in turn, each with its own error to the speaker listeners. If the app is
     * missing it reports 51. If the installed check with 30L fails it reports 53. If binding is
     * rejected or throws SecurityException or IllegalStateException it reports 50. A true result
     * means only that binding was accepted; the service connects later in onServiceConnected.
     */
    public boolean startRemoteService() {
        if (UtilSystemAndroid.isAppExists(this, RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT)) {
            if (UtilSystemAndroid.isAppInstalled(this, RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, 30L)) {
                boolean success;
                try {
                    // The start request is sent on every call, even when already bound. Only the
                    // bind step below is skipped in that case.
                    UtilSystemAndroid.startService(this, RemoteUtils.getIntentService());

                    if (!this.isServiceBound) {
                        initReceivers();
                        this.isServiceBound = RemoteUtils.bindService(this, serviceConnection, this.receiverSpeaker, receiverRecognizer);
                    }

                    success = this.isServiceBound;
                } catch (final SecurityException | IllegalStateException e) {
                    Log.w(TAG, "Unable to start or bind voice assistant service", e);
                    this.canStartSpeakerAfterServiceConnect = false;
                    onSpeakerError(50, null);
                    return false;
                }

                if (success) {
                    return true;
                } else {
                    this.canStartSpeakerAfterServiceConnect = false;
                    Log.w(TAG, "Voice assistant service binding was rejected");
                    onSpeakerError(50, null);
                }
            } else {
                onSpeakerError(53, null);
            }
        } else {
            // Remote app is not installed
            onSpeakerError(51, null);
        }

        return false;
    }

    /**
     * Example from unbound: the flag is set, and startRemoteService returns true, so this returns
     * true. Later onServiceConnected builds the speaker, clears the flag and calls this again.
     * That call takes the bound branch and starts the speaker with the application context.
     * Clearing the flag first keeps that second call from looping.
     */
    public boolean startSpeaker() {
        if (!isServiceBound) {
            this.canStartSpeakerAfterServiceConnect = true;
            if (!startRemoteService()) {
                this.canStartSpeakerAfterServiceConnect = false;
                return false;
            }
        } else {
            if (speaker == null) {
                return false;
            }

            speaker.startSpeaker(getApplicationContext(), false);
        }

        return true;
    }

    /**
     * Assumes onCreate has already created the wake lock.
     */
    public void startWakeLock() {
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    /**
     * Ends the remote recognition session but keeps the recognizer object, so the next
     * startRecognizer reuses it rather than building a new one.
     */
    public void stopRecognizer(boolean withSpeaker) {
        if (this.recognizer != null) {
            this.recognizer.destroyRecognizer();
        }

        if (withSpeaker) {
            this.stopSpeaker();
        }
    }

    /**
     * Unbinds and stops the remote speech service.
     */
    public boolean stopService(Context context) {
        // Acts only when a live binding exists, and returns false otherwise. Binding in
        // startRemoteService is made from this service, and unbinding goes through the context
        // passed here. The remote service is stopped only after it is unbound.
        if (this.isServiceBound && this.mSpeechService != null) {
            unbindService(context);
            this.isServiceBound = false;

            context.stopService(RemoteUtils.getIntentService());
            this.mSpeechService = null;

            return true;
        }

        return false;
    }

    public void stopSpeaker() {
        if (speaker != null) {
            speaker.stopSpeaker();
        }
    }

    public void stopWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    public void talk(String text, boolean withNotification) {
        if (speaker != null) {
            this.speaker.talk(text, withNotification);
        }
    }

    /**
     * Guarded by mSpeechService, so only the first call after connecting unbinds. Later calls do
     * nothing.
     */
    public synchronized void unbindService(Context context) {
        if (mSpeechService != null) {
            context.unbindService(serviceConnection);
            this.mSpeechService = null;
            this.isServiceBound = false;
            this.destroySpeaker();
            this.destroyRecognizer();
        }
    }

    /**
     * Connection sets the bound flag, wraps the binder and builds the speaker. Disconnection drops
     * the binder, speaker and recognizer without detaching their listeners or receivers.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set here as well as in startRemoteService so a repeated connection also marks the
            // service bound.
            isServiceBound = true;
            mSpeechService = ISpeechService.Stub.asInterface(service);

            // Builds the speaker before the pending start below, since startSpeaker returns false
            // when speaker is null.
            initSpeakerFor(LocalSpeechBaseService.this);

            if (canStartSpeakerAfterServiceConnect) {
                canStartSpeakerAfterServiceConnect = false;
                startSpeaker();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
            mSpeechService = null;
            speaker = null;
            recognizer = null;
        }
    };

    /**
     * Static route to the private initSpeaker, used by the anonymous connection callback.
     */
    public static void initSpeakerFor(LocalSpeechBaseService listener) {
        listener.initSpeaker();
    }
}
