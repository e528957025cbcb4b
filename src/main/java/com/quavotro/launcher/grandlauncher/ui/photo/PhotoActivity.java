/*
 * Shows one photo full screen, with a Cancel and a Remove button bar that a tap on the image shows
 * or hides. onCreate binds the views into a ViewHolder sized to the screen. It then reads the
 * photo id and source type from the launching intent and hands the holder to the inherited
 * asynchronous loader. Remove acts only for photos from disk, where it asks before deleting the
 * file. For any other source, the button is relabelled to Save.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilImage;

import java.io.File;

public class PhotoActivity extends PhotoBaseActivity {
    private Button btnCancel;
    private Button btnRemove;
    private ImageView ivPhotoFull;
    private LinearLayout llButtons;
    private ViewHolder holder = new ViewHolder();
    private String fileName;


    /**
     * Must run after btnRemove is bound, because the non-disk branch relabels it. For disk photos
     * it must also run before loadPhotoAsync, since that is where holder.file gets set.
     */
    private void loadFromIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("com.quavotro.intent.extra.id")) {
                id = intent.getLongExtra("com.quavotro.intent.extra.id", 0);
            }

            if (intent.hasExtra("com.quavotro.intent.extra.type")) {
                // SourceType.valueOf throws IllegalArgumentException when the extra is not the
                // exact name of a constant.
                sourceType = SourceType.valueOf(intent.getStringExtra("com.quavotro.intent.extra.type"));
            }
        }

        // Without a type extra, sourceType keeps whatever value the base class already holds.
        if (sourceType == SourceType.FilesFromDisk) {
            fileName = intent.getStringExtra("com.quavotro.intent.extra.url");
            File file = new File(fileName);
            holder.file = file;
        } else {
            btnRemove.setText(getStringCustom(R.string.gl_save));
        }
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onButtonClick(Button button) {
        super.onButtonClick(button);

        // This local shadows the inherited photo id field inside this method.
        int id = button.getId();
        switch (id) {
            case R.id.btnCancel:
                finish();
                break;

            case R.id.btnRemove:
                // For any other source type, the click only runs the base handler.
                if (sourceType == SourceType.FilesFromDisk) {
                    File file = new File(fileName);
                    showQuestionRemovePhoto(file, false);
                }
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_full);

        ivPhotoFull = findViewById(R.id.ivPhotoFull);
        setOnClickListener(ivPhotoFull);

        llButtons = findViewById(R.id.llButtons);
        btnCancel = findViewById(R.id.btnCancel);
        btnRemove = findViewById(R.id.btnRemove);

        setOnClickListener(btnCancel);
        setOnClickListener(btnRemove);

        // The holder carries the target view, the progress bar and the screen size in pixels. The
        // loader uses these as the bounds to decode the photo into.
        holder.image = ivPhotoFull;
        holder.progress = findViewById(R.id.pbPhoto);
        holder.width = screenWidthPx;
        holder.height = screenHeightPx;

        // loadFromIntent fills in holder.file before the holder is passed on.
        loadFromIntent(getIntent());
        loadPhotoAsync(holder);
    }

    @Override
    public void onDestroy() {
        // Releases the bitmap shown in the image view before the activity is torn down.
        UtilImage.recycle(holder.image);
        super.onDestroy();
    }

    @Override
    public boolean onImageViewClick(ImageView imageView) {
        int id = imageView.getId();

        // Each tap on the photo flips the button bar between VISIBLE and GONE.
        if (id == ivPhotoFull.getId()) {
            if (llButtons.getVisibility() == View.VISIBLE) {
                llButtons.setVisibility(View.GONE);
            }
            else {
                llButtons.setVisibility(View.VISIBLE);
            }
        }

        return super.onImageViewClick(imageView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
