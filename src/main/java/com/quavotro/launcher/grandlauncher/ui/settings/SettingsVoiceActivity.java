/*
 * Turns speech output (the speaker) and speech recognition on and off, and sets whether voice
 * drives the menu and incoming calls. Clicks set or clear preference flags and ask the inherited
 * speech layer to start or stop. The outcome arrives later through the speaker and recognition
 * callbacks, which post their label and visibility changes with runOnUiThread. Labels normally
 * show the live running state, but the started callbacks pass addingStatus true to force an on
 * label. canRunBtnVoiceRecognizerOn retries recognition on the next resume after a network error,
 * and canTalkRecognitionStatus makes the status get spoken once per start or stop.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

public class SettingsVoiceActivity extends SpeechBaseActivity {

	private static final String TAG = "SettingsVoiceActivity";

	/**
	 * Flips the value read from the preference, not the field, then stores the new value in both
	 * through setVoiceMenuEnabled.
	 */
	private void runBtnVoiceMenu() {
		boolean isEnabled = !pref.isEnabledVoiceForUI();
		setVoiceMenuEnabled(isEnabledVoiceMenu = isEnabled);
	}
	
	/**
	 * This and the other static helpers only forward to instance members; the anonymous Runnables
	 * below call them with the outer activity.
	 */
	public static void resetCanRunRecognizerOn(SettingsVoiceActivity activity) {
		activity.canRunBtnVoiceRecognizerOn = false;
	}
	
	public static void talkRecognitionStatus(SettingsVoiceActivity activity, boolean isEnabled) {
		activity.talkStatusSpeechRecognition(isEnabled);
	}
	
	/**
	 * Arms the spoken status so that the finished callback announces that recognition is disabled.
	 */
	private void runBtnVoiceRecognizerOff() {
		pref.removeFlagRecognizerOn();
		canTalkRecognitionStatus = true;
		stopRecognizer(false);
	}
	
	/**
	 * Sets the speaker and recognizer flags together; if the speaker is not running, only the
	 * speaker is started here, not the recognizer.
	 */
	private void runBtnVoiceRecognizerOn() {
		pref.setFlagSpeakerOn();
		pref.setFlagRecognizerOn();
		showPleaseWait();
		
		if (isSpeakerRunning())
			startRecognizer(this);
		else
			startSpeaker();
	}
	
	/**
	 * canTalkStatus is false when reattaching to a recognizer that is already running, so its
	 * status is not spoken again.
	 */
	private void runRecognizerStarted(final boolean canTalkStatus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetCanRunRecognizerOn(SettingsVoiceActivity.this);
				refreshButtonVoiceRecognition(SettingsVoiceActivity.this, true);
				talkRecognitionStatus(SettingsVoiceActivity.this, canTalkStatus);
				setButtonsFocusable(R.id.rlMain, true, getFirstButton());
			}
		});
	}
	
	public static void refreshButtonVoiceEnabled(SettingsVoiceActivity activity, boolean addingStatus) {
		activity.updateButtonVoiceEnabled(addingStatus);
	}

	public static void refreshButtonVoiceRecognition(SettingsVoiceActivity activity, boolean addingStatus) {
		activity.updateButtonVoiceRecognition(addingStatus);
	}

	private void runSpeakerStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hidePleaseWait();
				refreshButtonVoiceEnabled(SettingsVoiceActivity.this, true);
				setControlsSpeaker(true);

				// After one update check the flag is cleared, so later speaker starts skip it; the
				// check is also skipped while offline.
				if (canCheckUpdateVoiceAssistant && UtilNetworkAndroid.isOnline(SettingsVoiceActivity.this)) {
					canCheckUpdateVoiceAssistant = false;
					initUpdateVoiceAssistant(true);
				}
			}
		});
	}
		
	/**
	 * setTouchLayout runs after the preference is stored, so the layout is set for the new
	 * voice-menu mode.
	 */
	private void setVoiceMenuEnabled(boolean isEnabled) {
		isEnabledVoiceMenu = isEnabled;
		pref.setEnabledVoiceUI(isEnabled);
		updateButtonVoiceMenu(false);
		setTouchLayout();
	}
	
	private void talkStatusSpeechRecognition(boolean isEnabled) {
		// A one-shot switch, cleared before speaking so repeated callbacks speak only once; when
		// enabled, the status sentence is followed by the help text and the prompt to speak after
		// the signal.
		if (canTalkRecognitionStatus) {
			canTalkRecognitionStatus = false;
			StringBuffer sb = new StringBuffer();
			sb.append(getStringCustom(R.string.gl_speech_recognition));
			sb.append(" ");
			
			if (isEnabled)
				sb.append(getStringCustom(R.string.gl_enabled));
			else
				sb.append(getStringCustom(R.string.gl_disabled));
			
			talk(sb.toString(), true);
			
			if (isEnabled) {
				talkInfoHelp();
				talkEnterCommandAfterSignal();
			}
		}
	}
	
	private void updateButtonVoiceEnabled(boolean addingStatus) {
		// addingStatus true forces the on label, for example when the started callback runs before
		// isSpeakerRunning reports true.
		String title = getLabelOption(R.string.gl_turn_on, addingStatus || isSpeakerRunning());
		btnVoiceEnabled.setText(title);
	}
	
	private void updateButtonVoiceIncomingCalls(boolean addingStatus) {
		String title = getLabelOption(R.string.gl_incoming_call, addingStatus || pref.isEnabledVoiceIncomingCalls());
		btnVoiceIncomingCalls.setText(title);
	}
	
	private void updateButtonVoiceMenu(boolean addingStatus) {
		String title = getLabelOption(R.string.gl_menu, addingStatus || pref.isEnabledVoiceForUI());
		btnVoiceMenu.setText(title);
	}

	private void updateButtonVoiceRecognition(boolean addingStatus) {
		String title = getLabelOption(R.string.gl_speech_recognition, addingStatus || isRecognizerRunning());
		btnVoiceRecognition.setText(title);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();

		if (id == R.id.btnVoiceEnabled) {
			// Starting is asynchronous, so its label is set later in runSpeakerStarted. Stopping
			// clears both flags, relabels at once and also stops a running recognizer.
			if (!isSpeakerRunning()) {
				pref.setFlagSpeakerOn();
				showPleaseWait(getStringCustom(R.string.gl_please_wait));
				startSpeaker();
			} else {
				pref.removeFlagSpeakerOn();
				pref.removeFlagRecognizerOn();
				stopSpeaker();
				updateButtonVoiceEnabled(false);

				if (isRecognizerRunning())
					stopRecognizer(false);
			}
		} else if (id == R.id.btnVoiceMenu) {
			// Toggling the voice menu in either direction also stops a running recognizer.
			runBtnVoiceMenu();

			if (isRecognizerRunning())
				runBtnVoiceRecognizerOff();
		} else if (id == R.id.btnVoiceIncomingCalls) {
			isEnabledVoiceIncomingCall = !pref.isEnabledVoiceIncomingCalls();
			pref.setEnabledVoiceIncomingCalls(isEnabledVoiceIncomingCall);
			updateButtonVoiceIncomingCalls(false);
		} else if (id == R.id.btnVoiceSettingsTts) {
			UtilSystemAndroid.showSettingsTts(this);
		} else if (id == R.id.btnVoiceRecognition) {
			// Starting recognition forces the voice menu on and turns off the header speech.
			if (!isRecognizerRunning()) {
				canTalkHeaderAfterWindowOpen = false;
				setVoiceMenuEnabled(true);
				runBtnVoiceRecognizerOn();
			} else
				runBtnVoiceRecognizerOff();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings_voice);
		
		btnVoiceEnabled = findViewById(R.id.btnVoiceEnabled);
		setOnClickListener(btnVoiceEnabled);
		trVoiceMenu = findViewById(R.id.trVoiceMenu);
		btnVoiceMenu = findViewById(R.id.btnVoiceMenu);
		setOnClickListener(btnVoiceMenu);
		trVoiceIncomingCalls = findViewById(R.id.trVoiceIncomingCalls);
		btnVoiceIncomingCalls = findViewById(R.id.btnVoiceIncomingCalls);
		setOnClickListener(btnVoiceIncomingCalls);
		trVoiceSettingsTts = findViewById(R.id.trVoiceSettingsTts);
		btnVoiceSettingsTts = findViewById(R.id.btnVoiceSettingsTts);
		setOnClickListener(btnVoiceSettingsTts);
		trVoiceRecognition = findViewById(R.id.trVoiceRecognition);
		btnVoiceRecognition = findViewById(R.id.btnVoiceRecognition);
		setOnClickListener(btnVoiceRecognition);
		btnBack = findViewById(R.id.btnBack);
		setOnClickListener(btnBack);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults) {
		super.onPermissionsResult(requestCode, permissionNames, grantResults);
		
		// Any permission result starts the recognizer when record audio is granted, whatever the
		// request code.
		if (permissions.isGranted(Permissions.Permission.RecordAudio))
			startRecognizer(this);
	}

	@Override
	public void onRecognitionError(int error, Object[] args) {
		// Every error clears the recognizer flag; only a network error arms a retry for the next
		// onResume.
		pref.removeFlagRecognizerOn();
		super.onRecognitionError(error, args);

		if (error == SpeechRecognizer.ERROR_NETWORK)
			canRunBtnVoiceRecognizerOn = true;
	}

	@Override
	public void onRecognitionFinished() {
		super.onRecognitionFinished();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshButtonVoiceRecognition(SettingsVoiceActivity.this, false);
				talkRecognitionStatus(SettingsVoiceActivity.this, false);
			}
		});
	}

	@Override
	public void onRecognitionStarted() {
		super.onRecognitionStarted();
		runRecognizerStarted(true);
	}

	@Override
	public void onResume() {
		connectToGrandPhoneAndGrandSms();
		super.onResume();

		// The retry is used up once and only runs if the recognizer permissions are granted.
		if (canRunBtnVoiceRecognizerOn) {
			canRunBtnVoiceRecognizerOn = false;

			if (serviceRemoteSpeech.isRecognizerPermissionsGranted())
				runBtnVoiceRecognizerOn();
		}
		
		updateButtonVoiceEnabled(false);
		updateButtonVoiceMenu(false);
		updateButtonVoiceIncomingCalls(false);
		updateButtonVoiceRecognition(false);
	}

	@Override
	public void onSpeakerFinished() {
		super.onSpeakerFinished();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshButtonVoiceEnabled(SettingsVoiceActivity.this, false);
				setControlsSpeaker(false);
			}
		});
	}
	
	@Override
	public void onSpeakerInitiated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPleaseWait(getStringCustom(R.string.gl_please_wait));
			}
		});
	}
	
	@Override
	public void onSpeakerStarted() {
		super.onSpeakerStarted();
		canTalkHeaderAfterWindowOpen = false;
		runSpeakerStarted();
	}
	
	@Override
	public void onSpeakerTalkDone(String uuid) {
		super.onSpeakerTalkDone(uuid);
	}

	@Override
	public void onSpeechServiceConnected() {
		// After connecting, the screen is brought in line with a speaker or recognizer that is
		// already running; recognition is reattached without speaking its status.
		arrayButtons = null;
		super.onSpeechServiceConnected();

		if (isSpeakerRunning())
			runSpeakerStarted();

		if (isRecognizerRunning())
			runRecognizerStarted(false);
	}

	@Override
	public void onSpeechServiceDisconnected() {
		super.onSpeechServiceDisconnected();
	}

	@Override
	public void onStart() {
		// Set before super.onStart: binding is forced only when the speaker flag is set and voice
		// is enabled for the menu or for incoming calls.
		forceBindRemoteSpeech = pref.isFlagSpeakerOn() && (pref.isEnabledVoiceForUI() || pref.isEnabledVoiceIncomingCalls());
		super.onStart();
	}
	
	@Override
	public void onUpdateCustomLang() {
		super.onUpdateCustomLang();
		setTextCustom(tvHeader, R.string.gl_voice);
		setTextCustom(btnVoiceSettingsTts, R.string.gl_settings);
		setTextCustom(btnBack, R.string.gl_back);
	}

	public void setControlsSpeaker(boolean isEnabled) {
		// The menu and incoming-call rows are shown only while the speaker runs; setArrayButtons
		// is called after the change in visibility.
		int visible = isEnabled ? View.VISIBLE : View.GONE;
		trVoiceMenu.setVisibility(visible);
		trVoiceIncomingCalls.setVisibility(visible);
		updateButtonVoiceMenu(false);
		updateButtonVoiceIncomingCalls(false);
		setArrayButtons();
	}
	
	@Override
	public void startRecognizer(Activity activity) {
		// The status is armed only when the recognizer is not already running, so a repeated start
		// is not announced.
		if (!isRecognizerRunning())
			canTalkRecognitionStatus = true;

		super.startRecognizer(activity);
	}
	
	private Button btnBack, btnVoiceEnabled, btnVoiceIncomingCalls, btnVoiceMenu, btnVoiceRecognition, btnVoiceSettingsTts;
	
	private TableRow trVoiceIncomingCalls, trVoiceMenu, trVoiceRecognition, trVoiceSettingsTts;
	
	/**
	 * canRunBtnVoiceRecognizerOn is set on a network error and used up in onResume;
	 * canTalkRecognitionStatus is armed on each start or stop and cleared once spoken.
	 */
	private boolean canRunBtnVoiceRecognizerOn, canTalkRecognitionStatus;
}
