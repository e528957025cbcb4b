/*
 * Photos menu with Take Photo, Gallery, Memory and Cancel buttons. Take Photo needs the camera
 * permission. showCamera then reserves a dated file in the public Pictures directory, stores its
 * path and URI in inherited fields, and starts an image-capture activity that writes to it.
 * Gallery first asks for the gallery permissions used from Android Q on, or for read and write
 * storage on older releases. Memory opens the storage options directly, or first asks for a
 * password when canShowPassword(false) says so.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import androidx.core.content.FileProvider;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.io.File;

public class PhotosActivity extends PhotoBaseActivity
{
    private Button btnGallery;
    private Button btnTakePhoto;
    private Button btnMemory;
    private Button btnCancel;
    private TableRow trPhotosMemory;


    private void showCamera() {
        // Re-reads the card state before a capture starts.
        refreshSdCard();

        // Once the trial has expired, no capture is started; the trial dialog is shown instead.
        if (isTrialExpired()) {
            showDialogTrial(this, true);
        }
        else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // Generate URI, and create the image file we want the camera app to save our photo to
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The directory string ends with a separator, so appending the file name gives
                    // a full path.
                    dirPhoto = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator;
                    fileNamePhoto = Photos.createFileName();
                    urlPhoto = dirPhoto + fileNamePhoto;
                    File file = new File(urlPhoto);

                    // Make sure the Pictures directory exists
                    try {
                        // mkdirs returns false when the directory already exists, so its result is
                        // ignored.
                        file.getParentFile().mkdirs();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // FileProvider uses the package name as its authority. It throws when no
                        // provider with that authority matches the file's location, and the outer
                        // catch swallows that.
                        uriTakePhoto = FileProvider.getUriForFile(this, getPackageName(), file);
                    }
                    else {
                        uriTakePhoto = Uri.fromFile(file);
                    }

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriTakePhoto);

                    // set flags
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // The camera's result arrives under request code 34592.
                startActivityForResult(intent, 34592);
            }
            catch (ActivityNotFoundException ex) {
                // With no camera app, the reserved path and URI are cleared so that no stale
                // target remains.
                Log.w("PhotosActivity", "showCamera: no activity handles image capture", ex);
                urlPhoto = null;
                dirPhoto = null;
                fileNamePhoto = null;
                uriTakePhoto = null;
                toast(getStringCustom(R.string.gl_application_not_exists), true);
            }
        }
    }

    private void startActivityMemory() {
        startActivity(new Intent(this, PhotoMemoryActivity.class));
    }


    @Override
    public boolean onButtonClick(Button button) {
        super.onButtonClick(button);

        int id = button.getId();
        switch (id) {
            case R.id.btnTakePhoto:
                // Without the camera permission the request is started, and the button has to be
                // pressed again after it is granted.
                if (permissions.isGranted(Permissions.Permission.Camera)) {
                    showCamera();
                }
                else {
                    permissions.request(Permissions.Permission.Camera);
                }
                break;
            case R.id.btnGallery:
                // The Gallery button returns false whenever it only starts a permission request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isPermissionGalleryGranted()) {
                    permissions.request(BaseActivity.getPermissionsGallery(), Permissions.REQUEST_PERMISSIONS_GALLERY);
                    return false;
                }

                // Before Android Q, the gallery needs both read and write external storage
                // permissions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && !permissions.isAllPermissionsGranted(new Permissions.Permission[] {
                                Permissions.Permission.ReadExternalStorage
                                , Permissions.Permission.WriteExternalStorage}, false)) {
                    permissions.request(new Permissions.Permission[] {
                            Permissions.Permission.ReadExternalStorage
                            , Permissions.Permission.WriteExternalStorage}, Permissions.REQUEST_PERMISSIONS_GALLERY);
                    return false;
                }

                showGallery();
                break;
            case R.id.btnMemory:
                // canShowPassword(false) returning false opens the memory screen at once.
                // Otherwise onPasswordCorrect opens it after the password is entered.
                if (!canShowPassword(false)) {
                    startActivityMemory();
                }
                else {
                    startActivityPassword(TypeResult.EnterPasswordOptionsPhotoMemory);
                    return false;
                }
                break;
            case R.id.btnCancel:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photos_main);

        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnGallery = findViewById(R.id.btnGallery);
        trPhotosMemory = findViewById(R.id.trPhotosMemory);
        trPhotosMemory.setVisibility(pref.isShowOptions()
                ? View.VISIBLE : View.GONE);
        trPhotosMemory.setVisibility(View.GONE);
        btnMemory = findViewById(R.id.btnMemory);
        btnCancel = findViewById(R.id.btnCancel);

        setOnClickListener(btnTakePhoto);
        setOnClickListener(btnGallery);
        setOnClickListener(btnMemory);
        setOnClickListener(btnCancel);

        updateControls();

        setArrayButtons(new int[][] {
                {R.id.btnTakePhoto, R.id.btnTakePhoto},
                {R.id.btnGallery, R.id.btnGallery},
                {R.id.btnMemory, R.id.btnMemory},
                {R.id.btnCancel, R.id.btnCancel}
        });
    }

    @Override
    public void onPasswordCorrect(int requestCode) {
        super.onPasswordCorrect(requestCode);

        // Only the memory-screen password request leads on to that screen here.
        if (requestCode == TypeResult.EnterPasswordOptionsPhotoMemory.getValue()) {
            startActivityMemory();
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String permissions[], int[] grandResults) {
        super.onPermissionsResult(requestCode, permissions, grandResults);

        // When any permission was denied, a toast is shown. If the wrapper also reports that no
        // rationale should be shown, the app's system settings page opens so the user can grant it
        // there.
        if (!this.permissions.isGranted(grandResults)) {
            toast(getStringCustom(R.string.gl_no_permissions), true);

            if (!this.permissions.shouldShowRequestPermissionRationale(permissions)) {
                UtilSystemAndroid.showSettingsAppDetails(this, getPackageName());
            }
        }
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();

        // The memory button's label is not changed here.
        setTextCustom(tvHeader, R.string.gl_photos);
        setTextCustom(btnTakePhoto, R.string.gl_take_photo);
        setTextCustom(btnGallery, R.string.gl_gallery);
        setTextCustom(btnCancel, R.string.gl_cancel);
    }

    /**
     * Applies the same focusable state to all four buttons, then moves focus to Take Photo.
     */
    public void setButtonsFocusable(boolean isFocusable) {
        setFocusable(R.id.btnTakePhoto, isFocusable, false);
        setFocusable(R.id.btnGallery, isFocusable, false);
        setFocusable(R.id.btnMemory, isFocusable, false);
        setFocusable(R.id.btnCancel, isFocusable, false);

        requestFocus(R.id.btnTakePhoto);
    }

    public void showGallery() {
        startActivity(new Intent(this, GalleryActivity.class));
    }

    @Override
    public void updateControls() {
        super.updateControls();
    }
}
