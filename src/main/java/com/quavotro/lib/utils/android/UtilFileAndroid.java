/*
 * Android-side file helpers built on UtilFile. They copy an asset to a path, spool a content Uri
 * into a temporary file in the cache directory, and delete or open files by either an absolute
 * path or an app-private name. They also locate external storage, the app's external files
 * directory and a removable card. The path helpers return directory strings, or null when the
 * storage is not mounted or not accessible. Card detection first looks at the app's external files
 * and media directories, and only then falls back to the storage list from StorageUtils.
 */
package com.quavotro.lib.utils.android;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.quavotro.lib.utils.core.UtilFile;
import com.quavotro.lib.utils.core.UtilString;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PrefKeys;

/**
 * Every member except getDirsForFiles is static. That one needs an instance but reads no instance
 * state.
 */
@SuppressWarnings({"WeakerAccess", "ResultOfMethodCallIgnored"})
public class UtilFileAndroid extends UtilFile {

    /**
     * @param context       to get assets
     * @param source        relative path starting from 'assets' folder.<br/>
     *                      For example copying from <i>assets/env-config/config.json</i>, then
     *                      use the following:<br/><i>source = 'env-config/config.json'</i><br/><br/>
     *                      NOTE: don't pass a '/' at the beginning of the file name.
     * @param destination   An absolute path, it should contain destination file name.<br/>
     *                      For example, we are copying a file to <i>/dest/folder/myfile.ext</i>, then
     *                      use the following as the <i>destination</i> parameter:<br/><i>destination = "/dest/folder/myfile.ext"</i>
     * @param isForceCopy   if the destination file already exists, set this to <i>true</i> to <b>overwrite</b>.
     * @throws Exception
     */
    public static void copyAssets(Context context, String source, String destination, boolean isForceCopy) throws Exception {
        final File fileDest = new File(destination);

        // FOR CHECKING IF WE SHOULD FORCE COPY:
        if (!isForceCopy && fileDest.exists()) {
            return;
        }

        // ACTUAL COPY PROCEDURE:
        final InputStream fileAssetStream = context.getAssets().open(source);
        // The nested try blocks close the output stream before the asset stream. The asset stream
        // is still closed when opening the destination file throws.
        try {
            final OutputStream streamOut = new FileOutputStream(fileDest);
            try {
                // copyData is not declared here, so it is inherited through UtilFile.
                copyData(fileAssetStream, streamOut);

                // CLOSING TO FLUSH DATA FROM OUTPUT STREAM:
                streamOut.flush();
            } finally {
                streamOut.close();
            }
        } finally {
            fileAssetStream.close();
        }
    }

    // File.createTempFile puts a random part between name and ext. It throws
    // IllegalArgumentException for a name shorter than three characters, and a null ext gives the
    // suffix ".tmp".
    private static File createTempFile(Context context, String name, String ext) throws IOException {
        return File.createTempFile(name, ext, context.getCacheDir());
    }

