/*
 * Lists images from MediaStore, newest first, reading each one's id, display name and size into
 * Photo objects. The listing can run asynchronously through a LoaderManager cursor loader, or
 * synchronously on the calling thread. Both paths feed readFromCursor, which appends to the single
 * list field and passes that list to the listener. The list is not cleared in this class, so each
 * load adds to what earlier loads collected. Separately, it saves raw image bytes as a new
 * MediaStore entry and can broadcast a media-scan request for a file path.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Photos implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only loader id this class creates; onCreateLoader returns null for any other id.
     */
    private static final int ID_LOADER_ALL_PHOTOS = 123;

    private final FragmentActivity activity;
    private LoaderManager loaderManager;
    /**
     * Must hold every column that readFromCursor looks up, or getColumnIndexOrThrow throws.
     */
    private String projection[];
    private String sortOrder;
    private Uri uri;
    private List<Photo> list = new ArrayList<Photo>();

    /**
     * May be null; results are then only kept in the list.
     */
    PhotosListener listener;

    public Photos(FragmentActivity activity, boolean useExternalStorage) {
        this(activity, useExternalStorage, null);
    }

    public Photos(FragmentActivity activity, boolean useExternalStorage, PhotosListener listener) {
        this.activity = activity;
        this.listener = listener;

        // On Android Q and later the volume is chosen by name, and older releases use the fixed
        // internal or external URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(
                    useExternalStorage
                            ? MediaStore.VOLUME_EXTERNAL_PRIMARY
                            : MediaStore.VOLUME_INTERNAL);
        }
        else {
            uri = useExternalStorage
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        projection = new String[] {
                MediaStore.Images.ImageColumns._ID
                , MediaStore.Images.ImageColumns.DISPLAY_NAME
                , MediaStore.Images.ImageColumns.SIZE
        };

        sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
    }


    /**
     * Create a new filename for a photo
     * @return Photo name
     */
    public static String createFileName() {
        // The name comes from UtilFile.getFileNameDate with the prefix "photo" and a ".jpg"
        // suffix.
        return UtilFile.getFileNameDate("photo", true) + ".jpg";
    }

    /**
     * Does nothing before the first loadImagesAsync. LoaderManager throws while a loader is being
     * created or when called off the main thread.
     */
    private void destroyLoader() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(ID_LOADER_ALL_PHOTOS);
        }
    }

    /**
     * Reads from the cursor's current position onward and adds one Photo per row. The listener is
     * notified once, after all rows are added, even when there were none.
     */
    private void readFromCursor(Cursor data) {
        int columnId = data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        int columnPath = data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int columnSize = data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);

        long id;
        String path;
        int size;
        Uri contentUri;

        while (data.moveToNext()) {
            id = data.getLong(columnId);
            path = data.getString(columnPath);
            size = data.getInt(columnSize);

            // Create content uri
            contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            list.add(new Photo(contentUri, path, size));
        }

        if (listener != null) {
            listener.onListPhotosReceived(list);
        }
    }

    public static void sendActionScanFile(Context context, String path) {
        // A null or empty path only logs a warning.
        if (TextUtils.isEmpty(path)) {
            Log.w("Photos", "Cannot scan a photo without a file path");
        }
        else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
        }
    }

    public void destroy() {
        destroyLoader();
    }

    /**
     * Asks MediaStore for the version string of the media database that the activity's context
     * sees.
     */
    public String getVersion() {
        // Version of MediaStore
        return MediaStore.getVersion(activity);
    }

    public void loadImagesAsync() {
        int loaderId = ID_LOADER_ALL_PHOTOS;
        // The manager is kept so that destroyLoader can reach it later.
        loaderManager = LoaderManager.getInstance(activity);

        // initLoader creates the loader when none exists. Otherwise restartLoader discards the old
        // one and queries again with this class as callbacks.
        if (loaderManager.getLoader(loaderId) == null) {
            // Init the loader
            loaderManager.initLoader(loaderId, null, this);
        }
        else {
            // Restart the loader
            loaderManager.restartLoader(loaderId, null, this);
        }
    }

    /**
     * Runs the query and reads it on the calling thread. try-with-resources closes the cursor
     * afterwards.
     */
    public List<Photo> loadImagesSync() {
        // Attempt to create a cursor for our Uri
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, sortOrder);

        try (Cursor c = cursor) {
            readFromCursor(cursor);
        }

        return list;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return id == ID_LOADER_ALL_PHOTOS
                ? new CursorLoader(activity, uri, projection, null, null, sortOrder)
                : null;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Destroying the loader after one read stops further deliveries when the content changes,
        // so the next loadImagesAsync call starts with initLoader again.
        readFromCursor(data);
        destroyLoader();
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("Photos", "onLoaderReset");
    }

    /**
     * Save a photo to the media store
     */
    public Uri saveImage(String fileName, byte[] data) {
        // Always inserts into the primary external volume, whatever the constructor was given.
        ContentResolver contentResolver = activity.getContentResolver();
        Uri uri = null;
        Uri uriSavedImage;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

        // IS_PENDING = 1 keeps the new row hidden from other apps while its bytes are written.
        if (UtilSystemAndroid.isAndroid10()) {
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        
        // If insert returns null, requireNonNull throws inside the try, and the method returns
        // null.
        uriSavedImage = contentResolver.insert(uri, cv);
        try {
            try (OutputStream out = contentResolver.openOutputStream(Objects.requireNonNull(uriSavedImage))) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);

                int size;
                byte[] buffer = new byte[4096];

                // Copies in 4096-byte chunks. For example, 10000 bytes are written as 4096, then
                // 4096, then 1808.
                while ((size = in.read(buffer)) != -1) {
                    byte[] actual = new byte[size];
                    System.arraycopy(buffer, 0, actual, 0, size);

                    out.write(actual);
                }

                in.close();
            }

            // Clearing the values makes the update below change only IS_PENDING, which publishes
            // the row.
            cv.clear();

            if (UtilSystemAndroid.isAndroid10()) {
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentResolver.update(uriSavedImage, cv, null, null);
            }
        } catch (Throwable e) {
            Log.e("Photos", "saveImage: ", e);
            uriSavedImage = null;
        }

        return uriSavedImage;
    }

}
