/*
 * A full letter keyboard that collects typed text into name and behaves according to the type
 * extra. onCreate inflates the layout, finds btnSend, calls createControls, then getFromIntent,
 * which sets the header and the send label and, for a key serial, restricts the keyboard. Every
 * text change rewrites name; in serial mode the text is first formatted by
 * UpdateTask.formatKeySerial. On send, the serial, location and profile modes check the text's
 * length and return only the name through super.finish. The contact modes reject a name that
 * DbContacts already holds, then add or rename the contact. They close through the overridden
 * finish, which returns OK with id, number, name and type only when both the number and the name
 * are non-empty.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;

import com.quavotro.installer.core.UpdateTask;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.core.UtilString;

/**
 * Full keyboard screen shared by several modes: adding or editing a contact name, entering a key
 * serial, and entering a location command or a profile's name.
 */
public class EnterNameActivity extends KeyboardBaseActivity 
{
	/**
	 * Found in onCreate before getFromIntent, because getFromIntent changes its label.
	 */
	private Button btnSend;

	private void getFromIntent()
    {
        final Intent i = getIntent();

        type = i.getIntExtra("com.quavotro.intent.extra.type_result", TypeResult.None.getValue());
		index = i.getIntExtra("com.quavotro.intent.extra.index", -1);
		id = i.getLongExtra("com.quavotro.intent.extra.id", -1L);

		String s = i.getStringExtra("com.quavotro.intent.extra.phone_number");

		// An empty extra does not overwrite the value the field already has.
		if (!UtilString.isEmpty(s))
			phoneNumber = s;

		s = i.getStringExtra("com.quavotro.intent.extra.name");

		if (!UtilString.isEmpty(s))
		{
			name = s;
			setText(name);
		}

		// This is the default header; serial mode replaces it below.
		tvHeader.setText(getStringCustom(R.string.gl_enter_name));
		if (this.isTypeAddEditContactName())
		{
			btnSend.setText(getStringCustom(R.string.gl_ok));
		}
		else if (type == TypeResult.EnterKeySerial.getValue())
		{
			tvHeader.setText(getStringCustom(R.string.gl_enter_key));
			// Serial mode types only capitals with caps lock on, centres the text and limits it to
			// 19 characters. The send check also needs at least 19, so only a full-length serial
			// is accepted.
			setAllowedModeLettersNonAscii(false);
			setModeLetters(ModeLetters.Capital);
			setKeyboard(KeyboardMode.Letters);
			btnDigits.setText("123");
			setCapsLock(true);
			etList.setGravity(Gravity.CENTER);
			final InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(19);
			etList.setFilters(filters);
		}
    }

