/*
 * Lets the user turn location sharing on or off, pick a guardian phone number from contacts, and
 * open the screen for location SMS commands. Turning sharing on or off is gated in order. A
 * guardian number must be set, both fine and coarse location permissions must be granted, and
 * isPasswordEnabled must be true; otherwise the code shows a toast, requests permissions or asks
 * about a password. Permission and activity results call back into the same toggle routine, so the
 * action resumes after the user responds. onCreate forces the stored flag off when either
 * permission is missing, and onResume redraws both labels from preferences.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.security.android.Permissions;

public class SettingsLocationActivity extends SpeechBaseActivity
{
    private Button btnLocationEnabled;

    private Button btnLocationGuardian;

    private Button btnLocationCommands;
    private Button btnBack;

    /**
     * Checking and requesting always cover this pair together, so sharing needs both permissions
     * granted, not just one.
     */
    private static final Permissions.Permission[] permissionsLocation = new Permissions.Permission[]{Permissions.Permission.AccessFineLocation, Permissions.Permission.AccessCoarseLocation};

    private void checkPermissionsForLocation()
    {
        permissions.checkPermissions(permissionsLocation);
    }

    /**
     * Returns false at the first permission not granted, so a single missing permission blocks the
     * toggle. It returns true only when every entry in permissionsLocation is granted.
     */
    private boolean isPermissionsGrantedForLocation()
    {
        for (Permissions.Permission permission : permissionsLocation)
        {
            if (!permissions.isGranted(permission))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Each failing gate gives feedback or starts a request, then returns without touching the
     * stored flag. Permission and activity callbacks re-enter this method, so all gates are
     * checked again from the top.
     */
    private void runClickButtonLocationEnabled()
    {
        if (TextUtils.isEmpty(pref.getPhoneNumberGuardian()))
        {
            toast(R.string.gl_set_guardian, true);
            return;
        }

        if (!isPermissionsGrantedForLocation())
        {
            checkPermissionsForLocation();
            return;
        }

        if (isPasswordEnabled)
        {
            // Flips the stored preference rather than the field's previous value. For example,
            // stored false becomes true, is saved, and then the label is redrawn.
            isLocationEnabled = !pref.isLocationEnabled();
            pref.setLocationEnabled(isLocationEnabled);
            updateButtonEnabled();
        }
        else
        {
            showQuestionPasswordNeeded(new Result()
            {
                @Override
                public boolean onResult(int result, Object data)
                {
                    // Only an answer of 1 opens the password screen; any other answer leaves the
                    // setting unchanged.
                    if (result == 1)
                    {
                        startActivityPassword(BaseActivity.TypeResult.GetNumberLocationGuardian);
                    }
                    return true;
                }
            });
        }
    }

    private void updateButtonEnabled()
    {
        String text = getLabelOption(R.string.gl_enabled, pref.isLocationEnabled());
        btnLocationEnabled.setText(text);
    }

    private void updateButtonGuardian()
    {
        String number = pref.getPhoneNumberGuardian();
        if (TextUtils.isEmpty(number))
        {
            // TextUtils.isEmpty also treats null as empty, so a missing guardian reaches the label
            // as an empty second line.
            number = "";
        }

        String text = getLabel2Lines(R.string.gl_guardian, number);
        btnLocationGuardian.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful pick saves the returned number as guardian and redraws its label. A non-OK
        // result with an empty contact list shows the no-contacts toast instead.
        if (requestCode == 7437)
        {
            if (resultCode == RESULT_OK)
            {
                phoneNumber = data.getStringExtra("com.quavotro.intent.extra.phone_number");
                pref.setPhoneNumberGuardian(phoneNumber);

                updateButtonGuardian();
            }
            else if (ContactsActivity.contacts.isEmpty())
            {
                toast(getStringCustom(R.string.gl_no_contacts), true);
            }
        }
        else if (requestCode == 165)
        {
            // Retries the toggle only if isPasswordEnabled is now true; otherwise nothing changes.
            if (isPasswordEnabled)
            {
                runClickButtonLocationEnabled();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        final int id = v.getId();
        switch (id)
        {
            case R.id.btnLocationEnabled:
            {
                runClickButtonLocationEnabled();
                break;
            }

            case R.id.btnLocationGuardian:
            {
                // Shows the wait indicator, then opens the contact picker with the current
                // guardian number. The answer comes back through onActivityResult.
                showPleaseWait();
                startActivityContactsForResult(BaseActivity.TypeResult.GetNumberLocationGuardian, pref.getPhoneNumberGuardian(), null);
                break;
            }

            case R.id.btnLocationCommands:
            {
                startActivity(new Intent(this, SettingsLocationCommandsActivity.class));
                break;
            }

            // btnBack and any other clicked view close the screen.
            default:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings_location);

        btnLocationEnabled = findViewById(R.id.btnLocationEnabled);
        setOnClickListener(btnLocationEnabled);

        btnLocationGuardian = findViewById(R.id.btnLocationGuardian);
        setOnClickListener(btnLocationGuardian);

        btnLocationCommands = findViewById(R.id.btnLocationCommands);
        setOnClickListener(btnLocationCommands);

        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);

        // onCreate runs before onResume, so the first label drawn already shows this forced-off
        // state.
        if (!isPermissionsGrantedForLocation())
        {
            // Disable location sharing if permissions revoked
            pref.setLocationEnabled(false);
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onPermissionsResult(requestCode, permissions, grantResults);

        // For every request code except 29, the toggle is retried once both permissions are
        // granted. If either permission was denied, nothing happens.
        if (requestCode != 29)
        {
            if (isPermissionsGrantedForLocation())
            {
                runClickButtonLocationEnabled();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Redrawn on every resume so values changed by other screens or by results appear.
        updateButtonEnabled();
        updateButtonGuardian();
    }

    @Override
    public void onUpdateCustomLang()
    {
        super.onUpdateCustomLang();

        setTextCustom(tvHeader, R.string.gl_location);
        setTextCustom(btnLocationCommands, R.string.gl_location_sms_commands);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
