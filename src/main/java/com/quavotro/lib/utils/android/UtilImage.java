/*
 * Bitmap and image-directory helpers. They decode images from files, byte arrays, file descriptors
 * or resources, optionally downsampled in two passes: bounds first, then pixels with a
 * power-of-two sample size from calculateInSampleSize. They correct orientation from the EXIF tag,
 * either by transforming the bitmap or by rotating an ImageView, and they compress, scale and
 * recycle bitmaps. They also locate the public Pictures, DCIM, Downloads and Documents directories
 * on primary storage or on a card found through UtilFileAndroid and StorageUtils. MMS attachments
 * map to a date-based file name, which isMmsExistsInGallery looks for in the gallery directory
 * that createPathToDirGallery gives as a DocumentFile or a File.
 */
package com.quavotro.lib.utils.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.PrefKeys;

/**
 * Every member is static, and no state is kept between calls.
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "DeprecatedIsStillUsed"})
public final class UtilImage {

    /**
     * Returns the largest power of 2 by which both dimensions of the image still exceed or
     * equal the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x1000 request. Sample sizes 1 and 2 leave 3000 and
        // 1500 above 1000. At 4, 4000/4 = 1000 and 3000/4 = 750 both fit, so 4 is returned. An
        // image already within the request keeps 1.
        if (height > reqHeight || width > reqWidth) {
            // Double the sample size until the scaled image fits into the requested size
            while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
                inSampleSize <<= 1;
            }
        }

        return inSampleSize;
    }

    // Returns the encoded bytes, or null for a null bitmap or for a quality outside 0..100. The
    // out-of-range case is also reported through ErrorReporter. For a lossless format such as PNG
    // the encoder ignores quality, but it is still range-checked here.
    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (quality < 0 || quality > 100) {
            ErrorReporter.report("Quality value must be between 0 and 100!");
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(format, quality, stream);
        } else {
            return null;
        }
        return stream.toByteArray();
    }


    // Compares by absolute path, so the same location given as a relative File and as an absolute
    // File counts once.
    private static boolean containsFile(List<File> listDirs, File file) {
        for (File dir : listDirs) {
            if (dir.getAbsolutePath().equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    // Decodes the whole array at full size. Returns null when BitmapFactory cannot decode the
    // bytes.
    public static Bitmap createBitmapFromBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap createBitmapFromRes(Context context, int drawableId) {
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
        return bitmap;
    }

    public static String createFileNameMms(MmsAttachment mmsAttachment) {
        // Each attachment index adds 1000 to the message time, so attachments of one message get
        // distinct names. Index 2 at time T is named from T + 2000, and the attachment's own
        // extension is appended.
        long time = mmsAttachment.getTime() + (mmsAttachment.getIndex() * 1000);
        String nameFile = UtilFile.getFileNameDate(time, "photo", true);
        nameFile += mmsAttachment.getFileExtension();
        return nameFile;
    }

    /**
     * @return <i>DocumentFile</i> of the pictures directory on API 24+ when such a directory
     * is available (it is created in the document root if missing), otherwise a <i>File</i>
     * of the public pictures directory.
     */
    public static Object createPathToDirGallery(Context context, boolean isSdCardStorage) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String nameDirectory;
        String dirDefaultGallery;
        DocumentFile docPictures;
        DocumentFile docRoot;
        // On API 24+ with primary storage, a missing pictures document is created as a Pictures
        // directory under the document root. If creation fails, the code falls through to the
        // public pictures File.
        if (sdkVersion >= Build.VERSION_CODES.N/*24*/) {
            // With isSdCardStorage true, or below API 24, the result is the File below, and that
            // fallback always asks for the primary Pictures directory.
            if (!isSdCardStorage) {
                docPictures = UtilSdCard.getDocumentFilePictures(context);

                if (docPictures == null) {
                    docRoot = UtilSdCard.getDocumentFileRoot(context);
                    if (docRoot != null) {
                        nameDirectory = Environment.DIRECTORY_PICTURES;
                        Context treeContext = context;
                        Uri treeUri = docRoot.getUri();
                        Uri dirUri = null;
                        try {
                            dirUri = DocumentsContract.createDocument(treeContext.getContentResolver(), treeUri,
                                    DocumentsContract.Document.MIME_TYPE_DIR, nameDirectory);
                        } catch (Exception e) {
                            // directory could not be created
                        }
                        if (dirUri != null) {
                            docPictures = DocumentFile.fromTreeUri(treeContext, dirUri);
                        } else {
                            docPictures = null;
                        }
                    }
                }
                if (docPictures != null) {
                    return docPictures;
                }
            }
        }
        // new File drops the trailing separator again, so the returned File is the Pictures
        // directory itself.
        dirDefaultGallery = getDirPublicPictures(context, false) + File.separator;
        return new File(dirDefaultGallery);
    }

    // Starts the gallery crop activity for a square crop of photoPath, outputDimension pixels on
    // each side. The result comes back to the activity under the request code photoCropResult, and
    // getImageCroppedFromCamera reads it there. The stock gallery package is targeted when it is
    // installed, otherwise the gallery3d package.
    public static void cropImageFromCamera(Activity activity, String photoPath, int outputDimension, int photoCropResult) {
        boolean isAndroidGallery = UtilSystemAndroid.isAppInstalled(activity, "com.android.gallery", 0L);
        String package_name = isAndroidGallery ? "com.android.gallery" : "com.google.android.gallery3d";

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setClassName(package_name, "com.android.camera.CropImage");
        // A file: URI may not leave the app from API 24, so the file goes through this app's
        // FileProvider (authority = package name), and the crop app is granted reading it.
        intent.setData(FileProvider.getUriForFile(activity, activity.getPackageName(), new File(photoPath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // return-data asks the crop app to put the cropped bitmap into the result extras, where
        // getImageCroppedFromCamera reads it under "data".
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputDimension);
        intent.putExtra("outputY", outputDimension);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);

        activity.startActivityForResult(intent, photoCropResult);
    }

    // Two-pass decode: the first pass reads only the bounds, and the second decodes pixels
    // downsampled to the requested size. A width or height of 0 or less skips the first pass and
    // decodes at full size.
    public static Bitmap getBitmap(FileDescriptor fileDescriptor, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            // GET IMAGE DIMENSION:
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            // The larger requested side is used for both sides. So a 200x100 request fits the
            // image into 200x200, and a 1600x1200 image gets sample 8 and decodes to 200x150.
            int dimension = Math.max(width, height);

            // CALCULATE ROUND VALUE OF LOG (N) FOR BITMAP DECODER:
            options.inSampleSize = calculateInSampleSize(options, dimension, dimension);
        }

        // PERFORM DECODING:
        options.inJustDecodeBounds = false; // DECODE THE WHOLE AGAIN
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        return bitmap;
    }

    // With isSdCardStorage, the directory is built under the card root and is null when no card is
    // found. Otherwise it is the primary public directory. The Downloads and Pictures variants
    // follow the same rule.
    public static File getDirPublicDcim(Context context, boolean isSdCardStorage) {
        File dir;
        if (isSdCardStorage) {
            dir = getDirPublicFromSdCard(context, Environment.DIRECTORY_DCIM);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        return dir;
    }

    public static File getDirPublicDocuments() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getDirPublicDownloads(Context context, boolean isSdCardStorage) {
        File dir;
        if (isSdCardStorage) {
            dir = getDirPublicFromSdCard(context, Environment.DIRECTORY_DOWNLOADS);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        return dir;
    }

    /**
     * @return public directory with the given name on the sdcard, or null if no sdcard is found.
     */
    public static File getDirPublicFromSdCard(Context context, String name) {
        File rootSdCard = UtilFileAndroid.getRootDirSdCard(context);
        if (rootSdCard != null) {
            String dir = PrefKeys.appendAndBuild(new StringBuilder().append(rootSdCard.getAbsoluteFile()), File.separator, name);
            return new File(dir);
        }
        return null;
    }

    public static File getDirPublicPictures(Context context, boolean isSdCardStorage) {
        File dir;
        if (isSdCardStorage) {
            dir = getDirPublicFromSdCard(context, Environment.DIRECTORY_PICTURES);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        return dir;
    }

    // Collects candidate image folders. For the card, these are Pictures, DCIM, Downloads and
    // Documents under each non-internal storage-list entry, plus the card folders from the
    // getDirPublic helpers. For primary storage, they are the four public directories.
    public static ArrayList<File> getDirsImages(Context context, boolean isSdCardStorage) {
        ArrayList<File> listDirs = new ArrayList<>();

        File dir;
        if (isSdCardStorage) {
            try {
                List<StorageUtils.StorageInfo> resInfos = StorageUtils.getStorageList();
                String path;
                String sepa = File.separator;
                for (StorageUtils.StorageInfo item : resInfos) {
                    if (item.internal) {
                        continue;
                    }
                    path = item.path;
                    if (!path.endsWith(sepa)) {
                        path += sepa;
                    }
                    dir = new File(path + Environment.DIRECTORY_PICTURES);
                    listDirs.add(dir);

                    dir = new File(path + Environment.DIRECTORY_DCIM);
                    listDirs.add(dir);

                    dir = new File(path + Environment.DIRECTORY_DOWNLOADS);
                    listDirs.add(dir);

                    dir = new File(path + Environment.DIRECTORY_DOCUMENTS);
                    listDirs.add(dir);
                }
            } catch (Throwable tr) {
                // A failure while reading the storage list is only logged, and the card folders
                // below are still tried.
                Log.e(UtilImage.class.getSimpleName(), "getDirsImages: ", tr);
            }

            // These can repeat entries built from the storage list, and the pass at the end
            // removes the repeats. Each is skipped when no card is found.
            dir = getDirPublicPictures(context, true);
            if (dir != null) {
                listDirs.add(dir);
            }

            dir = getDirPublicDcim(context, true);
            if (dir != null) {
                listDirs.add(dir);
            }

            dir = getDirPublicDownloads(context, true);
            if (dir != null) {
                listDirs.add(dir);
            }
        } else {
            dir = getDirPublicPictures(context, false);
            listDirs.add(dir);

            dir = getDirPublicDcim(context, false);
            listDirs.add(dir);

            dir = getDirPublicDownloads(context, false);
            listDirs.add(dir);

            dir = getDirPublicDocuments();
            listDirs.add(dir);
        }

        // Keeps the first File for each absolute path and preserves insertion order.
        ArrayList<File> listResult = new ArrayList<>();
        for (File fileDir : listDirs) {
            if (!containsFile(listResult, fileDir)) {
                listResult.add(fileDir);
            }
        }

        return listResult;
    }

    public static BitmapDrawable getDrawable(Context context, Bitmap bitmap) {
        Resources resources = context.getResources();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        return bitmapDrawable;
    }

    // Returns the bitmap stored in the extras under "data", or null when there are no extras or no
    // such entry.
    public static Bitmap getImageCroppedFromCamera(Intent data) {
        Bitmap result = null;
        Bundle extra = data.getExtras();
        if (extra != null) {
            result = extra.getParcelable("data");
        }
        return result;
    }

    /**
     * Dapat digunakan untuk [String] path atau juga untuk [FileDescriptor] fileDescriptor.
     */
    public static int getOrientationFromExif(Object fileDescOrfilePath) {
        // Returns the EXIF orientation tag, or ORIENTATION_UNDEFINED in four cases: the argument
        // is neither a String nor a FileDescriptor, a descriptor is given below API 24, the tag is
        // absent, or reading fails. A read failure is logged.
        try {
            ExifInterface exifInterface = null;
            if (fileDescOrfilePath instanceof String) {
                String filePath = (String) fileDescOrfilePath;
                exifInterface = new ExifInterface(filePath);
            } else if (fileDescOrfilePath instanceof FileDescriptor) {
                FileDescriptor fileDescriptor = (FileDescriptor) fileDescOrfilePath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) /*24*/ {
                    exifInterface = new ExifInterface(fileDescriptor);
                }
            }
            if (exifInterface != null) {
                return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
        } catch (Throwable e) {
            Log.e(UtilImage.class.getSimpleName(), "getOrientationFromExif: param=" + fileDescOrfilePath, e);
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    // Looks only in the primary-storage gallery directory from createPathToDirGallery(context,
    // false), under the name from createFileNameMms. It checks a File directory directly and a
    // DocumentFile directory through UtilSdCard.findDocumentFile.
    public static boolean isMmsExistsInGallery(Context context, MmsAttachment mmSattachment) {
        Object pathObj = createPathToDirGallery(context, false);
        String nameFile;
        nameFile = createFileNameMms(mmSattachment);
        if (pathObj instanceof File) {
            File dir = (File) pathObj;
            File fileFound = new File(dir, nameFile);
            if (fileFound.exists()) {
                return true;
            }
        } else if (pathObj instanceof DocumentFile) {
            DocumentFile dir = (DocumentFile) pathObj;
            DocumentFile fileFound = UtilSdCard.findDocumentFile(dir, nameFile);
            if (fileFound != null) {
                return true;
            }
        }
        return false;
    }

    public static Bitmap loadThumbnail(Context context, Uri uri, int imageId, int width, int height) throws IOException {
        Bitmap bitmap;
        // Below API 29, the MediaStore thumbnail for imageId is fetched at MINI_KIND size. From
        // API 29, the uri is loaded at half the requested size, so 400x300 asks the resolver for
        // 200x150.
        boolean isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        if (isOldAndroid) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            Size thumbSize = new Size(width / 2, height / 2);
            bitmap = context.getContentResolver().loadThumbnail(uri, thumbSize, new CancellationSignal());
        }
        return bitmap;
    }

    // Recycles the drawable's bitmap only if it is not already recycled, then requests a GC. The
    // bitmap must not be drawn after this.
    public static void recycle(BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            }
        }
    }

    // Builds a rotation and/or mirror matrix for each EXIF orientation and returns a new bitmap.
    // ORIENTATION_NORMAL, UNDEFINED and unknown values return the same bitmap. On any error,
    // including OutOfMemoryError while making the copy, the original is returned after logging, so
    // callers cannot tell whether it was rotated. The input bitmap is not recycled.
    public static Bitmap rotateBitmapFromExif(Bitmap bitmap, int exifOrientation) {
        try {
            Matrix matrix = new Matrix();
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    matrix.setScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                // Each flip case combines a rotation with a horizontal mirror applied after it:
                // FLIP_VERTICAL is 180 then mirror, TRANSPOSE is 90 then mirror, and TRANSVERSE is
                // -90 then mirror.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE: {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSVERSE: {
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(-90);
                    break;
                }
                default: {
                    return bitmap;
                }
            }
            // filter true smooths the result. For the 90-degree cases the output width and height
            // are swapped, because createBitmap sizes the output from the transformed bounds.
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return resultBitmap;

        } catch (OutOfMemoryError tr) {
            Log.e(UtilImage.class.getSimpleName(), "rotateBitmapFromExif: ", tr);
        } catch (Throwable tr) {
            Log.e(UtilImage.class.getSimpleName(), "rotateBitmapFromExif: ", tr);
        }
        return bitmap;
    }

    /**
     * Perlakuan khusus pada rotasi ini adalah:<br/>
     * <li> Sumbu X (0.5) sama dengan sumbu Y (0.5) pula. Sehingga gambar diputar
     * pada poros YX, maka tidak ada pergeseran titik lokasi (posisi) pada bitmap
     * tersebut.
     */
    public static void rotateImageView(ImageView imageView, float degrees) {
        try {
            // Duration 0 with fillAfter true applies the rotation at once and keeps it after the
            // animation ends. Being a view animation, it leaves the view's layout bounds
            // unchanged.
            RotateAnimation rotate = new RotateAnimation(0, degrees,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(0);
            rotate.setFillAfter(true);
            imageView.startAnimation(rotate);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public static void rotateImageViewFromExif(ImageView imageView, int exifOrientation) {
        // Applies only the rotation part of each orientation, while rotateBitmapFromExif also
        // mirrors. FLIP_HORIZONTAL, NORMAL and unknown values leave the view untouched.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: {
                rotateImageView(imageView, 180f);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                rotateImageView(imageView, 180f);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                rotateImageView(imageView, 90f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                rotateImageView(imageView, 90f);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                rotateImageView(imageView, -90f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                rotateImageView(imageView, -90f);
                break;
            }
            default: {
                return;
            }
        }

    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float zoomLevel) {
        if (bitmap == null) {
            return bitmap;
        }
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        // zoomLevel acts as a scale factor that only enlarges: 1.5 turns 100x50 into 150x75.
        // Values of 1 or less return the bitmap unchanged. New sizes are truncated toward zero.
        if (zoomLevel > 1) {

            int newWidth = (int) (bitmap.getWidth() * zoomLevel);
            int newHeight = (int) (bitmap.getHeight() * zoomLevel);
            // The scaled copy is a new bitmap, and the original is not recycled here.
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    public static void setImageViewSize(ImageView imageView, int width, int height) {
        try {
            // Width and height are pixel sizes or the MATCH_PARENT/WRAP_CONTENT constants.
            // requestLayout makes the new size take effect.
            imageView.setLayoutParams(new TableRow.LayoutParams(width, height));
            imageView.requestLayout();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

    }

    // Decodes through the matching getBitmap overload and wraps the result. A failed decode yields
    // a drawable holding no bitmap.
    public static BitmapDrawable getDrawable(Context context, byte[] bytes, int width) {
        Bitmap bitmap = getBitmap(bytes, width);
        BitmapDrawable bitmapDrawable = getDrawable(context, bitmap);
        return bitmapDrawable;
    }

    public static BitmapDrawable getDrawable(Context context, String filePath, int width, int height) {
        Bitmap bitmap = getBitmap(filePath, width, height);
        BitmapDrawable bitmapDrawable = getDrawable(context, bitmap);
        return bitmapDrawable;
    }

    public static BitmapDrawable getDrawable(Context context, byte[] bytes, int width, int height) {
        Bitmap bitmap = getBitmap(bytes, width, height);
        BitmapDrawable bitmapDrawable = getDrawable(context, bitmap);
        return bitmapDrawable;
    }

    // The drawable is detached from the view before its bitmap is recycled, so the view does not
    // draw a recycled bitmap. Precondition: the view's drawable must be a BitmapDrawable, because
    // it is cast without a check.
    public static void recycle(ImageView imageView) {
        if (imageView.getDrawable() != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            imageView.setImageDrawable(null);
            recycle(bitmapDrawable);
        }
    }

    // Same two-pass decode as the FileDescriptor overload, reading the file twice. A path that
    // cannot be decoded gives null.
    public static Bitmap getBitmap(String pathImage, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (width > 0 && height > 0) {
            // GET IMAGE DIMENSION:
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathImage, options);

            int dimension = Math.max(width, height);

            // CALCULATE ROUND VALUE OF LOG (N) FOR BITMAP DECODER:
            options.inSampleSize = calculateInSampleSize(options, dimension, dimension);
        }

        // PERFORM DECODING:
        options.inJustDecodeBounds = false; // DECODE THE WHOLE AGAIN
        Bitmap bitmap = BitmapFactory.decodeFile(pathImage, options);

        return bitmap;
    }

    // Always runs the bounds pass, with no check on width and height, and fits the image into a
    // square of the larger of the two.
    public static Bitmap getBitmap(byte[] imageBytes, int width, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // GET IMAGE DIMENSION:
        options.inJustDecodeBounds = true;
        int byteLen = imageBytes.length;
        BitmapFactory.decodeByteArray(imageBytes, 0, byteLen, options);

        int dimension = Math.max(width, height);

        // CALCULATE ROUND VALUE OF LOG (N) FOR BITMAP DECODER:
        options.inSampleSize = calculateInSampleSize(options, dimension, dimension);

        // PERFORM DECODING:
        options.inJustDecodeBounds = false; // DECODE THE WHOLE AGAIN
        Bitmap bmImage = BitmapFactory.decodeByteArray(imageBytes, 0, byteLen, options);

        return bmImage;
    }

    /**
     * Decodes the image scaled down so that it fits into a square of the given width.
     */
    public static Bitmap getBitmap(byte[] imageBytes, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // GET IMAGE DIMENSION:
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        // CALCULATE ROUND VALUE OF LOG (N) FOR BITMAP DECODER:
        options.inSampleSize = calculateInSampleSize(options, width, width);
        // PERFORM DECODING:
        options.inJustDecodeBounds = false; // DECODE THE WHOLE AGAIN
        Bitmap bmPict = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        return bmPict;
    }
}