	@Override
	public void finish()
	{
		// Both values must be non-empty for RESULT_OK. The serial, location and profile paths call
		// super.finish directly, so the result they set is not replaced here.
		if (!UtilString.isEmpty(phoneNumber) 
			&& !UtilString.isEmpty(name))
		{
			final Intent intent = new Intent();
			intent.putExtra("com.quavotro.intent.extra.id", id);
			intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
			intent.putExtra("com.quavotro.intent.extra.name", name);
			intent.putExtra("com.quavotro.intent.extra.type_result", type);
			setResult(RESULT_OK, intent);
		}
		else setResult(RESULT_CANCELED);

		super.finish();
	}
	@Override
	public void onButtonClickCancel()
	{
		// Clearing both values makes finish report RESULT_CANCELED.
		phoneNumber = "";
		name = "";

		finish();
	}
	@Override
	public boolean onButtonClickSend() 
	{
		if (type == TypeResult.EnterKeySerial.getValue())
		{
			// name holds the text formatted in onKeyboardTextChanged, so the length checked is
			// that of the formatted serial.
			if (TextUtils.isEmpty(name) ||
				name.length() < 19)
			{
				toast(R.string.gl_invalid_value, true);
				return false;
			}
			else 
			{
				Intent intent = new Intent();
				intent.putExtra("com.quavotro.intent.extra.name", name);
				setResult(RESULT_OK, intent);
				// This skips the override, which would replace this name-only result with
				// RESULT_CANCELED whenever phoneNumber is empty.
				super.finish();
				return true;
			}
		}
		else if (type == TypeResult.EnterLocationCommand.getValue() || type == TypeResult.SAVE_PROFILE.getValue())
		{
			// The accepted length is 1 to 100 characters.
			if (TextUtils.isEmpty(name) ||
				name.length() > 100)
			{
				toast(R.string.gl_invalid_value, true);
				return false;
			}
			else 
			{
				Intent intent = new Intent();
				intent.putExtra("com.quavotro.intent.extra.name", name);
				setResult(RESULT_OK, intent);
				super.finish();
				return true;
			}
		}
		
		// The same text is shown, spoken and later matched in onSpeakerTalkDone.
		final String success = getStringCustom(R.string.gl_action_success);
		
		// This check runs before both the add and the rename.
		if (DbContacts.isExistsName(this, name))
		{
			toast(getStringCustom(R.string.gl_name_exists), true);
			return false;
		}

		if (type == TypeResult.AddContactName.getValue())
		{
			DbContact contact = DbContacts.add(this, 
										  	   phoneNumber, 
										  	   name, 
										  	   UtilContacts.getCountryCode(this));
			if (contact != null)
			{
				// The stored contact's values replace the typed ones, so finish returns the new id
				// and the number and name as saved.
				id = contact.getId();
				phoneNumber = contact.getNumber();
				name = contact.getName();

				if (isSpeakerRunning())
				{
					showPleaseWait(success);
					talk(success);
					finish();
				}
				else 
				{
					toast(R.string.gl_action_success, true);
					finish();
				}
			}
			else toast(R.string.gl_action_failed, true);
		}
		else if (type == TypeResult.EditContactName.getValue())
		{
			// The contact to rename is found by its phone number, not by id or index.
			DbContact contact = findContactByPhoneNumber(phoneNumber);

			if (contact == null)
			{
				toast(getStringCustom(R.string.gl_not_found), true);
				return false;
			}

			if (DbContacts.setContactName(this, contact, name))
			{
				if (isSpeakerRunning())
				{
					showPleaseWait(success);
					talk(success);
					finish();
				}
				else 
				{
					toast(R.string.gl_action_success, true);
					finish();
				}
			}
			else toast(R.string.gl_action_failed, true);
		}

		// false is returned only for the rejections above; a failed add or rename still returns
		// true after its toast.
		return true;
	}
	@Override
	public boolean onButtonLongClick(Button button)
	{
		if (type == TypeResult.EnterKeySerial.getValue())
		{
			// In serial mode a long press types the key's label as a normal click would, instead
			// of the base long-press handling.
			onButtonClickKeyboard(button.getId(), button.getText().toString());
			return true;
		}
		else 
		{
			return super.onButtonLongClick(button);
		}
	}
	@Override
	public void onCreate(final Bundle state)
	{
        super.onCreate(state);
		setContentView(R.layout.layout_keyboard_full);

		btnSend = findViewById(R.id.btnSend);

		createControls();
		getFromIntent();

		// Seven rows of six ids each. An id repeated within a row, such as btnRemove across the
		// top row or btnSend in the last three cells, is passed as several cells.
		int[][] buttons = {{R.id.btnRemove, 	R.id.btnRemove, R.id.btnRemove, 	R.id.btnRemove, R.id.btnRemove, R.id.btnRemove},
					 {R.id.btnA, 		R.id.btnB, 		R.id.btnC, 			R.id.btnD, 		R.id.btnE, 		R.id.btnF},
					 {R.id.btnG,		R.id.btnH, 		R.id.btnI,			R.id.btnJ, 		R.id.btnK, 		R.id.btnL},
					 {R.id.btnM,		R.id.btnN, 		R.id.btnO, 			R.id.btnP, 		R.id.btnQ, 		R.id.btnR},
					 {R.id.btnS,		R.id.btnT, 		R.id.btnU, 			R.id.btnV, 		R.id.btnW, 		R.id.btnX},
					 {R.id.btnY,		R.id.btnZ, 		R.id.btnSpace, 		R.id.btnSpace, 	R.id.btnDigits, R.id.btnDigits},
					 {R.id.btnCancel, 	R.id.btnCancel, R.id.btnCancel, 	R.id.btnSend, 	R.id.btnSend, 	R.id.btnSend}};
		setArrayButtons(buttons);
		 
		updateControls();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if (type == TypeResult.EnterKeySerial.getValue())
		{
			// In serial mode a key that is neither a letter, a digit nor delete is consumed here
			// and never reaches the base handler.
			final int c = event.getUnicodeChar();
			
			// only letters, digits and delete are accepted for a key serial
			if (!Character.isLetterOrDigit(c) && keyCode != KeyEvent.KEYCODE_DEL)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onKeyboardTextChanged(final String s) 
	{
		super.onKeyboardTextChanged(s);

		if (type == TypeResult.EnterKeySerial.getValue())
		{
			// The formatted serial goes into both name and message.
			final String f = UpdateTask.formatKeySerial(s);
			
			name = f;
			message = f;
		}
		else 
		{
			name = s;
		}

		// The field is redrawn from name, so in serial mode it shows the formatted text rather
		// than the raw typed text.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				setText(etList, name, true);
			}
		});
	}
	@Override
	public void onPause() 
	{
		super.onPause();

		paused = true;
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	@Override
	public void onSpeakerTalkDone(final String utteranceId)
	{
		super.onSpeakerTalkDone(utteranceId);
		
		// Closes only when the finished utterance id equals the decimal hashCode of the success
		// text.
		if (utteranceId.equals(String.valueOf(getStringCustom(R.string.gl_action_success).hashCode())))
		{
			hidePleaseWait();
			finish();
		}
	}
}
