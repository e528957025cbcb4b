/*
 * Shows the call-window settings, with toggles for the incoming and outgoing call windows and a
 * back button. init runs right after the layout is inflated, wires the listeners and sets both
 * labels once; each click flips an inherited field, stores it in the preferences and relabels its
 * button.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class SettingsViewCallsActivity extends SpeechBaseActivity {

	private void init() {
		btnIncomingCalls = findViewById(R.id.btnIncomingCalls);
		btnOutgoingCalls = findViewById(R.id.btnOutgoingCalls);
		btnBack = findViewById(R.id.btnBack);
		
		setOnClickListener(btnIncomingCalls);
		setOnClickListener(btnOutgoingCalls);
		setOnClickListener(btnBack);
		
		updateButtonIncomingCalls();
		updateButtonOutgoingCalls();
	}
	
	private void updateButtonIncomingCalls() {
		// The label reads the inherited field, so onClick must flip that field before calling
		// this.
		String title = getLabelOption(R.string.gl_incoming_call, isEnabledWindowIncomingCall);
		btnIncomingCalls.setText(title);
	}
	
	private void updateButtonOutgoingCalls() {
		String title = getLabelOption(R.string.gl_outgoing_call, isEnabledWindowOutgoingCall);
		btnOutgoingCalls.setText(title);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();
		
		if (id == R.id.btnIncomingCalls) {
			isEnabledWindowIncomingCall = !isEnabledWindowIncomingCall;
			pref.setEnabledWindowIncomingCall(isEnabledWindowIncomingCall);
			updateButtonIncomingCalls();
		} else if (id == R.id.btnOutgoingCalls) {
			isEnabledWindowOutgoingCall = !isEnabledWindowOutgoingCall;
			pref.setEnabledWindowOutgoingCall(isEnabledWindowOutgoingCall);
			updateButtonOutgoingCalls();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings_view_calls);
		init();
	}

	@Override
	public void onUpdateCustomLang() {
		// Only the header and back texts are re-translated here; the toggle labels keep the text
		// they were given in init.
		super.onUpdateCustomLang();
		setTextCustom(tvHeader, R.string.gl_calls);
		setTextCustom(btnBack, R.string.gl_back);
	}
	
	private Button btnBack, btnIncomingCalls, btnOutgoingCalls;
}
