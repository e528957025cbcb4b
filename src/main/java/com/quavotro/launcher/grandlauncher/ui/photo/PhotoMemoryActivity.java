/*
 * Edits two linked storage options: whether the SD card is used at all, and whether new photos are
 * saved to it. Both live in inherited flags and are persisted through pref. Turning save-to-card
 * on also forces the card on, and turning the card off also clears save-to-card. Both toggles are
 * refused below Android N. Each needs an inserted card and a granted card permission. When the
 * permission is missing, the pending button is remembered so onSdCardPermissionsGranted can replay
 * it once access arrives.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.android.UtilSdCard;

public class PhotoMemoryActivity extends PhotoBaseActivity {
    private Button btnSdCard;
    private Button btnSaveToMemory;
    private Button btnBack;

    /**
     * Set when a toggle was blocked by the permission request, and cleared when it is replayed.
     */
    private boolean isCancelledSdCardOn;
    private boolean isCancelledSaveTo;

    private void init() {
        btnSdCard = findViewById(R.id.btnMemorySdCard);
        btnSaveToMemory = findViewById(R.id.btnMemorySaveTo);
        btnBack = findViewById(R.id.btnBack);

        setOnClickListener(btnSdCard);
        setOnClickListener(btnSaveToMemory);
        setOnClickListener(btnBack);
    }

    /**
     * A missing card only shows a toast. A missing permission starts the card-access request under
     * request code 191, and the caller records which action to retry.
     */
    private boolean isAllowed() {
        if (!UtilFileAndroid.isExistsExternalSDCard(this)) {
            toast(R.string.gl_insert_sdcard, true);
            return false;
        }
        else if (!UtilSdCard.isPermissionGranted(this)) {
            UtilSdCard.takeCardUriPermission(this, 191);
            return false;
        }
        else {
            return true;
        }
    }

    private void runButtonSaveTo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            toast(R.string.gl_not_supported, true);
        }
        else if (!isAllowed()) {
            isCancelledSaveTo = true;
        }
        else {
            // Turning the option off is always allowed; turning it on needs a card to be present.
            if (isSaveToSdCard || UtilFileAndroid.isExistsExternalSDCard(this)) {
                isSaveToSdCard = !isSaveToSdCard;
                pref.setFlagSaveToSdCard(isSaveToSdCard);

                if (isSaveToSdCard) { // - Save to SD Card
                    isSdCardOn = true;
                    pref.setFlagSdCardOn(true);
                }
            }

            updateButtons();
        }
    }

    private void runButtonSdCardOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            toast(R.string.gl_not_supported, true);
        }
        else if (!isAllowed()) {
            isCancelledSdCardOn = true;
        }
        else {
            // For example, with the card on and save-to on, one tap turns both off. Tapping again
            // turns only the card on.
            if (isSdCardOn || UtilFileAndroid.isExistsExternalSDCard(this)) {
                isSdCardOn = !isSdCardOn;
                pref.setFlagSdCardOn(isSdCardOn);

                if (!isSdCardOn) { // - SD Card off
                    isSaveToSdCard = false;
                    pref.setFlagSaveToSdCard(false);
                }
            }

            updateButtons();
        }
    }

    private void updateButtonSaveToSdCard() {
        String label = getStringCustom(isSaveToSdCard ? R.string.gl_sd_card : R.string.gl_internal);
        label = getLabelOption(R.string.gl_save_to, label);
        btnSaveToMemory.setText(label);
    }

    private void updateButtonSdCardOn() {
        String label = getLabelOption(R.string.gl_sd_card, isSdCardOn);
        btnSdCard.setText(label);
    }

    private void updateButtons() {
        // Re-reads the card state before the labels are rebuilt from the flags.
        refreshSdCard();

        updateButtonSdCardOn();
        updateButtonSaveToSdCard();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.btnMemorySaveTo: runButtonSaveTo(); break;
            case R.id.btnMemorySdCard: runButtonSdCardOn(); break;

            // Any view id not matched above also finishes the activity.
            case R.id.btnBack:
            default:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_memory);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only rebuilds the labels from the current flags, without refreshing the card state
        // first.
        updateButtonSdCardOn();
        updateButtonSaveToSdCard();
    }

    @Override
    public void onSdCardPermissionsGranted() {
        // Both blocked actions can be pending at once. The card toggle is then replayed before the
        // save-to toggle.
        if (isCancelledSdCardOn) {
            isCancelledSdCardOn = false;
            runButtonSdCardOn();
        }
        if (isCancelledSaveTo) {
            isCancelledSaveTo = false;
            runButtonSaveTo();
        }
    }
}