    // Copies the whole stream into a new cache temp file in 8192-byte chunks (64 * 128) and
    // returns that file. A null stream returns null without creating a file. The stream is not
    // closed here, so the caller owns it.
    private static File createTempFileFrom(Context context, InputStream stream, String name, String ext) throws IOException {
        int bufferSize = 64 * 128;
        byte[] buffer = new byte[bufferSize];
        File file = null;

        if (stream != null) {
            file = createTempFile(context, name, ext);
            OutputStream outputStream = new FileOutputStream(file);
            try {
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
            } catch (IOException e) {
                // On a read or write failure the partial file is deleted before the exception is
                // rethrown, so no half-written temp file stays in the cache.
                file.delete();
                throw e;
            } finally {
                // A failure while closing is only logged, and the file is still returned.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

    // Removes what is under path through deleteFileRecursive, sparing the names in
    // excludedFileNames. It returns false only when external storage is not mounted, and true even
    // when path is not a directory and nothing is deleted.
    public static boolean deleteDir(Context context, String path, ArrayList<String> excludedFileNames) {
        if (!isExternalStorageReady()) {
            return false;
        }
        File appDirDefault = new File(path);
        if (appDirDefault.isDirectory()) {
            deleteFileRecursive(appDirDefault, excludedFileNames);
        }
        return true;
    }

    public static void deleteFile(Context context, String fileName) {
        // A leading '/' marks an absolute path, which is deleted directly. Any other name is taken
        // as a file in the app's private files directory, the same split that openFileInputStream
        // uses.
        if (fileName.startsWith("/")) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        } else {
            context.deleteFile(fileName);
        }
    }

    /**
     * e.g.:<br/>
     * <b>/storage/emulated/0/Android/data/</b><br/>
     */
    public static String getDirAndroidData() {
        String dirRootExternal = getDirRootExternalStorage();
        // Returns null when getDirRootExternalStorage reports that no storage is mounted.
        if (!UtilString.isEmpty(dirRootExternal)) {
            dirRootExternal = dirRootExternal + "/Android/data/";
            return dirRootExternal;
        }
        return null;
    }

    /**
     * Returns the app's primary external files directory, ending with a separator,
     * or null if it is not readable and writable.
     * <br/>
     * e.g.:<br/>
     * <b>/storage/emulated/0/Android/data/com.package.app/files/</b><br/>
     *
     * @param context
     */
    public static String getDirExternalPackage(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Only index 0, the primary volume, is used. Entries for any other volumes are ignored.
        if (dirs.length > 0) {
            File myDir = dirs[0];
            if (myDir.exists()) {
                if (myDir.canRead() && myDir.canWrite()) {
                    String dirExternalPackage = myDir.getAbsolutePath();
                    if (!dirExternalPackage.endsWith(File.separator)) {
                        dirExternalPackage = PrefKeys.concat(dirExternalPackage, File.separator);
                    }
                    return dirExternalPackage;
                }
            }
        }
        return null;
    }

    /**
     * Root directory of the external storage, ending with a separator,
     * or null if the storage is not mounted.
     * <br/>
     * e.g.:<br/>
     * <b>/storage/emulated/0/</b><br/>
     */
    public static String getDirRootExternalStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String dirRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!dirRoot.endsWith(File.separator)) {
                dirRoot = PrefKeys.concat(dirRoot, File.separator);
            }
            return dirRoot;
        }
        return null;
    }

    // Finds a media root that is not on the primary storage: the first root from getRootDirsMedia
    // whose path does not contain the primary storage path is taken as the card. For example, with
    // roots /storage/emulated/0 and /storage/1CFE-4215 and primary /storage/emulated/0, the second
    // root is returned.
    public static File getExternalSDCardDirectory(Context context) {
        if (!isExistsExternalSDCard(context)) {
            return null;
        }
        File firstExternalStorage = Environment.getExternalStorageDirectory();
        if (firstExternalStorage == null) {
            return null;
        }
        File[] rootDirs = getRootDirsMedia(context);
        for (File dir : rootDirs) {
            // getRootDirsMedia leaves null where a media directory has no Android, DCIM or
            // Pictures ancestor.
            if (dir == null) {
                continue;
            }
            String sdir = dir.getAbsolutePath();
            String sfirst = firstExternalStorage.getAbsolutePath();
            boolean isFirstStorage = sdir.contains(sfirst);
            if (!isFirstStorage) {
                return dir;
            }
        }
        return null;
    }

    // Opens uri read-only; throws FileNotFoundException when the provider cannot open it. The
    // caller closes the result once it is done with its descriptor.
    public static ParcelFileDescriptor getFileDescriptor(Context context, Uri uri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor;
        fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
        return fileDescriptor;
    }

    // Copies the content behind a uri that has an authority into a cache temp file and returns the
    // file's path. A uri with no authority returns null without being opened.
    public static String getPathFromInputStreamUri(Context context, Uri uri, String name, String ext) {
        String filePath = null;
        String uriAuthority = uri.getAuthority();
        InputStream inputStream = null;

        if (uriAuthority != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTempFileFrom(context, inputStream, name, ext);
                filePath = file.getPath();

            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The stream is closed here because createTempFileFrom leaves it open.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return filePath;
    }

    public static File getRootDirSdCard(Context context) {

        // The card found through the media directories wins. The storage list is scanned only when
        // that search finds nothing.
        File rootDirMedia = getExternalSDCardDirectory(context);
        if (rootDirMedia != null) {
            return rootDirMedia;

        }

        // The last removable storage in the list is used
        List<StorageUtils.StorageInfo> listInfos = StorageUtils.getStorageList();
        // With no non-internal entry in the list, the result stays null.
        for (StorageUtils.StorageInfo info : listInfos) {
            if (info.internal) {
                continue;
            }
            rootDirMedia = new File(info.path);
        }
        return rootDirMedia;
    }

    // Walks up the parents until it reaches a directory named Android, DCIM or Pictures, and
    // returns that directory's parent. For /storage/1CFE-4215/Android/media/com.package.app it
    // climbs through com.package.app and media to Android and returns /storage/1CFE-4215. If none
    // of those names appears before the top, getParentFile gives null and null is returned.
    private static File getRootDirectoryMedia(File fileDirMedia) {
        if (fileDirMedia == null) {
            return null;
        }
        if (fileDirMedia.getName().equals("Android")
                || fileDirMedia.getName().equals(Environment.DIRECTORY_DCIM)
                || fileDirMedia.getName().equals(Environment.DIRECTORY_PICTURES)) {
            return fileDirMedia.getParentFile();
        }
        fileDirMedia = fileDirMedia.getParentFile();
        return getRootDirectoryMedia(fileDirMedia);
    }

    /**
     * Storage roots of the app's external media directories, e.g. <i>/storage/1CFE-4215</i>
     * for <i>/storage/1CFE-4215/Android/media/com.package.app</i>.
     */
    public static File[] getRootDirsMedia(Context context) {
        File[] dirs = null;
        dirs = context.getExternalMediaDirs();
        // Keeps one slot per media directory in the same order, so a slot can be null. Returns
        // null when there are no media directories.
        if (dirs != null && dirs.length > 0) {
            int len = dirs.length;
            File[] rootDirs = new File[len];
            for (int i = 0; i < len; i++) {
                rootDirs[i] = getRootDirectoryMedia(dirs[i]);
            }
            return rootDirs;
        }
        return null;
    }

    public static boolean isExistsExternalSDCard(Context context) {

        File[] dirs;
        dirs = context.getExternalFilesDirs(null);

        // A second non-null external files directory means a second mounted volume. Otherwise the
        // storage list is consulted, and more than one entry there counts as a card.
        if (dirs.length > 1 && dirs[0] != null && dirs[1] != null) {
            return true;
        }

        List<StorageUtils.StorageInfo> listInfos = StorageUtils.getStorageList();
        return listInfos.size() > 1;
    }

    public static boolean isExternalStorageReady() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static FileInputStream openFileInputStream(Context context, String fileName) throws Exception {
        // Uses the same split as deleteFile: a leading '/' opens the absolute path, and any other
        // name opens a file from the app's private files. Either branch throws
        // FileNotFoundException when the file is missing.
        if (fileName.startsWith("/")) {
            return new FileInputStream(fileName);
        } else {
            return context.openFileInput(fileName);
        }
    }

    // Reads a whole asset into an array sized by available(). Any failure is logged and gives
    // null. Closing the DataInputStream also closes the asset stream it wraps.
    public static byte[] readFileFromAssets(Context context, String assetFileName) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = context.getAssets().open(assetFileName);
            dataInputStream = new DataInputStream(inputStream);
            byte[] bytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(bytes);
            return bytes;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Writes bytes to fileName relative to the external storage root, replacing any existing file.
    // A '/' is added only when the root lacks one. Errors are logged and swallowed, so the caller
    // cannot tell whether the write happened.
    public static void writeToFileOnSdCard(String fileName, byte[] bytes) {
        try {
            String root = Environment.getExternalStorageDirectory().getPath();
            if (!UtilString.isEmpty(root)) {
                if (!root.endsWith("/")) {
                    root += "/";
                }
            }
            File file = new File(root + fileName);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recursively collects each directory under fileDir that directly holds a file whose name ends
    // with one of the patterns, and each path appears once. For example, with patterns {".jpg"}
    // and files a/x.jpg and a/b/y.jpg, the result holds a and a/b, in listFiles order. A directory
    // that cannot be listed, or is empty, contributes nothing.
    public ArrayList<String> getDirsForFiles(File fileDir, String[] patterns) {
        File[] files = fileDir.listFiles();
        ArrayList<String> dirs = new ArrayList<>();
        int fileTypeLen = patterns.length;
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    for (String subDir : getDirsForFiles(file, patterns)) {
                        if (!dirs.contains(subDir)) {
                            dirs.add(subDir);
                        }
                    }
                } else {
                    // A file matching several patterns reaches its directory more than once, so
                    // the contains check keeps a single entry.
                    for (int i = 0; i < fileTypeLen; i++) {
                        if (file.getName().endsWith(patterns[i])) {
                            String dir = fileDir.getPath();
                            if (!dirs.contains(dir)) {
                                dirs.add(dir);
                            }
                        }
                    }
                }
            }
        }
        return dirs;
    }

}
