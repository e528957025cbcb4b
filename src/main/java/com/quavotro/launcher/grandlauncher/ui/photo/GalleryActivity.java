/*
 * Shows photos from three kinds of source (FilesFromDisk, a single image shared through
 * ACTION_SEND, or MMS attachments passed in the intent). They appear either as a paged grid of up
 * to four thumbnails or one item per page, and any item can be opened in a full-screen single
 * view. onCreate binds the views, and loadFromIntent fills the inherited list and sourceType.
 * onPhotosListLoaded then picks the mode, and refreshListPhotos runs calculatePages,
 * updateButtonNext and setImages to fill the current page's slots, each through loadPhotoAsync.
 * The fields indexPage, indexImage, maxImagesOnPage and maxPagesCount are shared by navigation,
 * mode switching and the options button. The options button sends through an external MMS composer
 * after trial, network and default-SMS checks, or deletes a photo, or saves an MMS attachment to
 * the gallery.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends PhotoBaseActivity {
    /**
     * Request code checked in onActivityResult; a RESULT_OK answer recounts the photos and reloads
     * them, or closes the activity when none remain.
     */
    protected final static int REQUEST_CODE_PHOTO = 693260;

    private static final String TAG = GalleryActivity.class.getSimpleName();
    private static final int DEFAULT_MAX_IMAGES_ON_PAGE = 4;
    /**
     * Starts in Single mode; onPhotosListLoaded switches to Multi when the list has more than one
     * item.
     */
    private PreviewMode previewMode = PreviewMode.Single;
    private TextView tvHeader;
    private TableLayout tlPhotos;
    private TableLayout tlButtons;
    private TableRow trBackNext;
    private ImageView ivPhotoSingle;
    private ImageView ivPhoto1;
    private ImageView ivPhoto2;
    private ImageView ivPhoto3;
    private ImageView ivPhoto4;
    private ProgressBar pb1;
    private ProgressBar pb2;
    private ProgressBar pb3;
    private ProgressBar pb4;
    private ProgressBar pbPhotoSingle;
    private Button btnBack;
    private Button btnNext;
    private Button btnCancel;
    private Button btnOptions;

    /**
     * Slots per page: 4 in Multi, 1 in Single (set by setPreviewMode); all page arithmetic divides
     * by this.
     */
    private int maxImagesOnPage = DEFAULT_MAX_IMAGES_ON_PAGE;
    private int maxPagesCount;
    /**
     * Zero-based current page, clamped by calculatePages to 0..maxPagesCount-1.
     */
    private int indexPage;
    /**
     * Absolute list index of the first item on the current page (indexPage * maxImagesOnPage); in
     * Single mode this is the item shown, which the options button and updateControls read.
     */
    private int indexImage;

    /**
     * Holds the item across the password prompt so onPasswordCorrect can reopen its options.
     */
    private Object fileObjectPassword;
    /**
     * Item picked through the options dialog for sending; runSendMms prefers it over the current
     * item.
     */
    private Object fileObjectSend;
    private boolean canSendMms;
    /**
     * Cleared when a thumbnail opens full screen and set again when the single view is tapped, so
     * a second tap cannot reopen full screen while it is already showing.
     */
    private boolean canShowFullScreen = true;
    private TableRow trPhoto2;
    private FrameLayout flPhoto2;

    @Override
    public void finish() {
        // Releases the bitmaps of all five image views before the activity closes.
        recycleImages();
        super.finish();
    }

    /**
     * Relaunches this activity with ACTION_SEND and an image type, so loadFromIntent takes the
     * image branch and shows the single URI as a FileFromIntent photo. NEW_TASK is needed because
     * the context may not be an Activity.
     */
    public static void sendMmsByIntent(@NonNull Context context, @NonNull String filePath) {
        Intent intentGallery = new Intent(context, GalleryActivity.class);
        intentGallery.setAction(Intent.ACTION_SEND);
        intentGallery.setType("image/jpg");
        Uri uri = Uri.parse(filePath);
        intentGallery.putExtra(Intent.EXTRA_STREAM, uri);
        intentGallery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentGallery);
    }

    /**
     * Opens whatever app handles the mmsto: scheme, addressed to phoneNumber. If no app resolves,
     * nothing happens and no message is shown.
     */
    public static void sendToMmsByIntent(
            @NonNull Context context,
            @NonNull String phoneNumber,
            @Nullable Uri photoUri,
            @Nullable String messageBody) {
        Intent intentGallery = new Intent(Intent.ACTION_SENDTO);
        intentGallery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentGallery.setData(Uri.parse("mmsto:" + phoneNumber));
        intentGallery.putExtra(Intent.EXTRA_STREAM, photoUri);
        // The read grant only reaches the receiver for URIs carried in ClipData, so the stream URI
        // is also put there.
        if (photoUri != null) {
            intentGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentGallery.setClipData(ClipData.newRawUri("", photoUri));
        }
        intentGallery.putExtra(Intent.EXTRA_TEXT, messageBody);
        if (intentGallery.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intentGallery);
            } catch (SecurityException | ActivityNotFoundException e) {
                Log.e(TAG, "sendToMmsByIntent: unable to open MMS composer", e);
                UtilSystemAndroid.toastLong(context, context.getString(R.string.gl_action_failed));
            }
        }
    }

    /**
     * Prefers the File, then the DocumentFile, then the Photo. For MMS holders all are null.
     */
    private Object getFileFromHolder(@NonNull ViewHolder holder) {
        // The MmsAttachment field is never consulted, so the options dialog never gets an MMS
        // attachment from here.
        return holder.file != null ? holder.file : holder.documentFile != null ? holder.documentFile : holder.photo;
    }

    /**
     * Ceiling division of the list size by the page size, with at least one page. Example: 9 items
     * at 4 per page gives 9/4=2, and the remainder 1 makes it 3; 4 items gives 1 page; 0 or 3
     * items gives 1. The current page is then clamped so that a shrunken list or a mode switch
     * cannot leave it past the end.
     */
    private void calculatePages() {
        maxPagesCount = list.size() / maxImagesOnPage;
        if (maxPagesCount == 0) maxPagesCount = 1;
        if (list.size() > maxImagesOnPage) {
            if (list.size() % maxImagesOnPage != 0) maxPagesCount++;
        }
        indexPage = Math.max(0, Math.min(indexPage, maxPagesCount - 1));
    }

    /**
     * Builds a holder for the full-screen view sized to the whole screen. For an MMS attachment it
     * also stores the attachment id in the inherited id field.
     */
    private void loadPhotoAsync(Object fileObject) {
        final ViewHolder holder = new ViewHolder();
        if (fileObject instanceof File) {
            holder.file = (File) fileObject;
        } else if (fileObject instanceof DocumentFile) {
            holder.documentFile = (DocumentFile) fileObject;
        } else if (fileObject instanceof Photo) {
            holder.photo = (Photo) fileObject;
        } else if (fileObject instanceof MmsAttachment) {
            holder.mmsAttachment = (MmsAttachment) fileObject;
            id = holder.mmsAttachment.getId();
        } else if (fileObject instanceof Photo) {
            holder.photo = (Photo) fileObject;
        }
        holder.image = ivPhotoSingle;
        holder.width = screenWidthPx;
        holder.height = screenHeightPx;
        holder.progress = pbPhotoSingle;
        loadPhotoAsync(holder);
    }

    private boolean isMmsExistsInGallery() {
        return UtilImage.isMmsExistsInGallery(this, ((MmsAttachment) list.get(indexImage)));
    }

    private void loadFromIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            try {
                String type = intent.getType();
                if (!TextUtils.isEmpty(type) && type.startsWith("image/")) {
                    sourceType = SourceType.FileFromIntent;
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // A missing stream leaves the list unloaded, so onPhotosListLoaded is not
                    // called from here.
                    if (imageUri != null) {
                        Photo photo = new Photo(imageUri, "mms.jpg", 1024);
                        List<Photo> photoList = new ArrayList<>();
                        photoList.add(photo);
                        list = photoList;
                        onPhotosListLoaded(list);
                    }
                }
            } catch (Throwable e) {
                toast(getStringCustom(R.string.gl_error_photo), true);
                Log.e(TAG, "loadFromIntent: ", e);
            }
        } else {
            if (intent.hasExtra("com.quavotro.intent.extra.type")) {
                String sourceTypeName = intent.getStringExtra("com.quavotro.intent.extra.type");
                sourceType = SourceType.valueOf(sourceTypeName);
            }
            if (sourceType == SourceType.Mms) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey("com.quavotro.launcher.grandlauncher.extra.list")) {
                    //noinspection unchecked
                    list = (ArrayList<MmsAttachment>) bundle.getSerializable("com.quavotro.launcher.grandlauncher.extra.list");
                    onPhotosListLoaded(list);
                }
            }
        }
    }

    /**
     * Runs only for an MMS source. An empty list closes the activity with a message, and in Single
     * mode an out-of-range indexImage also closes it. Otherwise the current attachment is opened
     * straight into full screen.
     */
    private void loadMms() {
        if (isFinishing() || isDestroyed()) return;
        if (sourceType == SourceType.Mms) {
            if (list == null || list.isEmpty()) {
                toast(getStringCustom(R.string.gl_no_photos), true);
                finish();
                return;
            }
            if (previewMode == PreviewMode.Single) {
                if (indexImage < 0 || indexImage >= list.size()) {
                    Log.w(TAG, "loadMms: image index out of range: " + indexImage);
                    finish();
                    return;
                }
                MmsAttachment mmsAttachment = (MmsAttachment) list.get(indexImage);
                UtilImage.isMmsExistsInGallery(this, mmsAttachment);
                setFullScreen(true);
                loadPhotoAsync(mmsAttachment);
            }
        }
    }

    /**
     * Recycles every image view regardless of the current mode or page.
     */
    private void recycleImages() {
        UtilImage.recycle(ivPhoto1);
        UtilImage.recycle(ivPhoto2);
        UtilImage.recycle(ivPhoto3);
        UtilImage.recycle(ivPhoto4);
        UtilImage.recycle(ivPhotoSingle);
    }

    /**
     * Checks run in order and each failure stops with false: an expired trial shows the trial
     * dialog, no mobile data shows an info dialog, and not being the default SMS app opens
     * default-app settings. With no phone number the contact picker opens; onActivityResult reruns
     * this method when a request with code 7437 returns a non-empty phone_number extra.
     */
    private boolean runSendMms() {
        if (isTrialExpired()) {
            showDialogTrial(this, true);
            return false;
        }

        if (!UtilNetworkAndroid.isMobileConnected(this)) {
            showDialogInfoSendMms();
            return false;
        }

        if (!UtilSystemAndroid.isRoleSMS(this, roleManager)) {
            toast(R.string.gl_change_default_sms_app, true);
            UtilSystemAndroid.showSettingsDefaultApps(this, 154);
            return false;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            startActivityContactsForResult(TypeResult.NewMms, null, null);
        } else {
            // The photo chosen in the options, else the current item; both are Photos.
            Photo photo = (Photo) (fileObjectSend != null ? fileObjectSend : list.get(indexImage));
            sendToMmsByIntent(this, phoneNumber, photo.getUri(), "");
        }
        return true;
    }

    /**
     * Toggles between the grid with header and buttons and the lone single view. Full screen
     * allows any sensor orientation and the grid locks to portrait. Leaving full screen recycles
     * the single view's bitmap.
     */
    private void setFullScreen(boolean fullScreen) {
        tlPhotos.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        tlButtons.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        ivPhotoSingle.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        tvHeader.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        if (!fullScreen) UtilImage.recycle(ivPhotoSingle);
    }

    /**
     * Binds one slot to its item, starts the load and attaches the tap handlers; index is the slot
     * position on the page (0..3).
     */
    private void setImageViewListener(int index, ImageView ivImage, ProgressBar pbImage, Object fileObject) {
        final ViewHolder holder = new ViewHolder();
        if (fileObject instanceof File) {
            holder.file = (File) fileObject;
        } else if (fileObject instanceof DocumentFile) {
            holder.documentFile = (DocumentFile) fileObject;
        } else if (fileObject instanceof Photo) {
            holder.photo = (Photo) fileObject;
        } else if (fileObject instanceof MmsAttachment) {
            holder.mmsAttachment = (MmsAttachment) fileObject;
        }

        // connect to views
        holder.image = ivImage;
        holder.progress = pbImage;

        // start load photo
        int dimension = Math.min(screenWidthPx, screenHeightPx);
        if (previewMode != PreviewMode.Single) dimension /= 2;
        holder.width = dimension;
        holder.height = dimension;
        loadPhotoAsync(holder);

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateClick();
                // In Multi mode a tap switches to Single. Because Single shows one item per page,
                // indexImage + index becomes the page, e.g. slot 2 on page 1 (indexImage 4) opens
                // page 6, which is item 6.
                if (previewMode == PreviewMode.Multi) {
                    canShowFullScreen = true;
                    setPreviewMode(PreviewMode.Single);
                    indexPage = indexImage + index;
                    refreshListPhotos();
                } else if (previewMode == PreviewMode.Single && canShowFullScreen) {
                    canShowFullScreen = false;
                    setFullScreen(true);
                    loadPhotoAsync(fileObject);
                }
            }
        });
        ivImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Options on long press apply only to disk and shared-intent sources, not MMS.
                if (sourceType == SourceType.FilesFromDisk || sourceType == SourceType.FileFromIntent) {
                    Object fileObject = getFileFromHolder(holder);
                    showOptionsPhoto(fileObject, false);
                }
                return true;
            }
        });
    }

    /**
     * Shows the page that starts at indexPage * maxImagesOnPage. Example: 9 items, 4 per page,
     * page 2 starts at 8, and because it is the last page with remainder 9%4=1, it shows 1 item.
     */
    private void setImages() {
        hideImages();
        indexImage = indexPage * maxImagesOnPage;
        int count = indexPage + 1 == maxPagesCount && list.size() % maxImagesOnPage != 0 ? list.size() % maxImagesOnPage : maxImagesOnPage;
        count = Math.min(count, list.size());
        for (int i = 0; i < maxImagesOnPage; i++) {
            // Slots being filled start GONE with their spinner visible; unused slots are INVISIBLE
            // so they keep their space. With an empty list, every slot is hidden.
            getImageView(i).setVisibility(i < count || list.isEmpty() ? View.GONE : View.INVISIBLE);
            getProgressBar(i).setVisibility(i < count && !list.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (list.isEmpty()) return;
        recycleImages();
        for (int i = 0; i < count; i++) {
            int index = indexImage + i;
            Object fileObject = list.get(index);
            ImageView ivImage = getImageView(i);
            ProgressBar pbImage = getProgressBar(i);
            setImageViewListener(i, ivImage, pbImage, fileObject);

            // The header counter counts pages, not items. In Single mode the two are the same.
            int photoNumber = indexPage + 1;
            StringBuffer sb = new StringBuffer();
            if (sourceType == SourceType.FilesFromDisk) {
                sb.append(getStringCustom(R.string.gl_gallery));
            } else if (sourceType == SourceType.Mms || sourceType == SourceType.FileFromIntent) {
                sb.append(getStringCustom(R.string.gl_photo));
            }
            if (maxPagesCount > 1) {
                sb.append(" ");
                sb.append(photoNumber);
                sb.append("/");
                sb.append(maxPagesCount);
            }

            tvHeader.setText(sb.toString());
        }

        if (maxPagesCount > 1) {
            btnBack.setVisibility(indexPage == 0 ? View.INVISIBLE : View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnBack.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Advances one page when not already on the last page and hides Next once the last page is
     * reached.
     */
    private void setNextImages() {
        if (indexPage < maxPagesCount - 1) {
            indexPage++;
            setImages();
            btnBack.setVisibility(View.VISIBLE);
        }
        if (indexPage == maxPagesCount - 1) {
            btnNext.setVisibility(View.INVISIBLE);
        }
        updateControls();
    }

    /**
     * Goes back one page when not on the first. On page 0, Back is hidden and Next is shown.
     */
    private void setPrevImages() {
        if (indexPage > 0) {
            indexPage--;
            setImages();
            btnNext.setVisibility(View.VISIBLE);
        }
        if (indexPage == 0) {
            btnBack.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        }
        updateControls();
    }

    /**
     * Returns to the grid at the page that holds the current item, e.g. item 6 at 4 per page gives
     * page 1.
     */
    private void showListMulti() {
        setPreviewMode(PreviewMode.Multi);
        indexPage = indexImage / maxImagesOnPage;
        refreshListPhotos();
    }

    /**
     * When canShowPassword asks for it, the options dialog is deferred until the password activity
     * succeeds. The second call passes true, so it is not asked again.
     */
    private void showOptionsPhoto(final Object fileObject, final boolean fromPasswordCheck) {
        if (canShowPassword(fromPasswordCheck)) {
            fileObjectPassword = fileObject;
            startActivityPassword(TypeResult.EnterPasswordOptionsPhoto);
            return;
        }
        final List<String> items = new ArrayList<>();
        items.add(getStringCustom(R.string.gl_send));
        items.add(getStringCustom(R.string.gl_delete));
        items.add(getStringCustom(R.string.gl_cancel));
        showList(getTitleForOptions(getStringCustom(R.string.gl_photo)), items, new Result() {
            @Override
            public boolean onResult(int code, Object data) {
                // A negative index means the list dialog was dismissed without a choice.
                int which = (Integer) data;
                if (which < 0) return true;
                String itemText = items.get(which);
                if (itemText.equals(getStringCustom(R.string.gl_delete))) {

                    // The boolean tells the removal question whether other photos will remain
                    // after this one.
                    showQuestionRemovePhoto(fileObject, list.size() > 1);

                } else if (itemText.equals(getStringCustom(R.string.gl_send))) {

                    fileObjectSend = fileObject;
                    // The send result is returned to the list callback, so the failed pre-checks
                    // in runSendMms return false through it.
                    return runSendMms();
                }
                return true;
            }
        });
    }

    private void updateButtonNext() {
        // Next is visible only when there are several pages and the current one is not the last.
        boolean isNextVisible = maxPagesCount > 1 && indexPage < maxPagesCount - 1;
        btnNext.setVisibility(isNextVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == RESULT_OK) {
                reloadPhotosCount();
                if (count > 0) {
                    reloadImages();
                } else {
                    finish();
                }
            }
        } else if (requestCode == 7437) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("com.quavotro.intent.extra.phone_number")) {
                    phoneNumber = data.getStringExtra("com.quavotro.intent.extra.phone_number");
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        runSendMms();
                    }
                }
            }
        }
    }

    @Override
    public boolean onButtonClick(Button button) {
        super.onButtonClick(button);
        switch (button.getId()) {
            case R.id.btnBack:
                setPrevImages();
                break;
            case R.id.btnNext:
                setNextImages();
                break;
            case R.id.btnCancel:
                // A Single view of a disk gallery with more than 4 pages goes back to the grid
                // instead of closing. In Single mode pages equal items, so this needs more than 4
                // photos.
                if (list.size() > 1 && this.previewMode == PreviewMode.Single && this.sourceType == SourceType.FilesFromDisk && maxPagesCount > 4) {
                    showListMulti();
                    return true;
                }
                recycleImages();
                finish();
                break;
            case R.id.btnOptions:
                // The options button acts per source: send the shared image directly, open the
                // options dialog for a disk photo, or offer to save the MMS attachment to the
                // gallery.
                if (sourceType == SourceType.FileFromIntent) {
                    runSendMms();
                } else if (sourceType == SourceType.FilesFromDisk) {
                    showOptionsPhoto(list.get(indexImage), false);
                } else if (sourceType == SourceType.Mms) {
                    MmsAttachment att = (MmsAttachment) list.get(indexImage);
                    showQuestionSaveMmsToGallery(att);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onButtonLongClick(Button button) {
        return super.onButtonLongClick(button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        // find resources
        tvHeader = findViewById(R.id.tvHeader);
        tlPhotos = findViewById(R.id.tlPhotos);
        trPhoto2 = findViewById(R.id.trPhoto2);
        flPhoto2 = findViewById(R.id.flPhoto2);
        ivPhoto1 = findViewById(R.id.ivPhoto1);
        ivPhoto2 = findViewById(R.id.ivPhoto2);
        ivPhoto3 = findViewById(R.id.ivPhoto3);
        ivPhoto4 = findViewById(R.id.ivPhoto4);
        ivPhoto1.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
        ivPhoto2.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
        ivPhoto3.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
        ivPhoto4.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
        ivPhotoSingle = findViewById(R.id.ivPhotoSingle);
        // The single view's taps arrive through onImageViewClick rather than a per-slot listener.
        setOnClickListener(ivPhotoSingle);
        pb1 = findViewById(R.id.pbPhoto1);
        pb2 = findViewById(R.id.pbPhoto2);
        pb3 = findViewById(R.id.pbPhoto3);
        pb4 = findViewById(R.id.pbPhoto4);
        pbPhotoSingle = findViewById(R.id.pbPhotoSingle);
        tlButtons = findViewById(R.id.tlButtons);
        trBackNext = findViewById(R.id.trBackNext);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnCancel = findViewById(R.id.btnCancel);
        btnOptions = findViewById(R.id.btnOptions);

        setOnClickListener(btnBack);
        setOnClickListener(btnNext);
        setOnClickListener(btnCancel);
        setOnClickListener(btnOptions);
        // A list that loads empty finishes the activity inside loadFromIntent, so loading stops
        // here in that case. A FileFromIntent source is fully loaded at this point, and
        // reloadImages ignores it.
        loadFromIntent(getIntent());
        if (isFinishing()) return;
        reloadImages();
    }

    @Override
    public boolean onImageViewClick(ImageView imageView) {
        // A tap on the full-screen view goes back to the grid. When an MMS source has only one
        // attachment, the activity closes instead.
        if (imageView.getId() == ivPhotoSingle.getId()) {
            if (tlButtons.getVisibility() == View.GONE) {
                if (sourceType == SourceType.Mms && tlButtons.getVisibility() == View.GONE && list.size() == 1) {
                    finish();
                    return true;
                }
                setFullScreen(false);
                canShowFullScreen = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onLoadPhotoFinished() {
        // updateControls changes views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    @Override
    public void onDestroy() {
        recycleImages();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPasswordCorrect(int requestCode) {
        super.onPasswordCorrect(requestCode);
        if (requestCode == TypeResult.EnterPasswordOptionsPhoto.getValue()) {
            showOptionsPhoto(fileObjectPassword, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPhotosListLoaded(@NonNull List<?> list) {
        // The argument is only tested for emptiness; page counting and the mode choice use the
        // inherited list field.
        if (list == null || list.isEmpty()) {
            toast(getStringCustom(R.string.gl_no_photos), true);
            finish();
            return;
        }
        calculatePages();
        if (this.list.size() == 1) {
            setPreviewMode(PreviewMode.Single);
        } else {
            setPreviewMode(PreviewMode.Multi);
        }
        refreshListPhotos();
        loadMms();
    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();
        super.onResume();
        updateControls();

        // When custom button colors are set, they replace the shape backgrounds that onCreate gave
        // the thumbnails.
        if (pref.hasColorsForButton()) {
            ivPhoto1.setBackground(getMyButtonBackground(R.drawable.my_background_photo));
            ivPhoto2.setBackground(getMyButtonBackground(R.drawable.my_background_photo));
            ivPhoto3.setBackground(getMyButtonBackground(R.drawable.my_background_photo));
            ivPhoto4.setBackground(getMyButtonBackground(R.drawable.my_background_photo));
        }
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnCancel, R.string.gl_cancel);
        setTextCustom(btnBack, R.string.gl_back);
        setTextCustom(btnNext, R.string.gl_next);
    }

    @Override
    public void refreshListPhotos() {
        calculatePages();
        updateButtonNext();
        setImages();
    }

    @Override
    public void reloadImages() {
        // Only disk and MMS sources reload; a shared-intent image stays as loaded from the intent.
        if (sourceType == SourceType.FilesFromDisk) {
            loadImagesFromDisk();
        } else if (sourceType == SourceType.Mms) {
            loadMms();
        }
    }

    /**
     * Single mode shows one item per page and hides the second photo row; Multi shows four. Pages
     * are then recounted, which also clamps indexPage.
     */
    public void setPreviewMode(PreviewMode previewMode) {
        this.previewMode = previewMode;
        if (previewMode == PreviewMode.Single) {
            maxImagesOnPage = 1;
            trPhoto2.setVisibility(View.GONE);
            pb2.setVisibility(View.GONE);
            ivPhoto2.setVisibility(View.GONE);
            flPhoto2.setVisibility(View.GONE);
        } else {
            maxImagesOnPage = DEFAULT_MAX_IMAGES_ON_PAGE;
            pb2.setVisibility(View.VISIBLE);
            ivPhoto2.setVisibility(View.VISIBLE);
            flPhoto2.setVisibility(View.VISIBLE);
            trPhoto2.setVisibility(View.VISIBLE);
        }
        calculatePages();
    }

    @Override
    public void updateControls() {
        super.updateControls();
        // Views may already be gone once finishing has started, so nothing below runs then.
        if (isFinishing() || isDestroyed()) return;

        if (previewMode == PreviewMode.Multi) {
            btnOptions.setVisibility(View.GONE);
        } else if (sourceType == SourceType.Mms) {
            MmsAttachment att = (MmsAttachment) list.get(indexImage);
            this.id = att.getId();
            boolean exists = UtilImage.isMmsExistsInGallery(this, att);
            btnOptions.setVisibility(exists ? View.GONE : View.VISIBLE);
            if (!exists) btnOptions.setText(getStringCustom(R.string.gl_save));
        } else if (sourceType == SourceType.FilesFromDisk) {
            btnOptions.setText(getStringCustom(R.string.gl_options));
            btnOptions.setVisibility(View.VISIBLE);
        } else if (sourceType == SourceType.FileFromIntent) {
            btnOptions.setText(getStringCustom(R.string.gl_send));
            btnOptions.setVisibility(View.VISIBLE);
        }
        updateButtonNext();
        // The Back/Next row is shown only when there is more than one page.
        trBackNext.setVisibility(maxPagesCount != 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps slot 0..3 to its view; any other index gives null, so callers keep i below
     * maxImagesOnPage, which is at most 4.
     */
    private ImageView getImageView(int i) {
        switch (i) {
            case 0:
                return ivPhoto1;
            case 1:
                return ivPhoto2;
            case 2:
                return ivPhoto3;
            case 3:
                return ivPhoto4;
        }
        return null;
    }

    private ProgressBar getProgressBar(int i) {
        switch (i) {
            case 0:
                return pb1;
            case 1:
                return pb2;
            case 2:
                return pb3;
            case 3:
                return pb4;
        }
        return null;
    }

    /**
     * Hides all four grid slots and their spinners before a page is rebound.
     */
    private void hideImages() {
        for (int i = 0; i < 4; i++) {
            getImageView(i).setVisibility(View.GONE);
            getProgressBar(i).setVisibility(View.GONE);
        }
    }

    /**
     * Multi is a grid of up to four per page; Single shows one item per page.
     */
    private enum PreviewMode {
        Multi, Single
    }
}
