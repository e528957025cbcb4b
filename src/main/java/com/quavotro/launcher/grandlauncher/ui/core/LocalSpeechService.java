/*
 * Runs a worker thread that drains a queue of speech actions: announcing an incoming caller,
 * lowering or restoring the ringer, and stopping speaker and recognizer. The same thread ends the
 * service after the screen has been off for a while. Broadcast receivers feed it: call-state
 * broadcasts queue or drop call actions and pause or resume the recognizer, screen-off arms a
 * delayed stop, screen-on cancels it, and volume changes refresh the remembered volume levels. The
 * queue, the running flag and the delayed-stop fields are guarded by the sync monitor, whose
 * notify wakes the worker from its timed wait. Speaker callbacks lower ringer and call volume
 * while a caller is announced and restore the remembered levels afterwards, and bound clients can
 * register a listener that is told when the worker shuts the service down.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;

import java.util.ArrayList;

public class LocalSpeechService extends LocalSpeechBaseService implements Runnable {

    private static final String TAG = "LocalSpeechService";

    private static final String CHANNEL_ID = "channel_speech";

    private static final String CHANNEL_NAME = "Example Speech Service";

    /**
     * Wait between queue passes when nothing special is pending; getCurrentSleep picks the
     * one-second value below instead while the phone rings, so call announcements fall due sooner.
     */
    private static final long DEFAULT_TIME_MILLIS_SLEEP_SERVICE = 5000;
    private static final long TIME_MILLIS_SLEEP_SERVICE_PHONE_RINGING = 1000;

    /**
     * Time after screen-off before the worker ends the service, unless screen-on cancels it first.
     */
    private static final long DELAY_MILLIS_STOP_SERVICE = 10000;

    /**
     * Wait used while a delayed stop is armed, so its 10 s deadline is checked about twice a
     * second.
     */
    private static final long TIME_MILLIS_STOP_DELAYED = 500;

    private static final int SERVICE_NOTIFICATION_ID = 6532;

    /**
     * The worker holds this monitor for its whole loop and releases it only inside sync.wait, so
     * synchronized calls from other threads run only while the worker waits.
     */
    private final Object sync = new Object();

    private Thread thread;

    private BroadcastReceiver receiverLocal;
    private BroadcastReceiver receiverSystem;

    /**
     * Keeps the worker loop alive; run sets it true, and stop or an elapsed delayed stop clears
     * it.
     */
    private boolean canRunning;

    /**
     * True from startStopServiceDelayed until cancelStopServiceDelayed or until runStopDelayed
     * sees the deadline pass.
     */
    private boolean canStopServiceDelayed;

    private long startTimeMillisStopServiceDelayed;
    private long maxTimeMillisStopServiceDelayed;

    /**
     * Last state from a call-state broadcast; isPhoneRinging and isPhoneStarted read only this
     * field.
     */
    private int statePhoneCall = InCallServiceImpl.STATE_NONE;

    /**
     * Remembered so the catch in runActions can still finish an action whose runAction threw.
     */
    private SpeechAction actionInProgress;

    /**
     * Holds at most one action per type, a rule kept by addActionToQueue.
     */
    private final ArrayList<SpeechAction> actions = new ArrayList<>();

    private Handler handler;

    private LocalPreferences pref;

    private AudioManager audioManager;
    private UtilAudio audio;

    /**
     * Levels restored after an announcement; they are refreshed on audio init, when ringing starts
     * with incoming-call voice enabled, and on volume changes while not ringing.
     */
    private int volumeLevelMusicBeforeOff;
    private int volumeLevelRingBeforeOff;
    private int volumeLevelCallBeforeOff;

    /**
     * Created on the first bind and reused for later binds.
     */
    private IBinder binder;

    /**
     * Called on the worker thread once its loop has exited, before speaker and recognizer are
     * destroyed.
     */
    public static interface StopServiceListener {

        public void onStopService();
    }

    /**
     * Each setStopListener replaces the single stored listener; clear drops it.
     */
    public class LocalBinder extends Binder {

        public LocalSpeechService getService() {

            return LocalSpeechService.this;
        }

        public void clear() {

            LocalSpeechService.this.listenerStop = null;
        }

        public void setStopListener(StopServiceListener listener) {

            LocalSpeechService.this.listenerStop = listener;
        }
    }

    private StopServiceListener listenerStop;
    /**
     * Set when talk switches to the speakerphone during a call, so onSpeakerTalkDone switches it
     * back only once.
     */
    private boolean canTurnOffAudioSpeaker;

    /**
     * If an action of the same type is queued, the new one replaces it only when isUpdate is true,
     * and is dropped otherwise. Only a real addition wakes the worker.
     */
    private void addActionToQueue(SpeechAction action) {

        synchronized (sync) {

            boolean updated = false;

            // Actions of the same type are not duplicated in the queue
            // Actions with same type can be updated if SpeechAction.isUpdate() is true
            for (int i = 0; i < actions.size(); i++) {

                SpeechAction actionCurrent = actions.get(i);
                if (actionCurrent.getType() == action.getType()) {

                    updated = true;

                    if (action.isUpdate()) {

                        // Restarting the start time makes a replaced delayed action wait its full
                        // delay again.
                        action.setTimeMillisStart(System.currentTimeMillis());
                        actions.set(i, action);
                    }

                    break;
                }
            }

            if (!updated) {

                actions.add(action);
                notifyThread();
            }
        }
    }

    /**
     * The broadcast's volume values are ignored and the current level is read back from audio.
     * Nothing is stored while ringing, so the level 1 set during an announcement is never saved as
     * the level to restore.
     */
    private void onActionVolumeChanged(int streamType, int volume, int volumeOld) {

        if (isPhoneRinging()) {

            // the user can change the volume level (do not override that value)

        } else if (streamType == AudioManager.STREAM_MUSIC) {

            setVolumeLevelMusicBeforeOff(audio.getVolumeLevelMusic());

        } else if (streamType == AudioManager.STREAM_RING) {

            setVolumeLevelRingBeforeOff(audio.getVolumeLevelRing());

        } else if (streamType == AudioManager.STREAM_VOICE_CALL) {

            setVolumeLevelCallBeforeOff(audio.getVolumeLevelVoiceCall());
        }
    }

    /**
     * Accept and reject end the announcement the same way as a finished incoming call.
     */
    private void onCallAccept() {

        runIncomingCallFinished();
    }

    private void onCallReject() {

        runIncomingCallFinished();
    }

    /**
     * States without a case, such as STATE_NONE, only update statePhoneCall in the receiver.
     */
    private void onPhoneCallStateChanged(int state, String phoneNumber) {

        switch (state) {

            case InCallServiceImpl.STATE_INCOMING_FINISHED:

                runIncomingCallFinished();
                break;

            case InCallServiceImpl.STATE_INCOMING_STARTED:

                // Once the incoming call is under way, pending announcement and ringer actions are
                // dropped so none of them runs during the call.
                removeActionFromQueue(SpeechAction.Type.TALK_INCOMING_CALL);
                removeActionFromQueue(SpeechAction.Type.RINGER_OFF);
                removeActionFromQueue(SpeechAction.Type.RINGER_ON);
                runPauseRecognizer();
                break;

            case InCallServiceImpl.STATE_INCOMING_MISSED:

                removeActionFromQueue(SpeechAction.Type.TALK_INCOMING_CALL);
                runResumeRecognizer();
                break;

            // incoming call ringing:
            case InCallServiceImpl.STATE_INCOMING_RINGING:

                runIncomingRinging(phoneNumber);
                break;

            case InCallServiceImpl.STATE_OUTGOING_FINISHED:

                runResumeRecognizer();
                break;

            case InCallServiceImpl.STATE_OUTGOING_STARTED:

                runPauseRecognizer();
                break;
        }
    }

    /**
     * Screen-off always arms the delayed stop of the whole service. Speaker and recognizer are
     * queued for stopping only when neither voice feature is enabled.
     */
    private void onScreenOff() {

        if (pref.isEnabledVoiceForUI()) {

            talk(pref.getStringCustom(R.string.gl_screen_off), true);
        }

        if (pref.isEnabledVoiceForUI() || pref.isEnabledVoiceIncomingCalls()) {

            // voice features are enabled: keep speaker and recognizer

        } else {

            addActionToQueue(SpeechAction.stopSpeakerAndRecognizer());
        }

        startStopServiceDelayed(DELAY_MILLIS_STOP_SERVICE);
    }

    /**
     * Also drops a speaker and recognizer stop that screen-off queued but the worker has not yet
     * run.
     */
    private void onScreenOn() {

        cancelStopServiceDelayed();
        removeActionFromQueue(SpeechAction.Type.STOP_SPEAKER_AND_RECOGNIZER);
    }

    private void runIncomingCallFinished() {

        removeActionFromQueue(SpeechAction.Type.TALK_INCOMING_CALL);
        runResumeRecognizer();
    }

    private void runPauseRecognizer() {

        if (isRecognizerRunning()) {

            pauseRecognizer();
        }
    }

    /**
     * Resumes only when the preference flag is on and the recognizer is running, keeping its
     * current search.
     */
    private void runResumeRecognizer() {

        if (pref.isFlagRecognizerOn()) {

            if (isRecognizerRunning()) {

                resumeRecognizer(recognizer.getCurrentSearchName());
            }
        }
    }

    /**
     * In these volume helpers, On restores the matching remembered level and Off sets the stream
     * to 1, not 0. In silent mode both do nothing.
     */
    private void runVolumeCallOn() {

        if (!pref.isModeSilent()) {

            audio.setVolumeLevelVoiceCall(volumeLevelCallBeforeOff, true);
        }
    }

    private void runVolumeMusicOn() {

        if (!pref.isModeSilent()) {

            audio.setVolumeLevelMusic(volumeLevelMusicBeforeOff, true);
        }
    }

    private void runVolumeRingerOn() {

        if (!pref.isModeSilent()) {

            audio.setVolumeLevelRing(volumeLevelRingBeforeOff, true);
        }
    }

    private void runVolumeRingerOff() {

        if (!pref.isModeSilent()) {

            audio.setVolumeLevelRing(1, true);
        }
    }

    private void runVolumeVoiceCallOff() {

        if (!pref.isModeSilent()) {

            audio.setVolumeLevelVoiceCall(1, true);
        }
    }

    /**
     * Null is ignored, which covers the catch in runActions when the exception comes before
     * actionInProgress is assigned.
     */
    private void finishAction(SpeechAction action) {

        if (action != null) {

            // periodic actions stay in the queue and restart their timer
            if (action.isPeriodic()) {

                action.setTimeMillisStart(System.currentTimeMillis());

            } else {
                // Removing by type works because the queue holds at most one action per type.
                removeActionFromQueue(action.getType());
            }

            actionInProgress = null;
        }
    }

    /**
     * Cancels the service notification 5 s after initService posted it, on the main thread.
     */
    private void hideServiceNotification() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                UtilSystemAndroid.
                        cancelNotification(LocalSpeechService.this, SERVICE_NOTIFICATION_ID, CHANNEL_ID);
            }
        }, 5 * 1000);
    }

    /**
     * Runs once; the first reads fill all three remembered levels, so a restore has a value even
     * before any ringing.
     */
    private void initAudioManager() {

        if (audioManager == null) {

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            audio = new UtilAudio(LocalSpeechService.this, handler, audioManager);

            setVolumeLevelMusicBeforeOff(audio.getVolumeLevelMusic());
            setVolumeLevelRingBeforeOff(audio.getVolumeLevelRing());
            setVolumeLevelCallBeforeOff(audio.getVolumeLevelVoiceCall());
        }
    }

    /**
     * The listener added here is removed in onDestroy.
     */
    private void initPreferences() {

        if (pref == null) {
            pref = new LocalPreferences(this);
            pref.addChangeListener();
        }
    }

    /**
     * The null check keeps repeated start commands from creating a second worker; run resets
     * thread when it exits, so a later start creates a new one.
     */
    private void initThread() {

        if (thread == null) {
            thread = new Thread(this);
            thread.setName(TAG);
            thread.start();
        }
    }

    /**
     * Each receiver object is created once and reused, but the filters are registered again on
     * every call.
     */
    private void registerBroadcastReceivers() {

        if (receiverLocal == null) {

            receiverLocal = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent != null) {

                        String action = intent.getAction();

                        if ("com.quavotro.intent.action.CALL_STATE_CHANGED".equals(action)) {

                            int state = intent.getIntExtra("com.quavotro.intent.extra.state", InCallServiceImpl.STATE_NONE);
                            String phoneNumber = intent.getStringExtra("com.quavotro.intent.extra.phone_number");

                            // Stored before dispatch so the handlers' isPhoneRinging and
                            // isPhoneStarted checks already see the new state.
                            statePhoneCall = state;
                            onPhoneCallStateChanged(state, phoneNumber);

                        } else if (InCallServiceImpl.ACTION_CALL_ACCEPT.equals(action)) {

                            onCallAccept();

                        } else if (InCallServiceImpl.ACTION_CALL_REJECT.equals(action)) {

                            onCallReject();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavotro.intent.action.CALL_STATE_CHANGED");
        filter.addAction(InCallServiceImpl.ACTION_CALL_ACCEPT);
        filter.addAction(InCallServiceImpl.ACTION_CALL_REJECT);

        UtilSystemAndroid.registerBroadcastReceiver(this, receiverLocal, filter, false);

        if (receiverSystem == null) {

            receiverSystem = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                        onScreenOff();

                    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {

                        onScreenOn();

                    } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {

                        // A missing stream type gives -1, which matches no branch in
                        // onActionVolumeChanged.
                        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                        int volumeOld = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);

                        onActionVolumeChanged(streamType, volume, volumeOld);

                    } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    }
                }
            };
        }

        IntentFilter filterSys = new IntentFilter();
        filterSys.addAction(Intent.ACTION_SCREEN_ON);
        filterSys.addAction(Intent.ACTION_SCREEN_OFF);
        filterSys.addAction("android.media.VOLUME_CHANGED_ACTION");
        filterSys.addAction(Intent.ACTION_MEDIA_BUTTON);

        UtilSystemAndroid.registerBroadcastReceiver(this, receiverSystem, filterSys, true);
    }

    /**
     * Removes only the first action of the type; the break also stops the for-each right after the
     * list was changed.
     */
    private void removeActionFromQueue(SpeechAction.Type type) {

        synchronized (sync) {

            for (SpeechAction action : actions) {

                if (action.getType() == type) {
                    actions.remove(action);
                    break;
                }
            }
        }
    }

    /**
     * Types without a case return false, but the caller ignores the result and still finishes the
     * action.
     */
    private boolean runAction(SpeechAction action) {

        boolean hasRun = true;

        switch (action.getType()) {

            case TALK_INCOMING_CALL: {

                runIncomingCall(action);
                break;
            }

            case RINGER_OFF: {

                runVolumeRingerOff();
                break;
            }

            case RINGER_ON: {

                runVolumeRingerOn();
                break;
            }

            case STOP_SPEAKER_AND_RECOGNIZER: {

                runStopSpeakerAndRecognizer();
                break;
            }

            default: {

                hasRun = false;
                break;
            }
        }

        return hasRun;
    }

    /**
     * Called on the worker with sync held. A delayed or periodic action runs on the first pass
     * after its start time plus delay; for example, an action started at t with a 3000 ms delay
     * runs on the first pass after t+3000, which while ringing can be up to about a second later.
     */
    private void runActions() {

        // copy the queue: finished actions are removed from it while iterating
        ArrayList<SpeechAction> actionsRunning = new ArrayList<>();
        actionsRunning.addAll(actions);

        for (SpeechAction action : actionsRunning) {

            try {

                // actions without period or delay run immediately
                if (action.isPeriodic() || action.hasDelay()) {

                    if (UtilDate.isTimeElapsed(action.getTimeMillisStart(), action.getTimeMillisDelay(), true)) {

                        actionInProgress = action;
                        runAction(action);
                        finishAction(action);
                    }

                } else {

                    actionInProgress = action;
                    runAction(action);
                    finishAction(action);
                }

            } catch (Throwable exc) {

                exc.printStackTrace();
                // A failing one-shot action is still removed, instead of being retried on every
                // pass.
                finishAction(actionInProgress);
            }
        }
    }

    /**
     * The queued phone number may be null; UtilContacts turns it into the spoken name. Nothing is
     * spoken unless incoming-call voice is on and the speaker is running.
     */
    private void runIncomingCall(SpeechAction action) {

        if (pref.isModeSilent()) {

            // not talking in silent mode
            return;
        }

        if (pref.isEnabledVoiceIncomingCalls() && isSpeakerRunning()) {

            String phoneNumber = null;
            if (action.getValue() != null) {
                phoneNumber = (String) action.getValue();
            }

            String contactNameHumanReadable = UtilContacts.getContactNameHumanReadable(pref, phoneNumber, false, false);
            talk(contactNameHumanReadable, false);
        }
    }

    /**
     * Fires once the deadline passes: it clears canRunning and the delayed-stop fields and returns
     * true so the loop exits. A delay of 0 never fires.
     */
    private boolean runStopDelayed() {

        if (canStopServiceDelayed) {

            if (maxTimeMillisStopServiceDelayed > 0) {

                if (UtilDate.isTimeElapsed(startTimeMillisStopServiceDelayed, maxTimeMillisStopServiceDelayed)) {

                    canRunning = false;
                    canStopServiceDelayed = false;
                    maxTimeMillisStopServiceDelayed = 0;
                    return true;
                }
            }
        }

        return false;
    }

    private void runStopService() {

        if (listenerStop != null) {

            listenerStop.onStopService();
        }
    }

    /**
     * Also used during shutdown at the end of run; each part is stopped only if it is running.
     */
    private boolean runStopSpeakerAndRecognizer() {

        if (isRecognizerRunning()) {
            stopRecognizer(false);
        }

        if (isSpeakerRunning()) {
            stopSpeaker();
        }

        return false;
    }

    private void setVolumeLevelCallBeforeOff(int value) {

        volumeLevelCallBeforeOff = value;
    }

    private void setVolumeLevelMusicBeforeOff(int value) {

        volumeLevelMusicBeforeOff = value;
    }

    private void setVolumeLevelRingBeforeOff(int value) {

        volumeLevelRingBeforeOff = value;
    }

    /**
     * Nulling the fields keeps a second call from unregistering the same receiver twice.
     */
    private void unregisterBroadcastReceivers() {

        if (receiverLocal != null) {
            unregisterReceiver(receiverLocal);
            receiverLocal = null;
        }

        if (receiverSystem != null) {
            unregisterReceiver(receiverSystem);
            receiverSystem = null;
        }
    }

    /**
     * Restarts the timer of the queued action of this type without moving it, so the next repeat
     * of an incoming-call announcement waits its full delay.
     */
    private void updateActionInQueue(SpeechAction.Type type) {

        synchronized (sync) {

            for (int i = 0; i < actions.size(); i++) {

                SpeechAction action = actions.get(i);

                if (action.getType() == type) {

                    action.setTimeMillisStart(System.currentTimeMillis());
                    break;
                }
            }
        }
    }

    /**
     * notifyThread re-enters sync, which Java allows, and wakes the worker so it returns to the
     * normal sleep length.
     */
    public void cancelStopServiceDelayed() {

        synchronized (sync) {

            canStopServiceDelayed = false;
            maxTimeMillisStopServiceDelayed = 0;

            notifyThread();
        }
    }

    /**
     * A pending delayed stop takes precedence over ringing; for example, screen-off while ringing
     * gives 500 ms, not 1000.
     */
    public long getCurrentSleep() {

        if (canStopServiceDelayed) {

            return TIME_MILLIS_STOP_DELAYED;
        }

        if (isPhoneRinging()) {

            return TIME_MILLIS_SLEEP_SERVICE_PHONE_RINGING;
        }

        return DEFAULT_TIME_MILLIS_SLEEP_SERVICE;
    }

    public boolean isPhoneRinging() {

        return statePhoneCall == InCallServiceImpl.STATE_INCOMING_RINGING;
    }

    public boolean isPhoneStarted() {

        return statePhoneCall == InCallServiceImpl.STATE_INCOMING_STARTED
                || statePhoneCall == InCallServiceImpl.STATE_OUTGOING_STARTED;
    }

    public boolean isStarted() {

        boolean isStarted;

        synchronized (sync) {

            isStarted = canRunning;
        }

        return isStarted;
    }

    public void notifyThread() {

        synchronized (sync) {

            sync.notify();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (binder == null) {

            binder = new LocalBinder();
        }

        return binder;
    }

    /**
     * The main-thread handler must exist before initAudioManager, which passes it to UtilAudio,
     * and before hideServiceNotification posts on it.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        handler = new Handler(getMainLooper());

        initPreferences();
        registerBroadcastReceivers();

        initAudioManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            UtilSystemAndroid.
                    initService(this, SERVICE_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME, R.drawable.ic_launcher, NotificationManager.IMPORTANCE_LOW);

            // remove the service notification after a delay
            hideServiceNotification();
        }
    }

    @Override
    public void onDestroy() {

        synchronized (sync) {
            // Emptied first so the worker loop, which also continues while actions remain, can
            // exit once stop clears canRunning.
            actions.clear();
        }

        audioManager = null;
        audio = null;

        pref.removeChangeListener();
        unregisterBroadcastReceivers();
        if (binder != null) {
            ((LocalBinder) binder).clear();
        }
        stopForeground(true);

        if (thread != null) {

            // Wakes the worker from its wait. The loop catches the interrupt and checks its
            // conditions again, which now let it exit.
            stop();
            thread.interrupt();
            thread = null;
        }

        binder = null;
        listenerStop = null;

        super.onDestroy();
    }

    @Override
    public void onRecognitionFinished() {

        super.onRecognitionFinished();

        // The ringer returns to its remembered level after each recognition.
        runVolumeRingerOn();
    }

    @Override
    public void onSpeakerFinished() {

        super.onSpeakerFinished();

        // Ends the worker loop, which then shuts the service down.
        stop();
    }

    /**
     * After each utterance, a ringing call's announcement timer restarts. During a call or
     * ringing, the speakerphone turned on by talk is switched off, and then ringer and call volume
     * are restored unless the mode is silent.
     */
    @Override
    public void onSpeakerTalkDone(String utteranceId) {

        super.onSpeakerTalkDone(utteranceId);

        if (isPhoneRinging()) {

            updateActionInQueue(SpeechAction.Type.TALK_INCOMING_CALL);
        }

        if (isPhoneStarted() || isPhoneRinging()) {

            if (canTurnOffAudioSpeaker) {

                canTurnOffAudioSpeaker = false;
                audio.setAudioSpeaker(false);
            }

        } else if (pref.isModeSilent()) {
        }

        runVolumeRingerOn();
        runVolumeCallOn();
    }

    @Override
    public void onSpeakerTalkStart(String utteranceId) {

        super.onSpeakerTalkStart(utteranceId);

        // lower ringer and call volume while the incoming call is announced
        if (isPhoneRinging()) {

            runVolumeRingerOff();
            runVolumeVoiceCallOff();
            updateActionInQueue(SpeechAction.Type.TALK_INCOMING_CALL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The worker is started here, not in onCreate, so a service that is only bound has no
        // running queue.
        initThread();

        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Checks the delayed stop, runs due actions and waits getCurrentSleep or until notified, all
     * under sync. After the loop, the same thread notifies the stop listener, stops and destroys
     * speaker and recognizer, releases the wake lock and result receivers, and finally calls
     * stopSelf.
     */
    @Override
    public void run() {

        canRunning = true;

        synchronized (sync) {

            while (actions.size() != 0 || canRunning) {

                try {

                    if (!runStopDelayed()) {

                        runActions();

                        if (canRunning) {
                            sync.wait(getCurrentSleep());
                        } else {

                            break;
                        }
                    } else {

                        break;
                    }

                } catch (InterruptedException exc) {

                    // the error is not important, in some situations the thread wait is interrupted
                    exc.printStackTrace();
                }
            }
        }

        stopService(this);

        runStopService();

        runStopSpeakerAndRecognizer();

        stopWakeLock();

        stopWakeLock();

        destroyResultReceivers();

        destroySpeaker();

        destroyRecognizer();

        Thread.currentThread().interrupt();
        thread = null;

        stopSelf();
    }

    /**
     * Takes the three volume levels before an announcement lowers them, then queues it; repeated
     * ringing broadcasts are dropped by the one-per-type rule.
     */
    public void runIncomingRinging(String phoneNumber) {

        if (pref.isEnabledVoiceIncomingCalls()) {

            setVolumeLevelMusicBeforeOff(audio.getVolumeLevelMusic());
            setVolumeLevelRingBeforeOff(audio.getVolumeLevelRing());
            setVolumeLevelCallBeforeOff(audio.getVolumeLevelVoiceCall());

            addActionToQueue(SpeechAction.talkIncomingCall(phoneNumber));
        }
    }

    /**
     * Calling again restarts the countdown from now; the notify switches the worker to the 500 ms
     * wait at once.
     */
    public void startStopServiceDelayed(long delayMillis) {

        synchronized (sync) {

            canStopServiceDelayed = true;
            maxTimeMillisStopServiceDelayed = delayMillis;
            startTimeMillisStopServiceDelayed = System.currentTimeMillis();

            notifyThread();
        }
    }

    /**
     * Only clears the flag and wakes the worker; the worker itself performs the shutdown.
     */
    public void stop() {

        synchronized (sync) {

            canRunning = false;

            notifyThread();
        }
    }

    /**
     * Without a speaker nothing happens. During a call or ringing, audio is routed to the
     * speakerphone and flagged so onSpeakerTalkDone can switch it back.
     */
    @Override
    public void talk(String text, boolean isMultipleTimeAnnouncement) {

        if (speaker != null) {

            if (isPhoneStarted() || isPhoneRinging()) {

                canTurnOffAudioSpeaker = true;
                audio.setAudioSpeaker(true);
            }

            super.talk(text, isMultipleTimeAnnouncement);
        }
    }
}
