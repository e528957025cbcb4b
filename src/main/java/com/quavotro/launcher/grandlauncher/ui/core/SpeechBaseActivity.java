/*
 * Adds spoken feedback and voice commands to the launcher's screens through a local speech
 * service. bindServiceRemoteSpeech binds that service, and once connected this activity registers
 * as its speaker and recognizer listener and starts the speaker. The speaker and recognizer
 * callbacks then show or hide a touch layer (alMain) laid over the main layout (rlMain). Each
 * touch on that layer is matched, by screen position, to the view beneath it: the first touch
 * reads the view aloud, a second touch on the same view followed by a lift clicks it, and holding
 * a button long enough long-clicks it. A repeating runnable on the shared handler watches finger
 * timing and resumes the paused recognizer once the finger has been gone for a while. Toasts are
 * spoken instead of shown while the speaker runs.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.installer.core.UpdateListenerAdapter;
import com.quavotro.installer.core.UpdateTask;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.core.Sounds;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.CallsListActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsListActivity;
import com.quavotro.lib.speech.base.RecognizerListener;
import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;

public class SpeechBaseActivity extends BaseActivity implements SpeakerListener, RecognizerListener {
    private static final String TAG = SpeechBaseActivity.class.getSimpleName();
    /**
     * Used both as the delay before the window header is read once the touch layer appears and as
     * the time after which playSound turns the call speakerphone back off.
     */
    protected static final long TIME_MILLIS_DELAY_VOICE_OPEN_WINDOW = 500;
    /**
     * Period of the repeating UI check, and also how long the finger must stay lifted or still
     * before its state is reset and the recognizer resumed.
     */
    private static final long TIME_MILLIS_DELAY_RESET_MOVE_FINGER = 2000;
    /**
     * A finger held on one button for at least this long fires onLongClick. The check runs every
     * TIME_MILLIS_DELAY_RESET_MOVE_FINGER, so the long click actually fires at the first check
     * after this time has passed.
     */
    private static final long TIME_MILLIS_DELAY_LONG_CLICK = 4000;
    /**
     * Minimum gap between two handled ACTION_MOVE events, and the delay before the recognizer
     * resumes after a finger reset.
     */
    private static final long MAX_TIME_MILLIS_ACTION_MOVE = 100;
    private static final long MAX_TIME_MILLIS_EMULATE_CLICK = 1000;

    /**
     * View last resolved under the finger. Touching a view with the same id again arms a simulated
     * click. While non-null, isFingerPressed reports true, even after the finger has lifted and
     * until the next reset.
     */
    private View viewMove;
    /**
     * Time of the last handled move or of the last lift. Zero means no reset is pending for the
     * periodic check.
     */
    private long timeMillisMove;
    /**
     * Start of the current hold, used to time the long click. It is zeroed on lift and on reset.
     */
    private long timeMillisActionDown;
    private long timeMillisSpeakerTalking;
    /**
     * Incremented on each ACTION_DOWN and decremented on each ACTION_UP of the touch layer.
     */
    private int counterActionDown;
    private boolean isActionDown;
    /**
     * Set when a touch lands on the same view as the previous one. runActionUp then clicks that
     * view.
     */
    private boolean canSimulateClick;
    /**
     * Re-armed on every ACTION_DOWN and cleared once a long click fires, so one hold gives at most
     * one long click.
     */
    private boolean canSimulateLongClick = true;
    /**
     * Local flag kept by the speaker callbacks: true from onSpeakerTalkStart until the talk
     * finishes, the speaker finishes, the speaker starts or an error occurs. The
     * isSpeakerTalking() method asks the service instead.
     */
    protected boolean isSpeakerTalking;
    protected String prefixWindow;

    protected boolean forceBindRemoteSpeech;
    /**
     * Non-null from the moment a bind is requested. Together with isServiceRemoteSpeechBound, it
     * stops a second bind while the first one is still pending.
     */
    private ServiceConnection connectionRemoteSpeech;
    protected LocalSpeechService serviceRemoteSpeech;
    private LocalSpeechService.LocalBinder binder;
    private boolean isServiceRemoteSpeechBound;
    /**
     * Null whenever the repeating UI check is not scheduled. startUpdateUIVoiceSpeaker relies on
     * this to avoid running two chains.
     */
    private Runnable runnableUpdateUIVoiceSpeaker;
    protected Sounds sounds;

    /**
     * Command words matched exactly against recognizer output in onRecognitionResult. They are
     * filled once by loadStringVoices.
     */
    private String strVoiceEnter;
    private String strVoiceLeft;
    private String strVoiceRight;
    private String strVoiceUp;
    private String strVoiceDown;

    private String strStart;
    private String strHelp;

    /**
     * Puts one space between every pair of characters, so "123" becomes "1 2 3" and the speech
     * engine reads each digit separately. An empty string stays empty.
     */
    private String addSpaces(String strText) {
        char[] arrChars = strText.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (char charNum : arrChars) {
            if (buffer.length() > 0) {
                buffer.append(" ");// Oddzielamy cyfry spacjami.
            }
            buffer.append(charNum);
        }
        return buffer.toString();
    }

    /**
     * Binds only when the trial has not expired and at least one of these holds: pForceBind, the
     * speaker flag together with voice for the UI or for incoming calls, or the recognizer flag.
     * Each bind also needs no existing binding or pending connection. After the trial expires, the
     * speaker flag is cleared and the trial dialog is shown once, because the flag is already gone
     * the next time.
     */
    private void bindServiceRemoteSpeech(boolean pForceBind) {
        if (isTrialExpired()) {
            if (pref.isFlagSpeakerOn()) {
                pref.removeFlagSpeakerOn();
                showDialogTrial(this, true);
            }
            return;
        }
        if ((pForceBind || (pref.isFlagSpeakerOn() && (pref.isEnabledVoiceForUI() || pref.isEnabledVoiceIncomingCalls())) || pref.isFlagRecognizerOn()) &&
                !isServiceRemoteSpeechBound && connectionRemoteSpeech == null) {
            connectionRemoteSpeech = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast to LocalBinder works only because the service returns its
                    // in-process binder.
                    LocalSpeechService.LocalBinder localBinder = (LocalSpeechService.LocalBinder) service;
                    serviceRemoteSpeech = localBinder.getService();
                    serviceRemoteSpeech.addListenerSpeaker(SpeechBaseActivity.this);
                    serviceRemoteSpeech.addListenerRecognizer(SpeechBaseActivity.this);
                    // The service is also started explicitly, so it keeps running under Android's
                    // started-service rules even after this activity unbinds.
                    if (!serviceRemoteSpeech.isStarted()) {
                        Intent intent = new Intent(SpeechBaseActivity.this, LocalSpeechService.class);
                        UtilSystemAndroid.startService(SpeechBaseActivity.this, intent);
                    }
                    isServiceRemoteSpeechBound = true;
                    binder = localBinder;
                    // Lets the service ask this activity to unbind itself through
                    // unbindServiceRemoteSpeech.
                    localBinder.setStopListener(new LocalSpeechService.StopServiceListener() {
                        @Override
                        public void onStopService() {
                            unbindServiceRemoteSpeech();
                        }
                    });
                    // Runs only after the listeners and the bound state are in place, because
                    // onSpeechServiceConnected immediately uses serviceRemoteSpeech.
                    onSpeechServiceConnected();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceRemoteSpeech.removeListenerSpeaker(SpeechBaseActivity.this);
                    serviceRemoteSpeech.removeListenerRecognizer(SpeechBaseActivity.this);
                    binder.setStopListener(null);
                    isServiceRemoteSpeechBound = false;
                    serviceRemoteSpeech = null;

                    onSpeechServiceDisconnected();
                }
            };
            Intent serviceIntent = new Intent(this, LocalSpeechService.class);
            serviceIntent.setAction("com.quavotro.intent.action.PLUGIN_VOICE_ASSISTANT");
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(serviceIntent, connectionRemoteSpeech, Context.BIND_AUTO_CREATE);
        }
    }

    private void destroySounds() {
        if (sounds != null) {
            sounds.destroy();
            sounds = null;
        }
    }

    /**
     * Depth-first search in child order. It returns the first visible, enabled non-group view
     * whose global visible rectangle contains the point. Disabled or hidden children are skipped,
     * together with their whole subtree. A ViewGroup is never returned itself, and a hidden group
     * yields null.
     */
    private static View findViewByPosition(View pView, int pX, int pY) {
        if (pView instanceof ViewGroup && pView.getVisibility() == View.VISIBLE) {
            ViewGroup vg = (ViewGroup) pView;
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                if ((child.getVisibility() == View.VISIBLE) && child.isEnabled()) {
                    View viewFound = findViewByPosition(child, pX, pY);
                    if (viewFound != null && viewFound.isEnabled() && viewFound.getVisibility() == View.VISIBLE) {
                        return viewFound;
                    }
                }
            }
            return null;
        } else {
            Rect rect = new Rect();
            pView.getGlobalVisibleRect(rect);
            if (pView.getVisibility() == View.VISIBLE && rect.contains(pX, pY)) {
                return pView;
            }
            return null;
        }
    }

    private void initSounds() {
        if (sounds == null) {
            sounds = new Sounds(this);
        }
    }

    /**
     * True only when idView equals the id of the view that findButtonById returns for idButton. If
     * no such view is found, the result is false.
     */
    private boolean isButton(int idButton, int idView) {
        View v = findButtonById(idButton, null);
        return v != null && idView == v.getId();
    }

    /**
     * Touches on the two lock-screen counter labels are treated like touching nothing, so they are
     * neither read aloud nor highlighted.
     */
    private boolean isIgnoredView(View pView) {
        if (pView != null) {
            return pView.getId() == R.id.tvCounterCallLock || pView.getId() == R.id.tvCounterSmsLock;
        }
        return false;
    }

    /**
     * Called by the repeating runnable every 2 s. With the finger lifted and a move or lift time
     * recorded, it waits until 2 s have passed since then, restores focus, resumes the recognizer
     * and resets the finger. For example, after a lift at 10.0 s the reset happens at the first
     * check after 12.0 s. With the finger held, it checks for the long click instead.
     */
    private void onUpdateUIVoiceSpeaker() {
        if (!isActionDown && timeMillisMove > 0) {
            if (UtilDate.isTimeElapsed(timeMillisMove, TIME_MILLIS_DELAY_RESET_MOVE_FINGER)) {
                if (isRecognizerRunning()) {
                    // Poniższy kod pozwala zapamiętać focus dla nowego widoku.
                    if (viewMove != null && viewMove instanceof Button) {
                        // Remembers the last touched button as focused, so the "enter" voice
                        // command and arrow navigation continue from the place the finger left.
                        idButtonFocused = viewMove.getId();
                    }
                    if (idButtonFocused != 0) {
                        setFocusableAll(R.id.rlMain, isRecognizerRunning());
                        setFocusable(idButtonFocused, true, false);
                    }

                    // When no speech is playing, the recognizer resumes after 100 ms regardless of
                    // other checks. When speech is playing, the delayed resume happens only if the
                    // speech has ended by then; otherwise onSpeakerTalkDone resumes it.
                    resumeRecognizerDelayed(MAX_TIME_MILLIS_ACTION_MOVE, !isSpeakerTalking());
                }
                resetMoveFinger();// Reset palca.
            }// else reset nie potrzebny.
            // Returns so that a single check never both resets the finger and fires a long click.
            return;
        }

        // Emulacja onLongClick dla przycisków.
        if (isActionDown && canSimulateLongClick &&
                UtilDate.isTimeElapsed(timeMillisActionDown, TIME_MILLIS_DELAY_LONG_CLICK)) {

            // Restarts the hold timer and disarms both flags, so the next long click needs a new
            // ACTION_DOWN.
            timeMillisActionDown = System.currentTimeMillis();
            isActionDown = false;
            canSimulateLongClick = false;
            if (viewMove != null && viewMove instanceof Button) {
                onLongClick(viewMove);
                // The highlight is removed before viewMove is cleared, because unselectLastButton
                // needs viewMove to find the highlighted button.
                resetMoveFinger(false);

                viewMove = null;
                playClick();
                vibrateClick();
            }
        }
    }

    private void playClick() {
        playSound(Sounds.Type.CLICK);
    }

    private void playDisabled() {
        playSound(Sounds.Type.DISABLED);
    }

    private void playEnabled() {
        playSound(Sounds.Type.ENABLED);
    }

    /**
     * During a phone call with the speakerphone off, turns the speakerphone on so the sound can be
     * heard, then switches it off again 500 ms later. Any failure is caught and printed, so a
     * sound error never reaches the caller.
     */
    private void playSound(final Sounds.Type pType) {
        try {
            boolean isStartPlay = false;
            if (isPhoneCallStarted() && !audio.isAudioSpeakerPhoneOn()) {
                audio.setAudioSpeaker(true);// Włącz głośnik przy rozmowie.
                isStartPlay = true;
            }

            initSounds();
            sounds.play(pType, levelVolume);

            if (isStartPlay) {
                final boolean canTurnOffSpeakers = isStartPlay;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (canTurnOffSpeakers) {
                            audio.setAudioSpeaker(false);// Na koniec wyłącz głośniki rozmowy.
                        }
                    }
                }, TIME_MILLIS_DELAY_VOICE_OPEN_WINDOW);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On the UI thread. If the speaker runs, it tries to resume the recognizer (respecting speech
     * and finger state), makes the buttons focusable starting from the first one, and shows the
     * touch layer. Otherwise it only hides a visible touch layer.
     */
    private void runRecognizerStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePleaseWait();

                if (isSpeakerRunning()) {
                    resumeRecognizer(false);
                    setButtonsFocusable(R.id.rlMain, true, getFirstButton());

                    showTouchLayout();
                } else {
                    if (alMain != null && alMain.getVisibility() == View.VISIBLE) {
                        alMain.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * setTouchLayout decides from isEnabledVoiceMenu whether the touch layer is shown. The
     * repeating check then starts, but only if voice for the UI is enabled.
     */
    private void runSpeakerStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTouchLayout();
                hidePleaseWait();

                startUpdateUIVoiceSpeaker();// Nasłuchuj czy palec jest już za długo na ekranie.
            }
        });
    }


    /**
     * Only Buttons get the finger highlight. unselectLastButton later restores the normal button
     * background.
     */
    private void selectButtonFinger(View v) {
        if (v instanceof Button) {
            v.setBackgroundResource(R.drawable.my_background_finger);
            v.postInvalidate();
        }
    }

    private void showDialogLangNotSupported() {
        showInfo(getStringCustom(R.string.gl_warning), getStringCustom(R.string.gl_lang_not_supported), 157);
    }

    private void showMainMenu() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
    }

    private void showQuestionInstallTtsGoogle() {
        showQuestion(getStringCustom(R.string.gl_tts_no_data), new com.quavotro.launcher.grandlauncher.core.Result() {
            @Override
            public boolean onResult(int pCode, Object pData) {
                if (pCode == 1) {
                    canShowSystem = true;
                    UtilSystemAndroid.openUrlFromGooglePlay(SpeechBaseActivity.this, getStringCustom(R.string.gl_open_url), "com.google.android.tts");// Pobierz TTS Google.
                }
                return true;
            }
        });
    }

    /**
     * rlMain and alMain are looked up lazily. The dialer uses its own layer id, so a subclass
     * layout without the matching id would leave alMain null.
     */
    private void showTouchLayout() {
        if (rlMain == null) {
            rlMain = findViewById(R.id.rlMain);
        }
        if (alMain == null) {
            // Uwaga: to może być layout Dialer, który jest inny niż pozostałe layouty!
            alMain = findViewById(this instanceof DialerActivity ? R.id.alMainDialer : R.id.alMain);
        }

        if (pref.isEnabledVoiceForUI()) {
            // Opóźnij odczytanie nagłówka okna.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    talkHeader();
                }
            }, TIME_MILLIS_DELAY_VOICE_OPEN_WINDOW);
        }

        alMain.setVisibility(View.VISIBLE);
        // Returns true for every event, so the layer consumes all touches. Views underneath are
        // reached only through the onClick and onLongClick calls made by the action handlers.
        alMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pMotionEvent) {
                switch (pMotionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (isRecognizerRunning()) {
                            // Pausing the recognizer and removing focusability keeps spoken
                            // commands and key focus from acting while the finger is exploring the
                            // screen.
                            pauseRecognizer();
                            setFocusableAll(R.id.rlMain, false);
                        }
                        runActionDown(pView, pMotionEvent);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        --counterActionDown;
                        // When no simulated click happened, performClick runs on the layer itself,
                        // so its own click handling and the accessibility click event still occur.
                        if (!runActionUp(pView, pMotionEvent)) {
                            pView.performClick();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Ruch palca jest obsługiwany nie częściej niż co MAX_TIME_MILLIS_ACTION_MOVE.
                        runActionMove(pView, pMotionEvent);
                    }
                }
                return true;
            }
        });

        // Moves focus to the main layout once the layer is active.
        requestFocus(R.id.rlMain);
    }

    private void stopUpdateUIVoiceSpeaker() {
        // Removes the pending run. Clearing the field lets startUpdateUIVoiceSpeaker schedule a
        // fresh chain later.
        handler.removeCallbacks(runnableUpdateUIVoiceSpeaker);
        runnableUpdateUIVoiceSpeaker = null;
    }

    /**
     * Looks at each line separately. A line with no dot whose space-free form passes
     * isValidPhoneNumber is spelled out, and each character is queued as its own utterance. Other
     * lines are queued whole, but only when the text has more than one line. Single-line text that
     * is not a number therefore returns false and is spoken by talk as one utterance. For example,
     * "number\n600 700" queues "number", then "6", "0", "0", "7", "0", "0".
     */
    private boolean talkPhoneNumberIfExists(String pText) {
        String[] arrLines = pText.split("\n");

        boolean isTalkInvoked = false;
        for (int q = 0; q < arrLines.length; q++) {
            String strLine = arrLines[q].replaceAll("\\ ", "");
            if (strLine.indexOf(".") == -1 && UtilString.isValidPhoneNumber(strLine)) {
                // Obsługa numeru telefonu.
                arrLines[q] = formatPhoneNumberForSpeaker(arrLines[q]);
                String[] arrDigits = arrLines[q].split(" ");
                for (int i = 0; i < arrDigits.length; i++) {
                    serviceRemoteSpeech.talk(arrDigits[i], true);
                    isTalkInvoked = true;
                }
            } else {
                // Nie numer telefonu – talk tylko, przy takim warunku,
                // jeśli więcej niż jedna linia tekstu!
                if (arrLines.length > 1) {
                    serviceRemoteSpeech.talk(arrLines[q], true);
                    isTalkInvoked = true;
                }
            }
        }
        return isTalkInvoked;
    }

    /**
     * Builds the text read for a touched view from its text plus extras that depend on the view.
     * Callers pass only TextView descendants (Buttons included), since ImageViews are clicked
     * instead. A disabled view says nothing.
     */
    private void talkView(View pView) {
        int id = pView.getId();
        if (!pView.isEnabled()) {
            return;
        }
        TextView tv = (TextView) pView;

        StringBuffer buffer = new StringBuffer();
        buffer.append(tv.getText().toString());
        boolean isAddSpace = false;

        if (pView instanceof EditText && pView.getTag() != null) {
            // Jeśli view ma Tag, oznacza to, że to hint.
            buffer.setLength(0);
            buffer.append((String) pView.getTag());
        }

        // Only the header sets isAddSpace, which talk receives as its pAddMode flag.
        if (id == R.id.tvHeader) {
            isAddSpace = true;
            String strWindow = getStringCustom(R.string.gl_window);
            buffer.insert(0, strWindow + ": ");
        } else if (!isLocked() && isButton(R.id.btnSilent, id)) {// Pomiń jeśli zablokowany.
            if (isSilentMode()) {
                buffer.append("\n");// Gwarantuj osobny komunikat informacji.
                buffer.append(getStringCustom(R.string.gl_silent_on));
            }
        } else if (id == R.id.etPhoneNumber) {
            // EditText – numer. Dodaj etykietę przed numerem.
            buffer.insert(0, getStringCustom(R.string.gl_number) + "\n");
        } else if (id == R.id.etList) {
            // Cancels speech still playing, so the list text starts at once instead of waiting
            // behind older messages.
            cancelSpeaker();// Nie interesuje nas stary text.
            // Dodaj etykietę przed tekstem.
            buffer.insert(0, getStringCustom(R.string.gl_text) + "\n");
        } else if (id == R.id.tvLabel) {
            // Replacing spaces with line breaks makes a multi-word label multi-line.
            // talkPhoneNumberIfExists then queues each word separately and spells out those that
            // pass the phone number check.
            String strItem = buffer.toString().replaceAll("\\ ", "\n");
            buffer.setLength(0);
            buffer.append(strItem);
        } else if (id == R.id.btnSpace) {
            // Zamiast tekstu przycisku odczytaj nazwę spacji.
            buffer.setLength(0);
            buffer.append(getStringCustom(R.string.gl_space));
        } else if (isButton(R.id.btnPhone, id)) {
            // Adds the missed-call count as a separate line when it is above zero. Unread messages
            // are handled the same way below.
            if (countPhoneCallsMissed > 0) {
                buffer.append("\n");
                buffer.append(getStringCustom(R.string.gl_count_of_missed_calls));
                buffer.append(" : ");
                buffer.append(countPhoneCallsMissed);
            }
        } else if (isButton(R.id.btnSms, id)) {
            if (countMessagesUnread > 0) {
                buffer.append("\n");
                buffer.append(getStringCustom(R.string.gl_count_new_messages));
                buffer.append(" : ");
                buffer.append(countMessagesUnread);
            }
        } else if (isButton(R.id.btnHelp, id) && buffer.toString().equals(getStringCustom(R.string.gl_help))) {
            String strNumber = pref.getHelpNumber();
            if (UtilString.isEmpty(strNumber)) {
                buffer.append("\n");
                buffer.append(getStringCustom(R.string.gl_add_contact));
            } else {
                StringBuffer help = new StringBuffer(getStringCustom(R.string.gl_call1)).append(" ");
                String strPerson = getContactNameHumanReadable(strNumber, true, false);
                help.append(getStringFromTo(false, "")).append(" ").append(strPerson);
                buffer.append("\n");
                buffer.append(help.toString());
            }
        }

        // The text is built either way, but it is not spoken while the proximity sensor is near,
        // or during a call without a usable proximity sensor.
        if (!isDenyTalk()) {
            talk(buffer.toString(), isAddSpace);
        }
    }

    /**
     * Does nothing unless the binding has completed. Listeners are removed before unbinding so no
     * further speaker or recognizer callbacks reach this activity. Clearing the connection allows
     * bindServiceRemoteSpeech to bind again later.
     */
    private void unbindServiceRemoteSpeech() {
        if (isServiceRemoteSpeechBound) {
            binder.setStopListener(null);
            serviceRemoteSpeech.removeListenerRecognizer(this);
            serviceRemoteSpeech.removeListenerSpeaker(this);
            unbindService(connectionRemoteSpeech);
            binder.clear();
            binder = null;
            serviceRemoteSpeech = null;
            connectionRemoteSpeech = null;

            isServiceRemoteSpeechBound = false;
        }
    }

    private void unselectLastButton() {
        if (viewMove != null && viewMove != null && viewMove instanceof Button) {
            viewMove.setBackground(getMyButtonBackground());
            viewMove.postInvalidate();
        }
    }


    @Override
    public boolean callTo(String pPhoneNumber, boolean pFinishAfterCall) {
        // Stops the next window from reading its header and cancels any speech, so neither
        // overlaps the call that is starting.
        canTalkHeaderAfterWindowOpen = false;
        if (isSpeakerRunning()) {
            cancelSpeaker();
        }

        boolean isSuccess = super.callTo(pPhoneNumber, pFinishAfterCall);
        // Records the outgoing ringing result for the number whether or not the base call
        // succeeded.
        setResultOutgoingRinging(pPhoneNumber);

        if (pFinishAfterCall) {
            finish();
        }
        return isSuccess;
    }

    /**
     * Checked in onStart. A speaker that is already running is not started again.
     */
    public boolean canStartSpeakerForUI() {
        return pref.isFlagSpeakerOn() && pref.isEnabledVoiceForUI() && !isSpeakerRunning();
    }

    public boolean cancelSpeaker() {
        // False when the service is not bound.
        return (serviceRemoteSpeech != null && serviceRemoteSpeech.cancelSpeaker());
    }

    // Poniższa metoda oddziela spacjami wszystkie znaki każdego słowa numeru.
    // Wynik jest wysyłany przez metodę talk().
    public String formatPhoneNumberForSpeaker(String pPhoneNumber) {
        // A null or empty number is returned unchanged.
        if (UtilString.isEmpty(pPhoneNumber)) {
            return pPhoneNumber;
        }

        // Every space-separated word is spelled character by character, whether or not it is a
        // number, and words are joined with single spaces. For example, "+48 600" becomes "+ 4 8 6
        // 0 0".
        String[] arrWords = pPhoneNumber.split("\\ ");
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < arrWords.length; ++i) {
            if (UtilString.isValidNumber(arrWords[i])) {
                arrWords[i] = addSpaces(arrWords[i]);

                if (buffer.length() > 0) {
                    buffer.append(" ");
                }
                buffer.append(arrWords[i]);
            } else {// Litera.
                if (buffer.length() > 0) {
                    buffer.append(" ");
                }
                buffer.append(addSpaces(arrWords[i]));
            }
        }
        return buffer.toString();
    }

    public String getContactNameHumanReadable(String pPhoneNumber, boolean pAllowedContactForNumberHidden, boolean pIsAllowedContactForNumberUnknown) {
        // Delegates to UtilContacts with the flags true and false.
        return UtilContacts.getContactNameHumanReadable(pref, pPhoneNumber, true, false);
    }

    /**
     * Returns the button id in the first row and first column of arrayButtons, or -1 before
     * arrayButtons is set.
     */
    public int getFirstButton() {
        if (arrayButtons != null) {
            return arrayButtons[0][0];
        } else {
            return -1;
        }
    }

    public void hideTouchLayout() {
        // Ukryj warstwę dotyku.
        if (alMain != null) {
            alMain.setVisibility(View.GONE);
            // Removing the listener as well as hiding the layer ensures no later touch reaches the
            // action handlers.
            alMain.setOnTouchListener(null);
        }
    }

    @Override
    public void initUpdateVoiceAssistant(final boolean pCanShowQuestionUpdate) {
        // Without a network connection it only shows a toast and never creates the task.
        if (!UtilNetworkAndroid.isOnline(this)) {
            toast(R.string.gl_no_internet, true);
            return;
        }

        showPleaseWait();

        // The task checks the voice assistant package. Errors and the up-to-date result are posted
        // to the UI thread, where they close or replace the wait indicator.
        taskUpdateVoiceAssistant = new UpdateTask(this, RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, pref);
        taskUpdateVoiceAssistant.setListener(new UpdateListenerAdapter() {
            @Override
            public void onSimpleHttpError(int pCode, String pMessage) {
                onUpdateError(pCode, pMessage);
            }

            @Override
            public void onUpdateError(final int pCode, final String pMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorUpdate(pCode, pMessage);
                    }
                });
            }

            @Override
            public void onUpdateNewVersionAvailable(boolean pIsMandatory, long pSizeApkInKb, String pUrlApk, String[] pArrLoginPassword) {
                // Either asks the user first or downloads the new package directly, depending on
                // the flag given by the caller.
                if (pCanShowQuestionUpdate) {
                    showDialogQuestionVoiceAssistantUpdate(pUrlApk, pArrLoginPassword);
                } else {
                    downloadUpdate(pUrlApk, RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, pArrLoginPassword);
                }
            }

            @Override
            public void onUpdateUpToDate() {
                super.onUpdateUpToDate();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePleaseWait();
                    }
                });
            }
        });
        taskUpdateVoiceAssistant.checkVersion("https://updates.example/pobierz/", RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, true);
    }

    public boolean isDenyTalk() {
        // Talk is denied while the proximity sensor reports near. During a call it is also denied
        // unless a proximity sensor exists and is enabled. For example, an in-call state with no
        // sensor gives true, and an in-call state with an enabled sensor reporting far gives
        // false.
        if (isSensorProximityNear) {
            return true;
        }
        return (InCallServiceImpl.isStarted() && (!isExistsSensorProximity || !isEnabledSensorProximity));
    }

    @Override
    public boolean isFingerPressed() {
        // Based on viewMove rather than on the physical finger, so it stays true after a lift
        // until the finger state is reset.
        return viewMove != null;
    }

    public boolean isLocked() {
        return pref.isScreenLocked();
    }

    @Override
    public boolean isRecognizerRunning() {
        return serviceRemoteSpeech != null && serviceRemoteSpeech.isRecognizerRunning();
    }

    @Override
    public boolean isSpeakerRunning() {
        return serviceRemoteSpeech != null && serviceRemoteSpeech.isSpeakerRunning();
    }

    public boolean isSpeakerTalking() {
        return serviceRemoteSpeech != null && serviceRemoteSpeech.isTalking();
    }

    public void loadStringVoices() {
        // Loads the command words only once, guarded by strVoiceEnter being empty. Until onResume
        // calls this, recognized commands match nothing.
        if (UtilString.isEmpty(strVoiceEnter)) {
            strVoiceEnter = getString(R.string.voice_enter);
            strVoiceLeft = getString(R.string.voice_left);
            strVoiceRight = getString(R.string.voice_right);
            strVoiceUp = getString(R.string.voice_up);
            strVoiceDown = getString(R.string.voice_down);

            strStart = getString(R.string.gl_start);
            strHelp = getString(R.string.gl_help);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the speech service when it is bound, so it can finish flows it
        // started from this activity.
        if (serviceRemoteSpeech != null) {
            serviceRemoteSpeech.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onButtonFocusChanged(Button pButton, boolean pGotFocus) {
        super.onButtonFocusChanged(pButton, pGotFocus);

        // Announces a button only when it gains focus, not when it loses it.
        if (pGotFocus) {
            talkButtonFocused(pButton);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sounds are prepared early only when the recognizer is flagged on. Otherwise playSound
        // creates them on first use.
        if (pref.isFlagRecognizerOn()) {
            initSounds();
        }
    }

    @Override
    public void onDestroy() {
        // Releases sounds and stops the repeating check before the base class tears the activity
        // down.
        destroySounds();
        stopUpdateUIVoiceSpeaker();
        super.onDestroy();
    }

    @Override
    public boolean onButtonClick(Button btn) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the repeating check while the activity is not in the foreground. onResume starts
        // it again.
        stopUpdateUIVoiceSpeaker();
    }

    @Override
    public void onRecognitionError(final int code, final Object[] values) {
        // Clearing the recognizer flag first means a later onSpeakerStarted does not restart the
        // recognizer automatically.
        pref.removeFlagRecognizerOn();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePleaseWait();

                switch (code) {
                    case 4:
                        showDialogLangNotSupported();
                        break;

                    // Code 51 is also what startRecognizer reports when RemoteUtils finds no
                    // service. In that case values is null, which is safe because only code 50
                    // reads values.
                    case 51:
                        showDialogQuestionDownloadVoiceAssistant();
                        break;

                    case 50:
                        // The binding is dropped only when the attached cause is a
                        // DeadObjectException.
                        if (values.length > 0 && values[0] instanceof DeadObjectException) {
                            unbindServiceRemoteSpeech();// Na stałe.
                        }
                        break;

                    case 2:
                        serviceRemoteSpeech.showDialogPermissions();
                        break;

                    case 0:
                        toast(getStringCustom(R.string.gl_error_recognizer_init), true);
                        if (pref.isFlagSpeakerOn()) {
                            // When the speaker flag is still on, the speaker is started again
                            // after the recognizer failure.
                            startSpeaker();// Spróbuj jeszcze raz uruchomić speaker.
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onRecognitionFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes button focusability once recognition ends, since focus is only used for
                // voice navigation.
                setFocusableAll(R.id.rlMain, false);
            }
        });
    }

    @Override
    public void onRecognitionPartialResult(String pText) {
    }

    @Override
    public void onRecognitionResult(final String pCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Commands must equal one of the loaded words exactly; anything else is ignored.
                // "Enter" clicks the button last recorded in idButtonFocused, with the click
                // sound, and the four direction words move focus as D-pad arrow keys would.
                if (pCommand.equals(strVoiceEnter)) {
                    Button btn = getButton(idButtonFocused);
                    if (btn != null) {
                        playClick();
                        onClick(btn);
                    }
                } else if (pCommand.equals(strVoiceRight)) {
                    detectKeyArrow(KeyEvent.KEYCODE_DPAD_RIGHT);
                } else if (pCommand.equals(strVoiceLeft)) {
                    detectKeyArrow(KeyEvent.KEYCODE_DPAD_LEFT);
                } else if (pCommand.equals(strVoiceUp)) {
                    detectKeyArrow(KeyEvent.KEYCODE_DPAD_UP);
                } else if (pCommand.equals(strVoiceDown)) {
                    detectKeyArrow(KeyEvent.KEYCODE_DPAD_DOWN);
                } else if (pCommand.equals(strStart)) {
                    showMainMenu();
                } else if (pCommand.equals(strHelp)) {
                    talkHelp();
                }
            }
        });
    }

    @Override
    public void onRecognitionSwitch(String pLanguage) {
    }

    @Override
    public void onRecognitionStarted() {
        // Setting the flag makes later onSpeakerStarted calls start the recognizer again.
        pref.setFlagRecognizerOn();
        runRecognizerStarted();
    }

    @Override
    public void onRecognitionTimeout() {
    }

    @Override
    public void onResume() {
        super.onResume();

        loadStringVoices();
        setArrayButtons();

        // A touch layer left visible from an earlier session is hidden when the speaker is no
        // longer running.
        if (alMain != null && alMain.getVisibility() == View.VISIBLE && !isSpeakerRunning()) {
            hideTouchLayout();
        }

        // The repeating check starts only while the speaker flag is on, and only if voice for the
        // UI is enabled.
        if (pref.isFlagSpeakerOn()) {
            startUpdateUIVoiceSpeaker();// Nasłuchuj czy palec jest już za długo w jednym elemencie. To blokuje recognizer.
        }
    }

    @Override
    public void onSpeakerError(final int pError, final Object pValue) {
        // Cleared at once, off the UI thread. The rest of the handling is posted to the UI thread.
        isSpeakerTalking = false;
        Log.e(TAG, "onSpeakerError: error=" + pError + ", value=" + pValue);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (pError) {
                    case 52:
                        onSpeechServiceLostConnection();
                        break;

                    case 0:
                        // Most cases clear the speaker flag, so neither onStart nor
                        // bindServiceRemoteSpeech brings the speaker back until the flag is set
                        // again.
                        pref.removeFlagSpeakerOn();
                        toast(R.string.gl_error_tts, true);
                        break;

                    case 50:
                        toast(R.string.gl_error_tts, true);
                        break;

                    case 3:
                        pref.removeFlagSpeakerOn();
                        onSpeakerErrorLangNotSupported();
                        break;

                    case 2:
                        pref.removeFlagSpeakerOn();
                        onSpeakerErrorMissingData();
                        break;

                    case 6:
                        pref.removeFlagSpeakerOn();
                        onSpeakerErrorTtsGoogleNotExists();
                        break;

                    case 51:
                        // Here the dialog appears only if the flag was still set, so repeated
                        // reports of this error ask only once.
                        if (pref.isFlagSpeakerOn()) {
                            pref.removeFlagSpeakerOn();
                            showDialogQuestionDownloadVoiceAssistant();
                        }
                        break;

                    case 53:
                        if (pref.isFlagSpeakerOn()) {
                            pref.removeFlagSpeakerOn();
                            showDialogQuestionUpdateApk(getStringCustom(R.string.gl_voice_assistant), RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT);
                        }
                        break;

                    default:
                        // Any code not listed above only plays the disabled sound.
                        playDisabled();
                        break;
                }
            }
        });
    }

    /**
     * If the user answers yes (code 1), opens the system text-to-speech settings. canShowSystem is
     * set before leaving the app.
     */
    public void onSpeakerErrorLangNotSupported() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePleaseWait();
                showQuestion(getStringCustom(R.string.gl_question_tts_lang_not_supported), new com.quavotro.launcher.grandlauncher.core.Result() {
                    @Override
                    public boolean onResult(int pCode, Object pData) {
                        if (pCode == 1) {
                            canShowSystem = true;
                            UtilSystemAndroid.showSettingsTts(SpeechBaseActivity.this);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * If the user answers yes (code 1), starts installing the missing voice data.
     */
    public void onSpeakerErrorMissingData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePleaseWait();
                showQuestion(getStringCustom(R.string.gl_tts_no_data), new com.quavotro.launcher.grandlauncher.core.Result() {
                    @Override
                    public boolean onResult(int pCode, Object pData) {
                        if (pCode == 1) {
                            canShowSystem = true;
                            UtilSystemAndroid.installMissingData(SpeechBaseActivity.this);
                        }
                        return true;
                    }
                });
            }
        });
    }

    public void onSpeakerErrorTtsGoogleNotExists() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showQuestionInstallTtsGoogle();
            }
        });
    }

    @Override
    public void onSpeakerFinished() {
        isSpeakerTalking = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the speaker stops, buttons lose focusability and the touch layer is hidden.
                // Both layouts are asked to lay out again so the change shows at once.
                setButtonsFocusable(R.id.rlMain, false, getFirstButton());

                hidePleaseWait();

                if (alMain != null) {
                    alMain.setVisibility(View.GONE);
                    alMain.requestLayout();
                    rlMain.requestLayout();
                }
            }
        });
    }

    @Override
    public void onSpeakerInitiated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wait indicator is not shown while the phone is ringing.
                if (!isPhoneCallRinging()) {
                    showPleaseWait(getStringCustom(R.string.gl_please_wait));
                }
            }
        });
    }

    @Override
    public void onSpeakerStarted() {
        isSpeakerTalking = false;
        // The touch layer is set up before the recognizer starts, and the recognizer starts only
        // if its flag is on.
        runSpeakerStarted();

        if (pref.isFlagRecognizerOn()) {
            runStartRecognizer();
        }
    }

    @Override
    public void onSpeakerTalkDone(final String pUtteranceID) {
        isSpeakerTalking = false;
        timeMillisSpeakerTalking = System.currentTimeMillis();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Utterance ids are matched against the decimal String.hashCode of two messages.
                // When the success message finishes, the activity started with request code 160 is
                // closed; when the sent message finishes, only the wait indicator is hidden.
                String strSuccess = String.valueOf(getStringCustom(R.string.gl_action_success).hashCode());
                String strSent = String.valueOf(getStringCustom(R.string.gl_sent_success).hashCode());
                if (pUtteranceID.equals(strSuccess)) {
                    hidePleaseWait();
                    finishActivity(160);
                } else if (pUtteranceID.equals(strSent)) {
                    hidePleaseWait();
                }

                // The recognizer resumes 200 ms after each utterance, but only if no new speech
                // has started and no finger is recorded by then.
                resumeRecognizerDelayed(200, false);
            }
        });
    }

    @Override
    public void onSpeakerTalkStart(final String pUtteranceID) {
        isSpeakerTalking = true;
        timeMillisSpeakerTalking = System.currentTimeMillis();
    }

    public void onSpeechServiceConnected() {
        // If the speaker must be started, its onSpeakerStarted callback does the UI setup later.
        // If it already runs, the setup is done here directly.
        if (!serviceRemoteSpeech.isSpeakerRunning()) {
            serviceRemoteSpeech.startSpeaker();
        } else {
            runSpeakerStarted();
        }

        boolean isRecognizer = serviceRemoteSpeech.isRecognizerRunning();
        // Buttons become focusable only when the recognizer is already running. The first button
        // is then the focus start, and -1 means no start.
        setButtonsFocusable(R.id.rlMain, isRecognizer, isRecognizer ? getFirstButton() : -1);
    }

    public void onSpeechServiceDisconnected() {
    }

    public void onSpeechServiceLostConnection() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service binding lives from onStart to onStop. The speaker is started here only when
        // the flags allow it and it is not already running.
        if (canStartSpeakerForUI()) {
            startSpeaker();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindServiceRemoteSpeech();
    }

    public void pauseRecognizer() {
        if (isRecognizerRunning()) {
            serviceRemoteSpeech.pauseRecognizer();
        }
    }

    /**
     * Removes the highlight first, while viewMove still points at it. Zeroed timestamps stop both
     * the pending reset and the long click in the periodic check. Pass false to keep viewMove for
     * a click that follows.
     */
    public void resetMoveFinger(boolean pResetViewMove) {
        unselectLastButton();
        canSimulateClick = false;
        timeMillisMove = 0;
        timeMillisActionDown = 0;
        if (pResetViewMove) {
            viewMove = null;
        }
    }

    public void resetMoveFinger() {
        resetMoveFinger(true);
    }

    public void resumeRecognizer(boolean pIgnoreSpeaker) {
        // Resumes when pIgnoreSpeaker is set, or when the service is neither talking nor is a
        // finger recorded. The enabled sound plays first as an audible cue, then the current
        // search resumes.
        if (isRecognizerRunning() && (pIgnoreSpeaker || !isSpeakerTalking() && !isFingerPressed())) {
            playEnabled();
            serviceRemoteSpeech.resumeRecognizer(serviceRemoteSpeech.getCurrentSearchName());
        }
    }

    public void resumeRecognizerDelayed(final long pDelay, final boolean pIgnoreSpeaker) {
        // Checked both when scheduling and again in resumeRecognizer when the delay ends.
        if (isRecognizerRunning()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeRecognizer(pIgnoreSpeaker);
                }
            }, pDelay);
        }
    }

    public void runActionDown(View pView, MotionEvent pMotionEvent) {
        ++counterActionDown;
        isActionDown = true;
        canSimulateLongClick = true;

        // While the wait indicator is up, touches only repeat its text; the views beneath are not
        // searched.
        if (isVisiblePleaseWait()) {
            if (tvPleaseWait != null) {
                talk(tvPleaseWait.getText().toString());
            }
            return;
        }

        View viewFound = findViewByPosition(rlMain, (int) pMotionEvent.getRawX(), (int) pMotionEvent.getRawY());
        // Raw coordinates are used because findViewByPosition compares them with global visible
        // rectangles, starting from rlMain rather than from the layer.
        if (viewFound == null || isIgnoredView(viewFound)) {
            resetMoveFinger();// Nie dotykamy żadnego view lub view to "niewidoczny" dla user.
        } else {
            boolean isImageView = viewFound instanceof ImageView;
            if (viewFound.getVisibility() == View.VISIBLE && viewFound.isEnabled() &&
                    (viewFound instanceof TextView || viewFound instanceof Button || isImageView)) {
                // Views are compared by id, not identity, so two different views sharing an id
                // count as the same target. A repeated touch on the same target only arms the
                // click and is not read again.
                if (viewMove != null && viewMove.getId() == viewFound.getId()) {
                    canSimulateClick = true;
                } else {
                    if (viewMove == null || viewMove.getId() == 0) {
                        viewMove = viewFound;
                    } else {
                        unselectLastButton();
                    }
                    selectButtonFinger(viewFound);
                    // ImageViews are clicked at the first touch instead of being read aloud.
                    if (isImageView) {
                        onClick(viewFound);
                    } else {
                        talkView(viewFound);
                    }
                }
            }
            // Set even for views that are not read or clicked, so the next touch on the same view
            // still arms a click.
            viewMove = viewFound;
        }
        timeMillisActionDown = System.currentTimeMillis();
        timeMillisSpeakerTalking = System.currentTimeMillis();
        // Restarting the check here makes sure the long click and the later reset are watched even
        // after onPause stopped them.
        startUpdateUIVoiceSpeaker();// Nasłuchuj czy palec jest już za długo w jednym elemencie. To blokuje recognizer.
    }

    public void runActionMove(View pView, MotionEvent pMotionEvent) {
        // Moves are handled at most once every 100 ms. The first move after a reset always passes,
        // because timeMillisMove is then zero.
        if (UtilDate.isTimeElapsed(timeMillisMove, MAX_TIME_MILLIS_ACTION_MOVE)) {
            timeMillisMove = System.currentTimeMillis();
            View viewFound = isVisiblePleaseWait() ? null :
                    findViewByPosition(rlMain, (int) pMotionEvent.getRawX(), (int) pMotionEvent.getRawY());

            // Jeśli wejdziemy na inne view niż to, co mamy zapamiętane (viewMove) -> obsługa.
            if (viewFound != null && !isIgnoredView(viewFound) &&
                    viewFound.isEnabled() && viewFound.getVisibility() == View.VISIBLE) {
                // Acts only when the finger enters a different view than viewMove. Staying within
                // the same view, or moving onto an ignored or disabled view, changes nothing.
                if (viewMove == null || viewMove.getId() != viewFound.getId()) {
                    unselectLastButton();

                    viewMove = viewFound;

                    boolean isImageView = viewFound instanceof ImageView;
                    if (viewFound.isEnabled() && (viewFound instanceof TextView || viewFound instanceof Button || isImageView)) {
                        selectButtonFinger(viewFound);
                        if (isImageView) {
                            onClick(viewFound);
                        } else {
                            talkView(viewFound);
                        }

                        // Entering a new view restarts the hold timer, so the long click needs 4 s
                        // on that view.
                        timeMillisActionDown = System.currentTimeMillis();
                        isActionDown = true;
                    }
                }
            }
            // Sliding off every view, or any move while the wait indicator is up, clears the
            // finger state.
            if (viewFound == null) {// Nie dotykamy żadnego view -> reset.
                resetMoveFinger();
            }
        }
    }

    public boolean runActionUp(View pView, MotionEvent pMotionEvent) {
        boolean isSuccess = false;
        isActionDown = false;
        // The click goes through only when runActionDown armed it. resetMoveFinger(false) removes
        // the highlight but keeps viewMove until onClick has used it.
        if (canSimulateClick) {
            resetMoveFinger(false);
            if (viewMove != null) {
                playClick();

                vibrateClick();
                onClick(viewMove);
            }
            viewMove = null;// Dopiero po sprawdzeniu obsługi zwolnij globalny obiekt.
            isSuccess = true;
        }

        // Recording the lift time lets the periodic check reset the finger and resume the
        // recognizer 2 s later.
        timeMillisMove = System.currentTimeMillis();
        timeMillisActionDown = 0;
        return isSuccess;
    }

    /**
     * Needs a bound service. When the recognizer already runs, only the UI part of its start is
     * redone.
     */
    public void runStartRecognizer() {
        if (!serviceRemoteSpeech.isRecognizerRunning()) {
            serviceRemoteSpeech.startRecognizer(Locale.getDefault().getLanguage());
        } else {
            runRecognizerStarted();
        }
    }

    public void setTouchLayout() {
        if (isEnabledVoiceMenu) {
            showTouchLayout();
            initSounds();
        } else {
            hideTouchLayout();
            destroySounds();
        }
    }

    public void setVolumeForSpeaker(int pMusic, int pRinging, int pSystem) {
        // Nothing changes in silent mode. A value of -1 leaves that stream's volume as it is.
        if (!isSilentMode()) {
            if (pMusic != -1) {
                setVolumeLevel(pMusic, AudioManager.STREAM_MUSIC, false, true, true);
            }
            if (pRinging != -1) {
                setVolumeLevel(pRinging, AudioManager.STREAM_RING, false, true, true);
            }
            if (pSystem != -1) {
                setVolumeLevel(pSystem, AudioManager.STREAM_SYSTEM, false, true, true);
            }
        }
    }

    public void showDialogQuestionDownloadVoiceAssistant() {
        showDialogQuestionDownloadApk(getStringCustom(R.string.gl_question_download_voice), RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT);
    }

    /**
     * The title is turned into an "update available" message before the download question is
     * shown.
     */
    public void showDialogQuestionUpdateApk(String pTitle, String pApkName) {
        String strTitle = createMessageAppUpdateAvailable(pTitle);
        showDialogQuestionDownloadApk(strTitle, pApkName);
    }

    public void showDialogQuestionVoiceAssistantUpdate(final String pUrlApk, final String[] pArrLoginPassword) {
        runOnUiThread(new Runnable() {
            // Runs on the UI thread because it may be called from the update task's listener.
            public void run() {
                hidePleaseWait();
                showQuestion(getStringQuestionUpdate(getStringCustom(R.string.gl_voice_assistant)), new com.quavotro.launcher.grandlauncher.core.Result() {
                    @Override
                    public boolean onResult(int pCode, Object pData) {
                        if (pCode == 1) {
                            canShowSystem = true;

                            downloadUpdate(pUrlApk, RemoteUtils.PACKAGE_NAME_VOICE_ASSISTANT, pArrLoginPassword);
                        }
                        return true;
                    }
                });
            }
        });
    }

    public void startRecognizer(final Activity pActivity) {
        // When the service is missing, the failure is reported through onRecognitionError with the
        // same code the service uses. When the service is not bound yet, a forced bind starts the
        // speaker on connection, and onSpeakerStarted starts the recognizer only when the
        // recognizer flag is set.
        if (RemoteUtils.isServiceExists(pActivity)) {
            if (serviceRemoteSpeech == null) {
                bindServiceRemoteSpeech(true);
            } else {
                runStartRecognizer();
            }
        } else {
            onRecognitionError(51, null);
        }
    }

    public boolean startSpeaker() {
        // Returns true as soon as a bind is requested, before the speaker has actually started,
        // and also when the speaker already runs. Otherwise it returns the service's result.
        if (serviceRemoteSpeech == null) {
            bindServiceRemoteSpeech(true);
            return true;
        } else if (!serviceRemoteSpeech.isSpeakerRunning()) {
            return serviceRemoteSpeech.startSpeaker();
        }
        return true;
    }

    public void startUpdateUIVoiceSpeaker() {
        // The first run comes after 200 ms; after that the runnable re-posts itself every 2 s
        // until stopUpdateUIVoiceSpeaker removes it.
        if (pref.isEnabledVoiceForUI() && runnableUpdateUIVoiceSpeaker == null) {
            runnableUpdateUIVoiceSpeaker = new Runnable() {
                @Override
                public void run() {
                    onUpdateUIVoiceSpeaker();
                    handler.postDelayed(this, TIME_MILLIS_DELAY_RESET_MOVE_FINGER);
                }
            };
            handler.postDelayed(runnableUpdateUIVoiceSpeaker, 200);
        }
    }

    public void stopRecognizer(boolean pForceStop) {
        if (isRecognizerRunning()) {
            serviceRemoteSpeech.stopRecognizer(pForceStop);
        }
    }

    public void stopSpeaker() {
        // Needs a bound service, unlike the other speaker helpers, which check for null.
        serviceRemoteSpeech.stopSpeaker();
    }

    @Override
    public void talk(String pText, boolean pAddMode) {
        // Text is dropped when it is empty, when voice for the UI is disabled, or when the speaker
        // is not running. It is lowercased before the phone-number check.
        if (!UtilString.isEmpty(pText) && pref.isEnabledVoiceForUI()) {
            pText = pText.toLowerCase();
            if (isSpeakerRunning()) {
                // Multi-line text and phone numbers are fully queued by the helper. Only
                // single-line text that is not a number reaches the direct talk below.
                if (talkPhoneNumberIfExists(pText)) {
                    return;
                }

                // Możemy dać komunikat, jeśli nie numer.
                serviceRemoteSpeech.talk(pText, pAddMode);
            }
        }
    }

    public void talkButtonFocused(Button pButton) {
        // Recording the id lets the "enter" command and talkButtonFocused() find this button
        // later.
        idButtonFocused = pButton.getId();
        StringBuffer buffer = new StringBuffer(getStringCustom(R.string.gl_active_button)).append(" ").append(pButton.getText().toString());
        talk(buffer.toString(), true);
    }

    public void talkButtonFocused() {
        if (idButtonFocused != 0) {
            Button btn = getButton(idButtonFocused);
            if (btn != null) {
                talkButtonFocused(btn);
            }
        }
    }

    public void talkDelayed(String pText, boolean pAddMode, long pDelay) {
        // Copies the arguments into final locals so the delayed runnable can use them.
        final String strText = pText;
        final boolean isModeAdd = pAddMode;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                talk(strText, isModeAdd);
            }
        }, pDelay);
    }

    public void talkDelayed(String pText, long pDelay) {
        talkDelayed(pText, false, pDelay);
    }

    public void talkEnterCommandAfterSignal() {
        String strCommand = getStringCustom(R.string.gl_enter_command_after_signal);
        talk(strCommand, true);
    }

    public void talkHeader() {
        // Without a header view nothing is read, and the header flag is not changed either.
        if (tvHeader == null) {
            return;
        }

        String strHeader = tvHeader.getText().toString();
        // The launcher always announces the main menu name, and adds the locked-screen notice when
        // the screen is locked.
        if (this instanceof LauncherActivity) {
            strHeader = getStringCustom(R.string.gl_main_menu);

            if (isLocked()) {
                strHeader += "\n" + getStringCustom(R.string.gl_screen_locked);
            }
        }

        // When canTalkHeaderAfterWindowOpen is false, for example after callTo, one header reading
        // is skipped. The flag is set back to true either way.
        if (canTalkHeaderAfterWindowOpen && !UtilString.isEmpty(strHeader)) {
            prefixWindow = getStringCustom(R.string.gl_window) + ": ";
            talk(prefixWindow + strHeader, true);
            onTalkHeaderStarted();
        }
        canTalkHeaderAfterWindowOpen = true;
    }

    public void onTalkHeaderStarted() {
    }

    public void talkHelp() {
        String strHeader = tvHeader == null ? "" : tvHeader.getText().toString();
        String strShortcuts;
        // The launcher and the two list windows offer left and right; up and down are left out
        // while the screen is locked. All other windows offer up, down, select and start.
        if (this instanceof LauncherActivity || this instanceof CallsListActivity || this instanceof SmsListActivity) {
            if (this instanceof LauncherActivity) {
                strHeader = getStringCustom(R.string.gl_main_menu);
            }
            strShortcuts = (isLocked()) ? "prawo, lewo, wybierz" : "prawo, lewo, góra, dół, wybierz";
        } else {
            strShortcuts = "góra, dół, wybierz, start";
        }

        prefixWindow = getStringCustom(R.string.gl_window) + ": ";
        // Speaks the window name, then the focused button, the available commands and the prompt
        // to speak after the signal.
        talk(prefixWindow + strHeader);
        talkButtonFocused();
        talk("dostępne komendy dla tego okna to: " + strShortcuts, true);
        talkEnterCommandAfterSignal();
    }

    public Toast toastVisual(int pTextID, boolean pLongDuration) {
        return toastVisual(getStringCustom(pTextID), pLongDuration);
    }

    public void talkInfoHelp() {
        talk(getStringCustom(R.string.gl_info_help_recognizer), true);
    }

    public Toast toastVisual(String pMessage, boolean pLongDuration) {
        // Calls the base three-argument toast directly, so the message is shown even while the
        // speaker is running.
        return super.toast(pMessage, pLongDuration, true);
    }

    public Toast toast(int pTextID, boolean pLongDuration, boolean pVoicesOnly) {
        // Shows and says nothing while the proximity sensor is near.
        if (isSensorProximityNear) {
            return null;
        }

        String strMessage = getStringCustom(pTextID);
        boolean isShowToastAndroid = !pVoicesOnly;

        // Spoken text replaces the visual toast. pVoicesOnly suppresses the visual toast even when
        // nothing is spoken, and then null is returned.
        if (pref.isFlagSpeakerOn() && pref.isEnabledVoiceForUI() && isSpeakerRunning()) {
            talk(strMessage, true);
            isShowToastAndroid = false;
        }

        if (isShowToastAndroid) {
            return super.toast(strMessage, pLongDuration);
        }
        return null;
    }

    @Override
    public Toast toast(int pTextID, boolean pLongDuration) {
        return toast(pTextID, pLongDuration, false);
    }

    @Override
    public Toast toast(String pMessage, boolean pLongDuration) {
        if (isSensorProximityNear) {
            return null;
        }

        // Same rule as the resource-id version: spoken when the speaker runs for the UI, otherwise
        // shown as a normal toast.
        if (pref.isFlagSpeakerOn() && pref.isEnabledVoiceForUI() && isSpeakerRunning()) {
            talk(pMessage, true);
            return null;
        } else {
            return super.toast(pMessage, pLongDuration);
        }
    }
}
