/*
 * Shows a menu for one contact, with buttons for its photo, name and number and a back button, and
 * hands each edit to another screen opened for a result. The contact's lookup key, index, id,
 * number and name are read from the launching intent in onCreate and passed on to whichever editor
 * is opened. The photo editor uses REQUEST_PHOTO, and a successful photo result only sets the
 * main-menu refresh flag. The name and number keyboards both use request code 7439, and a
 * successful result from either is passed back unchanged as this screen's own result before it
 * closes.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.contacts.ContactPhotoEditorActivity;
import com.quavotro.launcher.grandlauncher.oem.R;

public class EditContactActivity extends SpeechBaseActivity 
{
	/**
	 * Keeps photo results apart from name and number results, which share request code 7439.
	 */
	private static final int REQUEST_PHOTO = 19025;
	private String photoLookup;
	private Button btnPhoto,
				   btnEditName,
				   btnEditNumber,
				   btnBack;

	/**
	 * A missing extra leaves index and id at -1 and the strings null.
	 */
	private void getFromIntent(final Intent intent)
	{
		photoLookup = intent.getStringExtra("com.quavotro.contact.photo.lookup");
		index = intent.getIntExtra("com.quavotro.intent.extra.index", -1);
		id = intent.getLongExtra("com.quavotro.intent.extra.id", -1L);
		phoneNumber = intent.getStringExtra("com.quavotro.intent.extra.phone_number");
		name = intent.getStringExtra("com.quavotro.intent.extra.name");
    }
	private void init() 
	{
		btnPhoto = findViewById(R.id.btnContactPhoto);
		setOnClickListener(btnPhoto);

		btnEditName = findViewById(R.id.btnEditName);
		btnEditNumber = findViewById(R.id.btnEditNumber);
		btnBack = findViewById(R.id.btnBack);
			
		setOnClickListener(btnEditName);
		setOnClickListener(btnEditNumber);
		setOnClickListener(btnBack);
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PHOTO)
		{
			if (resultCode == RESULT_OK)
			{
				pref.setFlagMainMenuRefresh();
			}
		}
		else if (requestCode == 7439) 
    	{
			// The result is forwarded only when it is OK and carries both the type and the phone
			// number extras; otherwise this screen stays open.
			if (resultCode == RESULT_OK) 
				if (data.hasExtra("com.quavotro.intent.extra.type_result") && 
					data.hasExtra("com.quavotro.intent.extra.phone_number"))
				{
					setResult(RESULT_OK, data);
					finish();
				}
    	}
	}
	@Override
	public void onClick(final View v) 
	{
		super.onClick(v);
		final int id = v.getId();

		if (id == R.id.btnContactPhoto)
		{
			// Disabled so a second tap cannot open another photo editor; onResume enables it again
			// when this screen returns.
			btnPhoto.setEnabled(false);
			
			Intent i = new Intent(this, ContactPhotoEditorActivity.class);
			// this.id is the contact id field, not the local view id declared above.
			i.putExtra("com.quavotro.intent.extra.id", this.id);
			i.putExtra("com.quavotro.contact.photo.lookup", 
					   photoLookup); 
				  		
			startActivityForResult(i, REQUEST_PHOTO);
		}
		else if (id == R.id.btnEditNumber)
		{
			startActivityEnterNumberForResults(this, 
											   7439, 
											   TypeResult.EditContactNumber.getValue(), 
											   this.id, 
											   index,
											   phoneNumber, 
											   -1,
											   name);
		}
		else if (id == R.id.btnEditName)
		{
			startActivityEnterNameForResults(this, 
											 7439, 
											 TypeResult.EditContactName.getValue(), 
											 this.id,
											 index,
											 phoneNumber, 
											 name);
		}
		else // btnBack
		{
			finish();
		}
	}
	@Override
	public void onCreate(final Bundle state)
    { 
        super.onCreate(state);
		setContentView(R.layout.layout_edit_contact);

		// Runs after setContentView so that init can find the buttons in the inflated layout.
		getFromIntent(getIntent());
        init();
    }
	@Override
	public void onResume()
	{ 
		super.onResume();

		// btnPhoto is null only until init has run.
		if (btnPhoto != null)
			btnPhoto.setEnabled(true);
	}
	@Override
	public void onUpdateCustomLang()
	{
		super.onUpdateCustomLang();

		setTextCustom(btnPhoto, R.string.gl_photo);
		setTextCustom(btnEditName, R.string.gl_edit_name);
		setTextCustom(btnEditNumber, R.string.gl_edit_number);
		setTextCustom(btnBack, R.string.gl_back);
    }
}
