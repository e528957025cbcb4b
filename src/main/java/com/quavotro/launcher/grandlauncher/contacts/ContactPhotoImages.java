/*
 * Bitmap helpers for contact photos. preview decodes a file down-sampled by sample and rotated or
 * mirrored by orientation according to its EXIF tag. thumbnail center-crops a bitmap to a square,
 * and export draws a chosen crop into a square JPEG no larger than 512 pixels or the given contact
 * limit. None of the methods keep state, and bitmaps they create but do not return are recycled
 * before they return.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.ErrorReporter;

public final class ContactPhotoImages {
    /**
     * Upper bound in pixels on an exported photo's side; ContactPhotoStore.maximumSize also caps
     * the provider's limit to it.
     */
    public static final int MAXIMUM_PHOTO_SIZE = 512;

    private ContactPhotoImages() {
    }

    /**
     * The side is the smallest of the contact limit, MAXIMUM_PHOTO_SIZE and the crop's shorter
     * edge; for example, a limit of 720 with a 300x400 crop gives 300. An empty crop or a limit
     * below 1 reports an error and writes nothing. The crop is scaled in each direction to fill
     * the square.
     */
    public static void export(Bitmap source, Rect crop, int contactMaximum, File output) throws IOException {
        int size = Math.min(Math.min(contactMaximum, MAXIMUM_PHOTO_SIZE), Math.min(crop.width(), crop.height()));
        if (size < 1) {
            ErrorReporter.report("Nieprawid\u0142owy kadr zdj\u0119cia");
            return;
        }
        Bitmap output_bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(output_bitmap);
            // White is painted first so transparent source pixels end up white, since JPEG stores
            // no alpha.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, crop, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!output_bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                    throw new IOException("Nie uda\u0142o si\u0119 zakodowa\u0107 zdj\u0119cia");
                }
            }
        } finally {
            // The temporary bitmap is recycled on every exit, including a compression or write
            // failure.
            output_bitmap.recycle();
        }
    }

    /**
     * Builds the transform for an EXIF orientation value; normal, undefined or unknown values give
     * the identity matrix.
     */
    public static Matrix orientation(int value) {
        Matrix matrix = new Matrix();
        switch (value) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose and transverse combine a quarter turn with a horizontal mirror applied
                // after the rotation.
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270f);
                break;
            default:
                break;
        }
        return matrix;
    }

    public static Bitmap preview(File source) throws IOException {
        return preview(source, 1024);
    }

    /**
     * Decodes in two passes. The first reads only the dimensions so sample can pick a power-of-two
     * reduction for the longer side, and the second decodes the pixels. Returns null after
     * reporting when the file is not a decodable image.
     */
    public static Bitmap preview(File source, int maximum) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            ErrorReporter.report("Nieobs\u0142ugiwany lub uszkodzony obraz");
            return null;
        }
        bounds.inSampleSize = sample(bounds.outWidth, bounds.outHeight, maximum);
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), bounds);
        if (decoded == null) {
            ErrorReporter.report("Nie uda\u0142o si\u0119 odczyta\u0107 obrazu");
            return null;
        }
        // Orientation is read from the file itself; a missing tag counts as normal, so the bitmap
        // comes back untransformed.
        ExifInterface exif = new ExifInterface(source);
        int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = orientation(value);
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap may hand back the same instance when no transform is needed, so the decoded
        // bitmap is recycled only when a new one was made.
        if (oriented != decoded) {
            decoded.recycle();
        }
        return oriented;
    }

    /**
     * Doubles the factor until the longer side divided by it is at most maximum; for example,
     * 4000x3000 with 1024 goes 4000, 2000, 1000 and gives factor 4. The 1<<29 cap ends the loop
     * before the shift overflows when maximum is zero or negative.
     */
    public static int sample(int width, int height, int maximum) {
        int factor = 1;
        int dimension = Math.max(width, height);
        while (dimension / factor > maximum && factor < 1 << 29) {
            factor <<= 1;
        }
        return factor;
    }

    /**
     * Center-crops the largest square and scales it down to at most size; for example, 300x200
     * with size 100 takes the square at left 50, top 0 and draws it into 100x100. A source that is
     * already a square no larger than size is returned itself, so callers must not recycle both.
     */
    public static Bitmap thumbnail(Bitmap source, int size) {
        int square = Math.min(source.getWidth(), source.getHeight());
        int output_size = Math.min(square, size);
        if (source.getWidth() == output_size && source.getHeight() == output_size) {
            return source;
        }
        Bitmap thumbnail = Bitmap.createBitmap(output_size, output_size, Bitmap.Config.ARGB_8888);
        int left = (source.getWidth() - square) / 2;
        int top = (source.getHeight() - square) / 2;
        new Canvas(thumbnail).drawBitmap(source, new Rect(left, top, left + square, top + square),
                new Rect(0, 0, output_size, output_size),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumbnail;
    }
}
