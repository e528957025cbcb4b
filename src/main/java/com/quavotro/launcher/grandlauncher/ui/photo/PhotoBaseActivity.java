/*
 * Base activity for photo screens that lists images, decodes thumbnails in the background, deletes
 * photos and copies pictures to the gallery or SD card. Listing goes through a lazily built Photos
 * helper, whose result is posted to the UI thread into the list field and handed to
 * onPhotosListLoaded. Thumbnail decoding runs on AsyncTasks that read from the File, DocumentFile,
 * Photo or MmsAttachment in a ViewHolder, picked by sourceType. Deletion of MediaStore items may
 * need a system consent dialog; pendingDeleteUri and pendingDeleteReload carry that request across
 * onActivityResult and are kept in the saved instance state. The empty hooks near the end are what
 * subclasses fill in.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.android.UtilSdCard;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhotoBaseActivity extends SpeechBaseActivity{
    private static final String TAG = "PhotoBaseActivity";

    /**
     * Request code matched in onActivityResult, which sends the result to onPhotoTaken; urlPhoto
     * and fileNamePhoto must be set before the camera returns.
     */
    protected static final int TAKE_PHOTO_CODE = 34592;
    private static final String AUTHORITY = "com.quavotro.launcher.grandlauncher.files";
    private static final long PROVIDER_ANR_TIMEOUT = 4000;
    /**
     * Request codes for the two deletion consent flows: the Android R+ MediaStore delete request
     * and the Android Q recoverable security action.
     */
    private static final int DELETE_PHOTO_CODE = 34593;
    private static final int WRITE_PHOTO_PERMISSION_CODE = 34594;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate, so a capture path or pending deletion
     * survives the activity being recreated while the camera or consent dialog is open.
     */
    private static final String STATE_PHOTO_PATH = "photo.capture.path";
    private static final String STATE_PHOTO_DIR = "photo.capture.dir";
    private static final String STATE_PHOTO_NAME = "photo.capture.name";
    private static final String STATE_PHOTO_URI = "photo.capture.uri";
    private static final String STATE_DELETE_URI = "photo.delete.uri";
    private static final String STATE_DELETE_RELOAD = "photo.delete.reload";

    public enum SourceType {
        FilesFromDisk,
        FileFromIntent,
        Mms
    }

    /**
     * Selects which branch loadPhotoAsync uses to find and decode the image for a ViewHolder.
     */
    protected SourceType sourceType = SourceType.FilesFromDisk;
    protected Photos photos;
    protected String urlPhoto;
    protected String dirPhoto;
    protected String fileNamePhoto;
    protected Uri uriTakePhoto;
    /**
     * Holds the latest result from Photos. removeFromListByUri only removes entries that are Photo
     * instances.
     */
    protected List<?> list;
    /**
     * Non-null only while a consent dialog for a deletion is open. deletePhoto and
     * showQuestionRemovePhoto return at once while it is set, so only one deletion request is in
     * flight.
     */
    private Uri pendingDeleteUri;
    private boolean pendingDeleteReload;

    /**
     * Both flags are computed by refreshSdCard and gate the card branches in saveMmsToGallery,
     * runSavePhotoToSdcard and reloadPhotosCount.
     */
    protected boolean isSdCardOn;
    protected boolean isSaveToSdCard;

    public static String getTag() {
        return TAG;
    }

    /**
     * Non-null while a gallery save is running, so saveMmsToGalleryAsync ignores further calls
     * until onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Throwable> taskSaveToGallery;

    public static void clearSaveToGalleryTask(PhotoBaseActivity activity) {
        activity.taskSaveToGallery = null;
    }

    /**
     * Always allows a consent request on failure. The retry after a Q grant calls deletePhoto
     * directly with false instead.
     */
    public static void deletePhotoFromActivity(PhotoBaseActivity activity, Uri uri, boolean reload) {
        activity.deletePhoto(uri, reload, true);
    }

    public static Throwable saveMmsToGalleryFromActivity(PhotoBaseActivity activity,
                                                         MmsAttachment attachment) {
        return activity.saveMmsToGallery(attachment);
    }

    /**
     * Tries a direct ContentResolver delete first. When no row is removed or a SecurityException
     * is thrown, it may start a consent request and return; onActivityResult then finishes the
     * job. Any path that neither deletes nor starts a request ends in the error toast. Passing
     * false on the retry stops a second denial from opening the dialog again in a loop.
     */
    private void deletePhoto(final Uri uri, final boolean reload, boolean requestPermissionOnFailure) {
        if (pendingDeleteUri != null) {
            return;
        }
        try {
            int deleted = getContentResolver().delete(uri, null, null);
            if (deleted > 0) {
                onPhotoDeleted(uri, reload);
                return;
            }
            if (requestPermissionOnFailure && requestPhotoDeletion(uri, reload, null)) {
                return;
            }
            Log.w(TAG, "Photo deletion affected no rows: " + uri);
        } catch (SecurityException e) {
            if (requestPermissionOnFailure && requestPhotoDeletion(uri, reload, e)) {
                return;
            }
            Log.w(TAG, "Photo deletion denied: " + uri, e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Photo deletion failed: " + uri, e);
        }
        toast(getStringCustom(R.string.gl_error_photo_delete), true);
    }

    /**
     * Can run from onActivityResult after the dialog, so it stops if the activity is already going
     * away. With one photo left in the list, removing it leaves the list empty, so control falls
     * through to reload or to finishing with RESULT_OK. With items remaining, only
     * refreshListPhotos runs.
     */
    private void onPhotoDeleted(Uri uri, boolean reload) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (list != null) {
            removeFromListByUri(uri);
            if (!list.isEmpty()) {
                refreshListPhotos();
                return;
            }
        }
        if (reload) {
            reloadImages();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Removes only the first Photo with an equal URI. The break is needed because continuing a
     * for-each after list.remove would throw ConcurrentModificationException.
     */
    private void removeFromListByUri(Uri uri) {
        for (Object item : list) {
            if (item instanceof Photo && ((Photo) item).getUri().equals(uri)) {
                list.remove(item);
                break;
            }
        }
    }

    /**
     * Returns true only when a system dialog was launched. On R+ with a MediaStore content URI,
     * the dialog performs the deletion itself, so RESULT_OK means it is already gone. On Q, the
     * recoverable exception's action only grants access, so the delete must be retried. Other
     * versions or URIs return false so the caller shows the error.
     */
    private boolean requestPhotoDeletion(Uri uri, boolean reload, SecurityException exception) {
        try {
            IntentSender sender;
            int requestCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                sender = MediaStore.createDeleteRequest(
                        getContentResolver(),
                        Collections.singletonList(uri)).getIntentSender();
                requestCode = DELETE_PHOTO_CODE;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                    && exception instanceof RecoverableSecurityException) {
                sender = ((RecoverableSecurityException) exception)
                        .getUserAction().getActionIntent().getIntentSender();
                requestCode = WRITE_PHOTO_PERMISSION_CODE;
            } else {
                return false;
            }
            // Stored before launching so onActivityResult can read them. They are reset in the
            // catch when the launch fails, so a failed launch does not block later deletions.
            pendingDeleteUri = uri;
            pendingDeleteReload = reload;
            startIntentSenderForResult(sender, requestCode, null, 0, 0, 0);
            return true;
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            pendingDeleteUri = null;
            pendingDeleteReload = false;
            Log.e(TAG, "Cannot request photo deletion permission: " + uri, e);
            return false;
        }
    }

    /**
     * Starts the save on the thread pool only if none is running. The outcome toast and
     * updateControls run on the UI thread, and the finally clears the task even if those calls
     * throw.
     */
    public void saveMmsToGalleryAsync(MmsAttachment attachment) {
        if (taskSaveToGallery == null) {
            taskSaveToGallery = new AsyncTask<Void, Void, Throwable>() {
                @Override
                protected Throwable doInBackground(Void... params) {
                    return saveMmsToGalleryFromActivity(PhotoBaseActivity.this, attachment);
                }

                @Override
                protected void onPostExecute(Throwable throwable) {
                    super.onPostExecute(throwable);
                    try {
                        if (throwable == null) {
                            toast(R.string.gl_action_success, false);
                        } else {
                            toast(R.string.gl_error_photo, true);
                        }
                        updateControls();
                    } finally {
                        clearSaveToGalleryTask(PhotoBaseActivity.this);
                    }
                }
            };
            taskSaveToGallery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Moves the just-captured photo from urlPhoto into the card's or the public Pictures folder
     * under fileNamePhoto. It does nothing unless saving to the card is enabled. On N and above it
     * uses the Storage Access Framework; without a stored card permission it asks for one and
     * returns, leaving the photo where the camera wrote it. Any failure ends in the card write
     * error toast.
     */
    private void runSavePhotoToSdcard() {
        try {
            if (!isSaveToSdCard) {
                return;
            }
            DocumentFile fileSdCard;
            File file;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (UtilSdCard.getUriPermission(this) == null) {
                    toast(R.string.gl_no_permissions, true);
                    UtilSdCard.takeCardUriPermission(this, 191);
                    return;
                }

                fileSdCard = UtilSdCard.getDocumentFilePictures(this);
                if (fileSdCard == null) {
                    DocumentFile uriRoot = UtilSdCard.getDocumentFileRoot(this);
                    // Create the pictures directory on the card
                    // When the directory cannot be created this is null. The move below then fails
                    // inside the outer catch, which shows the card write error.
                    fileSdCard = uriRoot.createDirectory(Environment.DIRECTORY_PICTURES);
                }
                UtilSdCard.moveFile(this, urlPhoto, fileSdCard.getUri(), fileNamePhoto);
                return;
            }

            // Pre-N path: plain file moves into the public pictures directory.
            file = UtilImage.getDirPublicPictures(this, true);
            String root = file.getAbsolutePath();
            File dirFiles = new File(root);
            // Makes root + fileNamePhoto a valid path, for example "/x/Pictures" becomes
            // "/x/Pictures/" before the name is appended.
            if (!root.endsWith(File.separator)) {
                root += File.separator;
            }

            if (!dirFiles.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dirFiles.mkdirs();
            }

            UtilFile.moveFile(urlPhoto, root + fileNamePhoto);
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "onActivityResult: ", e);
            toast(getStringCustom(R.string.gl_error_write_sd_card), true);
        }
    }

    /**
     * Returns the failure instead of throwing, and null on success, so onPostExecute can choose
     * the toast. The attachment bytes are loaded on demand, written to the local gallery, then
     * moved to the card when both card flags are set. A failed card move only toasts and still
     * returns null.
     */
    private Throwable saveMmsToGallery(MmsAttachment attachment) {
        try {
            if (!attachment.isDataLoaded()) {
                attachment.loadData(this);
            }

            // createPathToDirGallery returns Object: the true call is cast to File, while the
            // false call is checked with instanceof DocumentFile before use.
            File dirGallery = (File) UtilImage.createPathToDirGallery(this, true);
            String fileName = UtilImage.createFileNameMms(attachment);
            File file = new File(dirGallery, fileName);
            UtilFile.writeToFile(file, attachment.getData());
            if (isSdCardOn) {
                if (isSaveToSdCard) {
                    final Object path = UtilImage.createPathToDirGallery(this, false);

                    if (path instanceof DocumentFile) {
                        if (!UtilSdCard.moveFile(
                                this, file.getAbsolutePath(), ((DocumentFile) path).getUri(), file.getName())) {
                            toast(R.string.gl_error_write_sd_card, true);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "saveMmsToGallery: ", e);
            return e;
        }
        return null;
    }

    /**
     * Per-cell state for thumbnail loading. Only one of file, documentFile, photo or mmsAttachment
     * is expected to supply the image; width and height are the target size passed to the decoder.
     */
    public static class ViewHolder {
        ImageView image;
        ProgressBar progress;
        File file;
        DocumentFile documentFile;
        Photo photo;
        MmsAttachment mmsAttachment;
        int width;
        int height;
        int position;
    }

    /**
     * Recursively counts accepted image names under root. For example, two accepted files at the
     * top plus three in a subfolder gives 5.
     */
    public long getPhotosCount(File root) {
        Log.d(TAG, "getPhotosCount: root=" + root.getPath());
        long count = 0;
        File[] files = root.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Recurses into every directory, including ones starting with ".", which
                // collectImageFiles skips. An unreadable directory yields a null listing and
                // counts as 0.
                if (files[i].isDirectory()) {
                    count += getPhotosCount(files[i]);
                } else {
                    if (isFileAccepted(files[i].getName())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private void executeTask(AsyncTask<ViewHolder, Void, Bitmap> task, ViewHolder holder) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
    }

    /**
     * Builds Photos only once. The listener result is posted with runOnUiThread, so list is
     * assigned and onPhotosListLoaded is called on the UI thread.
     */
    public void initPhotos() {
        if (photos == null) {
            photos = new Photos(this, true, new PhotosListener() {
                @Override
                public void onListPhotosReceived(final List<Photo> result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            list = result;
                            onPhotosListLoaded(list);
                        }
                    });

                }
            });
        }
    }

    /**
     * Asynchronous: the list arrives later through onPhotosListLoaded, not as a return value.
     */
    public void loadImagesFromDisk() {
        initPhotos();
        photos.loadImagesAsync();
    }

    /**
     * Geting photos from user's SD card using SAF
     *
     * @return List contains photo files
     */
    private List<DocumentFile> getListPhotosFromSdCard() {
        // Looks only one level deep in the card's Pictures and DCIM camera folders, with no
        // recursion, and joins the two listings. A missing folder counts as empty, and without SAF
        // permission the result is an empty list.
        List<DocumentFile> list = new ArrayList<>();
        if (UtilSdCard.isPermissionGranted(this)) {
            DocumentFile picturesFolder = UtilSdCard.getDocumentFilePictures(this);
            DocumentFile[] folderDirsPictures = picturesFolder == null ? new DocumentFile[0] : picturesFolder.listFiles();
            DocumentFile dcimFolder = UtilSdCard.getDocumentFileDCIMCamera(this);
            DocumentFile[] folderDirsCameraDCIM = dcimFolder == null ? new DocumentFile[0] : dcimFolder.listFiles();
            List<DocumentFile> listPictures = Arrays.asList(folderDirsPictures);
            List<DocumentFile> listDCIM = Arrays.asList(folderDirsCameraDCIM);
            List<DocumentFile> listAll = new ArrayList<>();
            listAll.addAll(listPictures);
            listAll.addAll(listDCIM);
            for (DocumentFile item : listAll) {
                final String name = item.getName();
                if (isFileAccepted(name)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Hidden names and null are rejected. endsWith is case-sensitive, so "IMG.JPG" is rejected
     * while "a.jpeg" and "b.png" are accepted.
     */
    private static boolean isFileAccepted(String name) {
        return name != null && !name.startsWith(".")
                && (name.endsWith(".jpg")
                        || name.endsWith("jpeg")
                        || name.endsWith("png")
                        || name.endsWith("bmp")
                        || name.endsWith("gif"));
    }

    private ArrayList<File> collectImageFiles(File folder) {
        Log.d(TAG, "loadImagesFromDisk: dir=" + folder);
        ArrayList<File> list = new ArrayList<>();
        if (folder != null) {
            File[] folderDirs = folder.listFiles();
            if (folderDirs != null) {
                for (int i = 0; i < folderDirs.length; i++) {
                    final File file = folderDirs[i];
                    if (file.isDirectory()) {
                        if (file.getName().startsWith(".")) {
                            Log.w(TAG, "loadImagesFromDisk: ignore dir=" + file.getName());
                            continue;
                        }
                        list.addAll(collectImageFiles(file));
                    } else {
                        if (isFileAccepted(file.getName())) {
                            Log.d(TAG, "loadImagesFromDisk: file=" + file.getName());
                            list.add(file);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns without starting a task when the ViewHolder has nothing to load. Otherwise it
     * decodes on the thread pool and shows the bitmap on the UI thread. Any exception during
     * decoding is logged and gives a null bitmap, which leads to the error toast.
     */
    public void loadPhotoAsync(final ViewHolder holder) {
        System.gc();
        if (sourceType == SourceType.FilesFromDisk
                || sourceType == SourceType.FileFromIntent) {
            // A File or DocumentFile must still exist. A Photo is let through without an existence
            // check because it is opened by URI.
            boolean isFileExists = holder.file != null && holder.file.exists();
            if (!isFileExists && holder.documentFile != null) {
                // Check that the document still exists on the card
                isFileExists = holder.documentFile.exists();
            }
            if (!isFileExists && holder.photo == null) {
                return;
            }
        }

        if (sourceType == SourceType.Mms && holder.mmsAttachment == null) {
            return;
        }

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (holder != null && holder.progress != null) {
                    holder.progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    if (sourceType == SourceType.FilesFromDisk
                            || sourceType == SourceType.FileFromIntent) {
                        // A DocumentFile takes priority over a Photo; when neither is set, the
                        // File path branch below is used.
                        Uri uri = holder.documentFile != null
                                ? holder.documentFile.getUri()
                                : holder.photo == null ? null : holder.photo.getUri();
                        int rotation = 0;
                        if (holder.documentFile != null || holder.photo != null) {
                            String fileName = holder.documentFile != null
                                    ? holder.documentFile.getName()
                                    : holder.photo.getName();
                            final FileDescriptor fileDescriptor;
                            ParcelFileDescriptor pfd = null;
                            // Q and above open the URI through the ContentResolver, and older
                            // versions use the UtilFileAndroid helper. The descriptor serves both
                            // the decode and the EXIF read and is closed in the finally either
                            // way.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ContentResolver resolver = getApplicationContext().getContentResolver();
                                pfd = resolver.openFileDescriptor(uri, "r");
                                fileDescriptor = pfd.getFileDescriptor();
                            } else {
                                pfd = UtilFileAndroid.getFileDescriptor(PhotoBaseActivity.this, uri);
                                fileDescriptor = pfd.getFileDescriptor();
                            }
                            try {
                                bitmap = UtilImage.getBitmap(fileDescriptor, holder.width, holder.height);
                                // Names ending in png skip the EXIF read and keep rotation 0.
                                rotation = fileName.endsWith("png") ? 0 : UtilImage.getOrientationFromExif(fileDescriptor);
                            } finally {
                                if (pfd != null) {
                                    pfd.close();
                                }
                            }
                        } else {
                            final File file = holder.file;
                            if (file != null) {
                                String url = file.getAbsolutePath();
                                bitmap = UtilImage.getBitmap(url, holder.width, holder.height);
                                rotation = url.endsWith("png") ? 0 : UtilImage.getOrientationFromExif(url);
                            }
                        }


                        // The rotated copy replaces the bitmap only when EXIF reported a non-zero
                        // rotation.
                        if (bitmap != null && rotation != 0) {
                            bitmap = UtilImage.rotateBitmapFromExif(bitmap, rotation);
                        }
                    } else if (sourceType == SourceType.Mms) {
                        MmsAttachment attachment = holder.mmsAttachment;

                        if (attachment == null) {
                            DbMessage message = new DbMessage();
                            message.setId(id);
                            message.loadAttachments(PhotoBaseActivity.this, true);

                            if (!message.getAttachments().isEmpty()) {
                                attachment = (MmsAttachment) message.getAttachments().get(0);
                            }
                        }

                        if (attachment.getData() == null) {
                            attachment.loadData(PhotoBaseActivity.this);
                        }

                        if (attachment.getData() != null) {
                            bitmap = UtilImage.getBitmap(attachment.getData(), holder.width, holder.height);
                        }
                    }
                } catch (Throwable throwable) {
                    Log.e(getTag(), "loadPhotoAsync: ", throwable);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Padding and scale type are applied even for a null bitmap. The progress bar is
                // hidden only on success, and onLoadPhotoFinished runs in every case.
                holder.image.setPadding(20, 20, 20, 20);
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.image.setImageBitmap(bitmap);
                if (bitmap != null) {
                    if (holder.progress != null) {
                        holder.progress.setVisibility(View.GONE);
                    }
                    holder.image.setVisibility(View.VISIBLE);
                } else {
                    toast(R.string.gl_error_photo, true);
                }
                onLoadPhotoFinished();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empty here; called after every thumbnail task finishes, whether or not the decode succeeded.
     */
    public void onLoadPhotoFinished() {

    }

    /**
     * Empty here; called after a deletion when reload was requested and no items remain in list.
     */
    public void reloadImages() {

    }

    /**
     * Empty here; receives the Photos result on the UI thread.
     */
    public void onPhotosListLoaded(List<?> list) {

    }

    /**
     * Empty here; called after a deletion leaves list non-empty.
     */
    public void refreshListPhotos() {

    }

    /**
     * State is restored before refreshSdCard, so a camera or consent result arriving after
     * recreation finds urlPhoto and the pending deletion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            urlPhoto = savedInstanceState.getString(STATE_PHOTO_PATH);
            dirPhoto = savedInstanceState.getString(STATE_PHOTO_DIR);
            fileNamePhoto = savedInstanceState.getString(STATE_PHOTO_NAME);
            uriTakePhoto = savedInstanceState.getParcelable(STATE_PHOTO_URI);
            pendingDeleteUri = savedInstanceState.getParcelable(STATE_DELETE_URI);
            pendingDeleteReload = savedInstanceState.getBoolean(STATE_DELETE_RELOAD);
        }
        refreshSdCard();
    }

    @Override
    public void onDestroy() {
        if (photos != null) {
            photos.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_PHOTO_PATH, urlPhoto);
        outState.putString(STATE_PHOTO_DIR, dirPhoto);
        outState.putString(STATE_PHOTO_NAME, fileNamePhoto);
        outState.putParcelable(STATE_PHOTO_URI, uriTakePhoto);
        outState.putParcelable(STATE_DELETE_URI, pendingDeleteUri);
        outState.putBoolean(STATE_DELETE_RELOAD, pendingDeleteReload);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        super.onSpeakerTalkDone(utteranceId);
        if (utteranceId.equals(String.valueOf(getStringCustom(R.string.gl_action_success).hashCode()))) {
            hidePleaseWait();
            finishActivity(160);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_CODE) {
            onPhotoTaken(resultCode);
        } else if (requestCode == DELETE_PHOTO_CODE || requestCode == WRITE_PHOTO_PERMISSION_CODE) {
            Uri uri = pendingDeleteUri;
            boolean reload = pendingDeleteReload;
            pendingDeleteUri = null;
            pendingDeleteReload = false;
            if (resultCode == RESULT_OK && uri != null) {
                if (requestCode == DELETE_PHOTO_CODE) {
                    onPhotoDeleted(uri, reload);
                } else {
                    deletePhoto(uri, reload, false);
                }
            }
        }
    }

    /**
     * Each flag requires an external card and its own preference. On N and above, both also
     * require the SAF permission, because the card paths there go through DocumentFile.
     */
    public void refreshSdCard() {
        isSdCardOn = UtilFileAndroid.isExistsExternalSDCard(this) && pref.isFlagSdCardOn();
        isSaveToSdCard = UtilFileAndroid.isExistsExternalSDCard(this)
                && pref.isFlagSaveToSdCard();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isApiHasPermission = UtilSdCard.isPermissionGranted(this);
            isSdCardOn = isSdCardOn && isApiHasPermission;
            isSaveToSdCard = isSaveToSdCard && isApiHasPermission;
        }
    }

    /**
     * On success, the file at urlPhoto is announced to the media scanner and then possibly moved
     * to the card. A cancelled capture clears urlPhoto.
     */
    private void onPhotoTaken(int resultCode) {
        if (resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(urlPhoto)) {
                Photos.sendActionScanFile(this, urlPhoto);
                runSavePhotoToSdcard();
            } else {
                Log.w(TAG, "Camera returned success without a saved photo path");
            }
        } else {
            urlPhoto = null;
        }
    }

    /**
     * Runs the recursive counts on the calling thread. Example: 12 internal images, card folders
     * that give 0 through file paths, and 5 through SAF gives 12 + 5 = 17. The SAF listing is used
     * only when the file-path count on the card is zero.
     */
    public void reloadPhotosCount() {
        count = 0L;
        ArrayList<File> dirs = UtilImage.getDirsImages(this, false);
        for (File root : dirs) {
            count += getPhotosCount(root);
        }
        Log.d(TAG, "reloadPhotosCount: count=" + count);
        if (isSdCardOn) {
            long countSdCard = 0;
            ArrayList<File> listDirs = UtilImage.getDirsImages(this, true);
            for (File root : listDirs) {
                countSdCard += getPhotosCount(root);
            }
            if (countSdCard == 0) {
                countSdCard = getListPhotosFromSdCard().size();
            }
            count += countSdCard;
        }
    }

    /**
     * Confirmation action 1 deletes. A Photo goes through the MediaStore deletion flow, which
     * handles reload or finish itself, so it returns early. A File or DocumentFile is deleted
     * directly, and then the list is reloaded or the activity finishes with RESULT_OK whether or
     * not the delete succeeded.
     */
    public void showQuestionRemovePhoto(Object fileObject, boolean reload) {
        if (pendingDeleteUri != null) {
            return;
        }
        showQuestion(getStringQuestionDelete(getStringCustom(R.string.gl_photo)),
                new Result() {
                    @Override
                    public boolean onResult(int actionId, Object object) {
                        if (actionId == 1) {
                            if (fileObject instanceof Photo) {
                                Photo photo = (Photo) fileObject;
                                deletePhotoFromActivity(PhotoBaseActivity.this, photo.getUri(), reload);
                                return true;
                            }
                            if (fileObject instanceof File) {
                                File file = (File) fileObject;
                                UtilFileAndroid.deleteFile(getApplicationContext(), file.getAbsolutePath());
                            } else if (fileObject instanceof DocumentFile) {
                                DocumentFile file = (DocumentFile) fileObject;
                                try {
                                    file.delete();
                                } catch (Exception e) {
                                    // deletion failures are ignored
                                }
                            }
                            if (reload) {
                                reloadImages();
                            } else if (!reload) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Saves only when the user picks action 1. The save itself runs through saveMmsToGalleryAsync,
     * which skips the request while another save is running.
     */
    public void showQuestionSaveMmsToGallery(final MmsAttachment attachment) {
        showQuestion(getStringCustom(R.string.gl_question_save_to_gallery), new Result() {
            @Override
            public boolean onResult(int actionId, Object object) {
                if (actionId == 1) {
                    saveMmsToGalleryAsync(attachment);
                }
                return true;
            }
        });
    }
}
