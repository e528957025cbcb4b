package com.quavotro.lib.utils.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.quavotro.lib.utils.core.UtilFile;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import unnamed.ErrorReporter;

/**
 * Helpers for the removable SD card reached through a persisted document-tree grant. Every lookup
 * starts from the grant that getUriPermission returns, so nothing here works until
 * runPermissionSdCard has stored one.
 */
public class UtilSdCard {

    private static final String TAG = "UtilSdCard";

    private static final String DIRECTORY_CAMERA = "Camera";

    private final static String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    /**
     * Copies a file to an SD card directory
     *
     * @param context    Context
     * @param inputPath  File input path
     * @param documentId Uri of the parent document
     * @param fileName   The name of the created file
     * @return False if an error occurs, true otherwise
     */
    public static boolean copyFile(Context context,
                                   String inputPath,
                                   Uri documentId,
                                   String fileName) {
        try {
            final Uri destPathUri = DocumentsContract.createDocument(context.getContentResolver(),
                    documentId,
                    "*/*",
                    fileName);
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(inputPath);
                os = context.getContentResolver().openOutputStream(destPathUri, "w");
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1024-byte chunks and stops once read returns no more bytes (-1 at end
                // of file).
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.flush();
                os.close();

                // True only after both streams are closed. Any exception in the copy is logged and
                // ends in false.
                return true;
            } catch (FileNotFoundException fe) {
                Log.e(TAG, "copyFile: ", fe);
            } catch (Throwable e) {
                Log.e(TAG, "copyFile: ", e);
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
        } catch (FileNotFoundException e) {
            // Reached when createDocument itself fails, so no target document was created.
            Log.e(TAG, "copyFile: ", e);
        }

        return false;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "closeQuietly: ", e);
            }
        }
    }

    /**
     * Returns directory from Uri permissions
     *
     * @param uri         Uri permission
     * @param path        SD card path
     * @param addSlashEnd true to put %2F before the path
     * @return Uri created
     */
    public static Uri createUri(Uri uri, String path, boolean addSlashEnd) {

        //@formatter:off
        //content://com.android.externalstorage.documents/tree/0817-16XX:
        String documentPath = DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri)).toString();
        //@formatter:on

        if (addSlashEnd) {
            // With addSlashEnd an encoded "/" (%2F) separates the root document ID from path.
            documentPath += "%2F" + path;
        } else {
            // Appended directly. A root ID that already ends in a separator, as in "0817-16XX:"
            // above, then reads as "0817-16XX:Pictures" once decoded.
            documentPath += path;
        }

        return Uri.parse(documentPath);
    }

    /**
     * Returns the pictures path from Uri permissions
     *
     * @param context Context
     * @return Uri created
     */
    public static Uri createUriPictures(Context context) {
        Uri uri = getUriPermission(context);
        if (uri != null) {
            // False because the volume root document ID ends in ':', so "Pictures" must follow it
            // with no added slash.
            return createUri(uri, Environment.DIRECTORY_PICTURES, false);
        }

        return null;
    }

    /**
     * Delete file from SDCard
     *
     * @param parentDir The parent directory of the file
     * @param fileName  The filename to delete
     * @return True on success, or false if an error occurs
     */
    public static boolean deleteFile(DocumentFile parentDir, String fileName) {
        // Searches the whole subtree and takes the first match by name, which may be a directory
        // or a file.
        DocumentFile documentFile = findDocumentFile(parentDir, fileName);

        try {
            // If nothing matched, documentFile is null and dereferencing it here throws inside the
            // try, so the method returns false.
            return documentFile.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Depth-first search that compares the node itself before its children, so a start directory
     * whose own name matches is returned. Each visited node costs one provider query for its MIME
     * type.
     */
    public static DocumentFile findDocumentFile(DocumentFile parentDir, String fileName) {
        boolean isDirectory = parentDir.isDirectory();

        if (isDirectory) {
            if (fileName.equals(parentDir.getName())) {
                return parentDir;
            } else { //Not equal, go through other child directories
                for (DocumentFile child : parentDir.listFiles()) {
                    DocumentFile documentFile = findDocumentFile(child, fileName);
                    if (documentFile != null) {
                        return documentFile;
                    }
                }
            }
        } else if (fileName.equals(parentDir.getName())) {
            return parentDir;
        }

        // A file whose name differs, or a directory tree with no match.
        return null;
    }

    /**
     * Returns directory DCIM/Camera from Uri permissions
     *
     * @param context Context
     * @return Document file
     */
    public static DocumentFile getDocumentFileDCIMCamera(Context context) {
        // Only the exact path root/DCIM/Camera is checked, one level at a time. Any failure,
        // including the exception getDocumentFileRoot may throw, is logged and gives null.
        try {
            DocumentFile documentFile = getDocumentFileRoot(context);
            if (documentFile != null) {
                DocumentFile[] dirs = documentFile.listFiles();

                for (DocumentFile dir: dirs) {
                    if (Environment.DIRECTORY_DCIM.equals(dir.getName())) {
                        DocumentFile camDirs[] = dir.listFiles();
                        for (DocumentFile camera : camDirs) {
                            if (DIRECTORY_CAMERA.equals(camera.getName())) {
                                return camera;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getDocumentFileDCIMCamera: ", e);
        }

        return null;
    }

    /**
     * Returns directory Pictures from Uri permissions
     * @param context Context
     * @return Document file
     */
    public static DocumentFile getDocumentFilePictures(Context context) {
        DocumentFile documentFile = getDocumentFileRoot(context);
        if (documentFile != null) {
            final String name = documentFile.getName();

            // The granted root itself counts as Pictures when its name ends with "Pictures".
            // Otherwise only a direct child named exactly "Pictures" is accepted.
            boolean pictureEndsWith = (name != null && name.endsWith(Environment.DIRECTORY_PICTURES));

            if (pictureEndsWith) {
                return documentFile;
            } else {
                final DocumentFile[] dirs = documentFile.listFiles();
                for (DocumentFile file: dirs) {
                    if (!TextUtils.isEmpty(file.getName())
                            && Environment.DIRECTORY_PICTURES.equals(file.getName())) {
                        return file;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the root directory from Uri permissions
     *
     * @param context Context
     * @return Document file
     */
    public static DocumentFile getDocumentFileRoot(Context context) {
        Uri uri = getUriPermission(context);
        if (uri != null) {
            // Tree document ID by default. A URI that is also a document URI has its own document
            // ID, which replaces it.
            String docId = DocumentsContract.getTreeDocumentId(uri);
            if (DocumentsContract.isDocumentUri(context, uri)) {
                docId = DocumentsContract.getDocumentId(uri);
            }
            if (docId != null) {
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
                if (documentUri == null) {
                    // Thrown rather than returning null, so callers that don't catch will see this
                    // exception.
                    throw new NullPointerException("Failed to build documentUri from a tree: " + uri);
                }
                return DocumentFile.fromTreeUri(context, documentUri);
            } else {
                // Reported, not thrown. The method then returns null just as when no grant exists.
                ErrorReporter.reportError("Could not get document ID from Uri: " , uri);
            }
        }

        return null;
    }

    /**
     * This method returns the persisted Uri permission of the external storage
     * @param context Context
     * */
    public static Uri getUriPermission(Context context) {
        // Takes the first persisted grant in list order whose authority is the external-storage
        // documents provider. Grants for other providers are ignored.
        List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission: uriPermissions) {
            final Uri uri = uriPermission.getUri();
            if (uri.getAuthority() != null && AUTHORITY_EXTERNAL_STORAGE.equals(uri.getAuthority())) {
                return uri;
            }
        }

        return null;
    }

    public static boolean isExists(DocumentFile parentDir, String fileName) {
        DocumentFile documentFile = findDocumentFile(parentDir, fileName);

        return documentFile != null;
    }

    public static boolean isExistsDirPictures(Context context) {
        return getDocumentFilePictures(context) != null;
    }

    public static boolean isExistsInPictures(Context context, String fileName) {
        DocumentFile pictures = getDocumentFilePictures(context);
        if (pictures != null) {
            DocumentFile documentFile = findDocumentFile(pictures, fileName);

            return documentFile != null;
        }

        return false;
    }

    /**
     * Check if external storage is in a mounted state
     *
     * @param extStorageState the state of the external storage
     * @param isWriteNeeded check if we want read/write access
     * @return True if the storage is mounted with the needed access
     */
    private static boolean isMounted(final String extStorageState, boolean isWriteNeeded) {
        // Write access accepts only MEDIA_MOUNTED. Read-only access also accepts
        // MEDIA_MOUNTED_READ_ONLY. Any other state gives false.
        boolean mExternalStorageAvailable;

        if (isWriteNeeded) { //Check for read/write mount
            if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                mExternalStorageAvailable = true;
            } else {
                mExternalStorageAvailable = false;
            }
        } else { //Check for read access only
            if (Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                mExternalStorageAvailable = true;
            } else {
                mExternalStorageAvailable = false;
            }
        }

        return mExternalStorageAvailable;
    }

    /**
     * On Api 24 or more checks for a persisted Uri permission, below it always returns true
     * */
    public static boolean isPermissionGranted(Context context) {
        // No grant is checked below API 24, so callers treat older devices as always permitted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getUriPermission(context) != null;
        }

        return true;
    }

    /**
     * Moves a file to an SD card directory
     *
     * @param context   Context
     * @param inputPath File input path
     * @param pathUri   Uri of the parent document
     * @param fileName  The name of the created file
     * @return False if an error occurs, true otherwise
     */
    public static boolean moveFile(Context context,
                                   String inputPath,
                                   Uri pathUri,
                                   String fileName) {
        boolean status = copyFile(context, inputPath, pathUri, fileName);
        if (status) {
            // The source is deleted only after a successful copy. If deletion fails the result is
            // false, even though the copy already exists on the card.
            status = UtilFile.deleteFile(inputPath);
        }

        return status;
    }

    /**
     * This method takes the persistable permission of the external SD card
     * @param resultCode The result code returned by the started activity.
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     * */
    public static void runPermissionSdCard(Context context, int resultCode, Intent data) {

        // Any other result code stores nothing.
        if (resultCode == Activity.RESULT_OK) {
            // get the uri of the extra storage from the data intent
            Uri uri = data.getData();
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Only the read and write bits actually present on the returned intent are kept, since
            // those are the ones the user granted.
            final int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

            // Persists the grant across restarts, which is what getUriPermission later finds.
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
    }

    /**
     * This method must be called to ask user permissions to access external SD card
     *
     * @param activity    Activity
     * @param requestCode Integer code to identify results
     * */
    public static void takeCardUriPermission(Activity activity, int requestCode) {
        // Does nothing below API 24. The result comes back through onActivityResult with
        // requestCode and is meant for runPermissionSdCard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);

            final List<StorageVolume> volumes = sm.getStorageVolumes();

            for (StorageVolume volume : volumes) {
                // Only removable volumes mounted at least read-only are offered.
                if (volume.isRemovable()) {
                    final boolean mounted = isMounted(volume.getState(), false);
                    if(mounted) {

                        Intent intent;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            intent = volume.createOpenDocumentTreeIntent();
                        } else {
                            intent = volume.createAccessIntent(null);
                        }

                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (Throwable e) {
                            Log.e(TAG, "takeCardUriPermission: ", e);
                        }
                        // Only the first matching volume is requested, even if starting the
                        // activity failed.
                        break;
                    }
                }
            }
        }
    }
}
