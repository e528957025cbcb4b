/*
 * Shows the view settings screen, where some buttons open sub-screens for font size, colors and
 * calls and the others flip a yes/no option and relabel themselves. onCreate inflates the layout
 * and wires the listeners through init, onResume rebuilds every toggle label from current state,
 * and onClick routes each click by view id. The always-on-top, full-screen and keyboard toggles
 * keep an inherited field and the stored preference in step, while the battery and contact-photo
 * toggles read and write the preference directly. Turning contact photos on may first ask for
 * READ_CONTACTS, and onRequestPermissionsResult then sets the stored value from whether contacts
 * can actually be read.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoStore;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.ui.UtilUI;

public class SettingsViewActivity extends SpeechBaseActivity {

	/**
	 * Request code that marks the contacts permission reply, so onRequestPermissionsResult can
	 * tell it apart and pass any other code to the superclass.
	 */
	private static final int REQUEST_PHOTO_CONTACTS = 19026;

	/**
	 * Only looks up views and registers listeners; no labels are set here, because onResume builds
	 * them after onCreate.
	 */
	private void init() {
		btnContactPhotos = findViewById(R.id.btnContactPhotos);
		setOnClickListener(btnContactPhotos);
		btnFontSize = findViewById(R.id.btnFontSize);
		btnColors = findViewById(R.id.btnColors);
		btnKeyboardTypeSystem = findViewById(R.id.btnKeyboardType);
		btnBatteryNumeric = findViewById(R.id.btnBatteryNumeric);
		trKeyboardType = findViewById(R.id.trKeyboardType);
		btnCalls = findViewById(R.id.btnCalls);
		tr2 = findViewById(R.id.tr2);

		// The tr2 row may be absent from the layout; when it is present it is always hidden.
		if (tr2 != null) {
			tr2.setVisibility(View.GONE);
		}

		btnAlwaysOnTop = findViewById(R.id.btnAlwaysOnTop);
		btnFullScreen = findViewById(R.id.btnFullScreen);
		btnBack = findViewById(R.id.btnBack);

		setOnClickListener(btnFontSize);
		setOnClickListener(btnColors);
		setOnClickListener(btnKeyboardTypeSystem);
		setOnClickListener(btnBatteryNumeric);
		setOnClickListener(btnCalls);
		setOnClickListener(btnAlwaysOnTop);
		setOnClickListener(btnFullScreen);
		setOnClickListener(btnBack);
	}

	private void updateButtonAlwaysOnTop() {
		// The label comes from the inherited field, not the preference, so onClick flips the field
		// before calling this.
		String title = getLabelOption(R.string.gl_on_top, isAlwaysOnTop);
		btnAlwaysOnTop.setText(title);
	}

	private void updateButtonBatteryNumeric() {
		String title = getLabelOption(R.string.gl_battery_numeric, pref.isBatteryNumeric());
		btnBatteryNumeric.setText(title);
	}

	private void updateButtonContactPhotos() {
		// Skipped when the layout has no such button; otherwise the label is the option name, " :
		// ", then the yes or no text, for example "Contact photos : Yes".
		if (btnContactPhotos != null) {
			String title = getStringCustom(R.string.contact_photos)
					+ " : " + getStringCustom(pref.isContactPhotos() ? R.string.gl_yes : R.string.gl_no);
			btnContactPhotos.setText(title);
		}
	}

	private void updateButtonFullScreen() {
		String title = getLabelOption(R.string.gl_full_screen, isFullScreen);
		btnFullScreen.setText(title);
	}

	private void updateButtonKeyboardTypeSystem() {
		String title = getLabelOption(R.string.gl_system_keyboard, isKeyboardTypeSystem);
		btnKeyboardTypeSystem.setText(title);
		// For Arabic or Ukrainian the keyboard option is hidden and disabled, and its whole row is
		// hidden as well.
		btnKeyboardTypeSystem.setVisibility((isLangArabic || isLangUkrainian) ? View.GONE : View.VISIBLE);
		btnKeyboardTypeSystem.setEnabled(!isLangArabic && !isLangUkrainian);
		trKeyboardType.setVisibility((isLangArabic || isLangUkrainian) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();

		if (id == R.id.btnContactPhotos) {
			// Turning off needs no permission. Turning on stores true only if contacts are
			// readable now; otherwise it asks for permission and leaves the preference off until
			// the reply, so the label refreshed below still reads no while the dialog is open.
			if (pref.isContactPhotos())
				pref.setContactPhotos(false);
			else {
				if (ContactPhotoStore.canRead(this))
					pref.setContactPhotos(true);
				else
					requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_PHOTO_CONTACTS);
			}
			pref.setFlagMainMenuRefresh();
			updateButtonContactPhotos();
		} else if (id == R.id.btnFontSize) {
			startActivity(new Intent(getApplicationContext(), SettingsFontScaleActivity.class));
		} else if (id == R.id.btnColors) {
			startActivity(new Intent(getApplicationContext(), SettingsColorsActivity.class));
		} else if (id == R.id.btnCalls) {
			startActivity(new Intent(getApplicationContext(), SettingsViewCallsActivity.class));
		} else if (id == R.id.btnAlwaysOnTop) {
			isAlwaysOnTop = !isAlwaysOnTop;
			pref.setAlwaysOnTop(isAlwaysOnTop);
			updateButtonAlwaysOnTop();
		} else if (id == R.id.btnKeyboardType) {
			// This repeats the language check from updateButtonKeyboardTypeSystem, so a click
			// cannot change the setting for those languages even though the button is hidden.
			if (!isLangArabic && !isLangUkrainian) {
				isKeyboardTypeSystem = !isKeyboardTypeSystem;
				pref.setKeyboardTypeSystem(isKeyboardTypeSystem);
				updateButtonKeyboardTypeSystem();
			}
		} else if (id == R.id.btnBatteryNumeric) {
			pref.setBatteryNumeric(!pref.isBatteryNumeric());
			updateButtonBatteryNumeric();
		} else if (id == R.id.btnFullScreen) {
			isFullScreen = !isFullScreen;
			pref.setFullScreen(isFullScreen);
			updateButtonFullScreen();

			// System bars are hidden only when entering full screen; setFullscreen and the inset
			// update run in both directions.
			if (isFullScreen) {
				UtilUI.hideSystemBars(this);
			}

			UtilUI.setFullscreen(this, isFullScreen);
			updateFullscreenWindowInsets();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings_view);
		init();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The stored value comes from canRead, not from grantResults, so it matches what can
		// really be read after the dialog.
		if (requestCode == REQUEST_PHOTO_CONTACTS) {
			pref.setContactPhotos(ContactPhotoStore.canRead(this));
			pref.setFlagMainMenuRefresh();
			updateButtonContactPhotos();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		// Labels are rebuilt on each resume, which also sets them for the first time after
		// onCreate and after returning from a sub-screen.
		super.onResume();
		updateButtonAlwaysOnTop();
		updateButtonFullScreen();
		updateButtonKeyboardTypeSystem();
		updateButtonBatteryNumeric();
		updateButtonContactPhotos();
	}

	@Override
	public void onUpdateCustomLang() {
		super.onUpdateCustomLang();
		setTextCustom(tvHeader, R.string.gl_view);
		setTextCustom(btnFontSize, R.string.gl_font_size);
		setTextCustom(btnColors, R.string.gl_colors);
		setTextCustom(btnBack, R.string.gl_back);
		updateButtonBatteryNumeric();
	}

	private Button btnAlwaysOnTop, btnBack, btnBatteryNumeric, btnCalls, btnColors, btnContactPhotos, btnFontSize, btnFullScreen, btnKeyboardTypeSystem;

	private TableRow tr2, trKeyboardType;
}
