/*
 * A phone keypad screen whose type extra selects its mode: dialing, entering a number for an SMS,
 * a contact, help or the user's own number, entering a password, or playing tones. The intent is
 * read on every onResume and onNewIntent, so the mode and labels follow the latest intent. Digit
 * buttons append to phoneNumber and echo it in the field, and removing a character works on the
 * same string. The call button either returns the number through finish, first saves an edited
 * contact's number into ContactsActivity.contacts under its lock, or dials with callTo. finish
 * returns the number and type as OK unless the number is empty. Tone mode runs the proximity
 * sensor from onResume to onPause.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.ProximitySensorActivity;
import com.quavotro.lib.utils.core.UtilString;

public class EnterNumberActivity extends ProximitySensorActivity
{
	/**
	 * Built in onCreate; getDataFromIntent uses it on every resume.
	 */
	private PhoneKeyboard pk;

	private void getDataFromIntent(final Intent intent) 
	{
		if (intent != null)
        {
			//######################################## 1) type
			type = intent.getIntExtra("com.quavotro.intent.extra.type_result", TypeResult.None.getValue());
			
			//######################################## 2) id
			id = intent.getLongExtra("com.quavotro.intent.extra.id", -1L);

			//######################################## 3) index
			index = intent.getIntExtra("com.quavotro.intent.extra.index", -1);
			
			//######################################## 4) phoneNumber
			final String s =  intent.getStringExtra("com.quavotro.intent.extra.phone_number");
			state = intent.getIntExtra("com.quavotro.intent.extra.state", -123);

			// Tone mode never fills in the number. Removing the extra keeps later resumes, which
			// read getIntent again, from overwriting what the user has typed.
			if (!TextUtils.isEmpty(s) && 
				!isTypeKeyboardTones())
			{
				phoneNumber = s;
				setText(phoneNumber);
				intent.removeExtra("com.quavotro.intent.extra.phone_number");
			}

			//######################################## 5) name
			String t = intent.getStringExtra("com.quavotro.intent.extra.name");

			if (!UtilString.isEmpty(t))
				name = t;
        }

		if (isTypePassword())
		{
			String title = getStringCustom(R.string.gl_enter_password);

			if (type == TypeResult.EnterNewPassword.getValue())
				title = getStringCustom(R.string.gl_enter_new_password);
			setTitle(title);
			tvHeader.setText(title);
		}
		// Entry modes label the call button OK; the final else labels it for calling.
		if (isTypeSms() || isTypeAddEditContactNumber() || isTypeGetHelpNumber() || isTypePassword() || isTypeSetMyPhoneNumber())
		{
			pk.btnCall.setText(getStringCustom(R.string.gl_ok));
		}
		else if (isTypeKeyboardTones())
		{
			// Tone mode shows the star and hash keys, hides the chars and cancel buttons, and
			// keeps the OK button visible.
			pk.btnStar.setVisibility(View.VISIBLE);
			pk.btnHash.setVisibility(View.VISIBLE);
			pk.btnChars.setVisibility(View.GONE);
			pk.btnCancel.setVisibility(View.GONE);
			pk.btnCall.setText(getStringCustom(R.string.gl_ok));
			pk.btnCall.setVisibility(View.VISIBLE);
		}
		else 
		{
			setTextCustom(pk.btnCall, R.string.gl_call1);
		}
	}
	/**
	 * An empty number hides the call button, except in tone mode.
	 */
	private void setText(String s) 
	{
		if (UtilString.isEmpty(s))
		{
			if (!isTypeKeyboardTones())
				pk.btnCall.setVisibility(View.INVISIBLE);
		}
		else 
		{
			pk.btnCall.setVisibility(View.VISIBLE);
		}

		setText(pk.etPhoneNumber, s, true);
	}

	@Override
	public void finish()
	{
		// Set-my-phone-number mode returns OK even with an empty number; every other mode cancels
		// on an empty number.
		if (UtilString.isEmpty(phoneNumber) && !isTypeSetMyPhoneNumber())
		{
			setResult(RESULT_CANCELED);
		}
		else 
		{
			final Intent intent = new Intent();
			intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
			intent.putExtra("com.quavotro.intent.extra.type_result", type);
			setResult(RESULT_OK, intent);
		}

		super.finish();
	}
	@Override
	public boolean onButtonClick(final Button button)
	{
		super.onButtonClick(button);

		final int id = button.getId();

		if (id == R.id.btnChars)
		{
			pk.switchMode();
		}
		else if (id == R.id.btnCancel)
		{
			setResult(RESULT_CANCELED);
			// Calling super.finish keeps the cancel from being overwritten with RESULT_OK.
			phoneNumber = "";
			super.finish();
		}
		else if (id == R.id.btnCall)
		{
			// These modes return the number at once, with no duplicate check or save.
			if (isTypePassword() || isTypeSetMyPhoneNumber() || isTypeSms())
			{
				finish();
				return false;
			}
			
			// Adding or editing stops if any contact already has this number.
			if (isTypeAddEditContactNumber() &&
				UtilContacts.getContactByNumber(this, phoneNumber) != null)
			{
				toast(getStringCustom(R.string.gl_phone_number_exists), true);
				return false;
			}

			if (isTypeEditContact())
			{
				// The lock covers the read of the shared contacts list at index and the save of
				// its number.
				synchronized (ContactsActivity.syncContacts)
				{
					if (!DbContacts.setPhoneNumber(this, ContactsActivity.contacts.get(index), phoneNumber))
					{
						toast(getStringCustom(R.string.gl_action_failed), true);
						return false;
					}
				}
				toast(getStringCustom(R.string.gl_action_success), false);
			}

			// Entry modes close and return the number; the dial mode closes only if callTo reports
			// success.
			if (isTypeAddEditContactNumber() || 
				isTypeKeyboardTones() ||
				isTypeGetHelpNumber() ||
				isTypeSms())
			{
				finish();
			}
			else 
			{
				if (callTo(phoneNumber, false))
					finish();
			}
		}
		else // 0, 1, ...
		{
			// The button's label is appended, and in tone mode its first character is played;
			// pressing "5" adds "5" and plays the tone for '5'.
			final String s = button.getText().toString();
			phoneNumber += s;
			setText(phoneNumber);

			if (isTypeKeyboardTones())
			{
				final char[] chars = s.toCharArray();
				playTone(chars[0]);
			}
		}
		return true;
	}
	@Override
	public void onClick(final View v) 
	{
		final int id = v.getId();

		if (id == R.id.etPhoneNumber || 
			id == R.id.btnRemove)
		{
			// Tapping the field or btnRemove deletes the last character, stops any speech and
			// redraws the field.
			phoneNumber = removeLastChar(phoneNumber);

			if (isSpeakerRunning())
				cancelSpeaker();

			onKeyboardTextChanged(phoneNumber);

			// Hides the call button on an empty number as setText does, except in
			// set-my-phone-number mode, where an empty number may still be confirmed.
			if (UtilString.isEmpty(phoneNumber) && !isTypeKeyboardTones() && !isTypeSetMyPhoneNumber())
				pk.btnCall.setVisibility(View.INVISIBLE);
		}
		else
		{
			super.onClick(v);
		}
	}
	@Override
	public void onCreate(final Bundle state)
    { 
        super.onCreate(state);
		setContentView(R.layout.layout_keyboard_phone);

		// The keypad is built over rlMain after setContentView, so its views exist before the
		// listeners below are attached.
		pk = new PhoneKeyboard(rlMain, false);

		setOnClickListener(pk.btnRemove);
		setOnClickListener(pk.etPhoneNumber);
 		setOnClickListener(pk.btn0);
		setOnClickListener(pk.btn1);
		setOnClickListener(pk.btn2);
		setOnClickListener(pk.btn3);
		setOnClickListener(pk.btn4);
		setOnClickListener(pk.btn5);
		setOnClickListener(pk.btn6);
		setOnClickListener(pk.btn7);
		setOnClickListener(pk.btn8);
		setOnClickListener(pk.btn9);
		setOnClickListener(pk.btnStar);
		setOnClickListener(pk.btnHash);
		setOnClickListener(pk.btnChars);
		setOnClickListener(pk.btnCancel);
		setOnClickListener(pk.btnCall);
    }
	/**
	 * Only the field is redrawn; phoneNumber is not changed here.
	 */
	@Override
	public void onKeyboardTextChanged(final String s) 
	{
		setText(pk.etPhoneNumber, s, true);
	}
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		getDataFromIntent(intent);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// This matches onResume, which starts the sensor only in tone mode.
		if (isTypeKeyboardTones())
			stopSensorProximity();
	}
	@Override
	public void onResume()
	{ 
		super.onResume();
		// The type is read before the sensor check below.
		getDataFromIntent(getIntent());
		if (isTypeKeyboardTones())
			startSensorProximity(true, false);
		updateControls();
	}
	@Override
	public void onSensorProximityFar()
	{
		super.onSensorProximityFar();
	}
	@Override
	public void onSensorProximityNear()
	{
		super.onSensorProximityNear();
	}
	@Override
	public void onUpdateCustomLang()
	{
		super.onUpdateCustomLang();
		// Sets the header and the cancel label.
		setTextCustom(tvHeader, R.string.gl_enter_number);
		setTextCustom(pk.btnCancel, R.string.gl_cancel);
    }
}
