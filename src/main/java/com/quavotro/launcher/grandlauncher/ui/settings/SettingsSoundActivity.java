/*
 * Shows the sound settings. Two buttons open the volume and voice screens, and three toggle
 * ringtone sound, message sound and speaker during calls. Ringtone and message state are read from
 * pref on each refresh, while the speaker state is an inherited flag saved alongside its pref
 * value. onResume refreshes the three toggle labels, and onUpdateCustomLang sets the header, voice
 * and back texts.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class SettingsSoundActivity extends SpeechBaseActivity {
    private Button btnVolume;
    private Button btnRingtone;
    private Button btnMessages;
    private Button btnBack;
    private Button btnVoice;
    private Button btnSpeaker;

    private void updateButtonMessages() {
        boolean isOn = pref.isForceSoundMessages();
        String option = getLabelOption(R.string.gl_messages, isOn);
        btnMessages.setText(option);
    }

    private void updateButtonRingtone() {
        boolean isOn = pref.isForceSoundRingtone();
        String option = getLabelOption(R.string.gl_ringtone, isOn);
        btnRingtone.setText(option);
    }

    private void updateButtonSpeaker() {
        // Unlike the other two toggles, this label is built from the in-memory flag rather than
        // from pref.
        boolean isOn = isSpeakerDuringCall;
        String option = getLabelOption(R.string.gl_speaker, isOn);
        btnSpeaker.setText(option);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        final int id = view.getId();
        if (id == R.id.btnVolume) {
            startActivity(new Intent(getApplicationContext(), SettingsVolumeActivity.class));

        } else if (id == R.id.btnRingtone) {
            // Each tap reads the stored value, saves its inverse and redraws the label from pref,
            // so the button reflects what pref returns.
            boolean isOn = !pref.isForceSoundRingtone();
            pref.setForceSoundRingtone(isOn);
            updateButtonRingtone();

        } else if (id == R.id.btnSoundMessages) {
            boolean isOn = !pref.isForceSoundMessages();
            pref.setForceSoundMessages(isOn);
            updateButtonMessages();

        } else if (id == R.id.btnVoice) {
            startActivity(new Intent(getApplicationContext(), SettingsVoiceActivity.class));

        } else if (id == R.id.btnSpeakerDuringCall) {
            isSpeakerDuringCall = !isSpeakerDuringCall;
            pref.setSpeakerDuringCall(isSpeakerDuringCall);
            updateButtonSpeaker();

        } else {
            // Any id not matched above, including btnBack, closes the screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_sound);

        btnVolume = findViewById(R.id.btnVolume);
        setOnClickListener(btnVolume);

        btnRingtone = findViewById(R.id.btnRingtone);
        setOnClickListener(btnRingtone);

        btnMessages = findViewById(R.id.btnSoundMessages);
        setOnClickListener(btnMessages);

        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);

        btnVoice = findViewById(R.id.btnVoice);
        setOnClickListener(btnVoice);

        btnSpeaker = findViewById(R.id.btnSpeakerDuringCall);
        setOnClickListener(btnSpeaker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the three toggles need a label refresh; the volume and voice buttons carry no
        // on/off state.
        updateButtonRingtone();
        updateButtonMessages();
        updateButtonSpeaker();
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        setTextCustom(tvHeader, R.string.gl_sound);
        setTextCustom(btnVoice, R.string.gl_voice);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
