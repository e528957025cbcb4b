/*
 * Lets the user set three location SMS command words, named GPS, Wi-Fi and Bts. Each button opens
 * an entry screen with the current command and its own request code: 168, 169 or 170.
 * onActivityResult maps the code back to the matching preference setter and label updater. A new
 * word is refused with a value-exists toast when isLocationCommandExists reports it, and the old
 * command stays. Labels are first drawn in onCreate and then only redrawn after an accepted
 * change.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

public class SettingsLocationCommandsActivity extends SpeechBaseActivity
{
    private Button btnGps;

    private Button btnWiFi;

    private Button btnBts;

    private Button btnBack;

    /**
     * Each updater builds a two-line label from its title resource and the stored command for that
     * button.
     */
    private void updateButtonBts()
    {
        String text = getLabel2Lines(R.string.gl_location_bts, pref.getLocationCommandBts());
        btnBts.setText(text);
    }

    private void updateButtonGps()
    {
        String text = getLabel2Lines(R.string.gl_location_gps, pref.getLocationCommandGps());
        btnGps.setText(text);
    }

    private void updateButtonWiFi()
    {
        String text = getLabel2Lines(R.string.gl_location_wifi, pref.getLocationCommandWiFi());
        btnWiFi.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results and empty or missing names are ignored, leaving all three stored commands
        // unchanged.
        if (resultCode == RESULT_OK)
        {
            String command = data.getStringExtra("com.quavotro.intent.extra.name");
            if (!TextUtils.isEmpty(command))
            {
                // The three branches differ only in setter and updater; each runs the same
                // existence check first. For example, a word already reported as existing on the
                // GPS path shows the toast, and the GPS command keeps its old value.
                if (requestCode == 168)
                {
                    if (pref.isLocationCommandExists(command))
                    {
                        toast(R.string.gl_value_exists, true);
                    }
                    else
                    {
                        pref.setLocationCommandGps(command);
                        updateButtonGps();
                    }
                }
                else if (requestCode == 169)
                {
                    if (pref.isLocationCommandExists(command))
                    {
                        toast(R.string.gl_value_exists, true);
                    }
                    else
                    {
                        pref.setLocationCommandWiFi(command);
                        updateButtonWiFi();
                    }
                }
                else if (requestCode == 170)
                {
                    if (pref.isLocationCommandExists(command))
                    {
                        toast(R.string.gl_value_exists, true);
                    }
                    else
                    {
                        pref.setLocationCommandBts(command);
                        updateButtonBts();
                    }
                }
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
            case R.id.btnLocationCommandGps:
            {
                // The request code chosen here decides which branch of onActivityResult saves the
                // answer. The GPS button uses 168, Wi-Fi uses 169 and Bts uses 170.
                startActivityEnterLocationCommand(this, 168, pref.getLocationCommandGps());
                break;
            }

            case R.id.btnLocationCommandWiFi:
            {
                startActivityEnterLocationCommand(this, 169, pref.getLocationCommandWiFi());
                break;
            }

            case R.id.btnLocationCommandBts:
            {
                startActivityEnterLocationCommand(this, 170, pref.getLocationCommandBts());
                break;
            }

            // btnBack and any other view finish the activity.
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

        setContentView(R.layout.layout_settings_location_commands);

        btnGps = findViewById(R.id.btnLocationCommandGps);
        setOnClickListener(btnGps);

        btnWiFi = findViewById(R.id.btnLocationCommandWiFi);
        setOnClickListener(btnWiFi);

        btnBts = findViewById(R.id.btnLocationCommandBts);
        setOnClickListener(btnBts);

        btnBack = findViewById(R.id.btnBack);
        setOnClickListener(btnBack);

        // Labels are not refreshed in onResume, so these calls plus the redraws after accepted
        // results are the only label updates.
        updateButtonGps();
        updateButtonWiFi();
        updateButtonBts();
    }

    @Override
    public void onUpdateCustomLang()
    {
        super.onUpdateCustomLang();

        // Only the header and back button get custom-language text; the three command buttons take
        // their text from the updaters.
        setTextCustom(tvHeader, R.string.gl_location_sms_commands);
        setTextCustom(btnBack, R.string.gl_back);
    }
}
