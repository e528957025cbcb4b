package com.quavotro.grandphone;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Przygotowuje miniaturę kontaktu do wysyłki przez Binder AIDL.
 */
public final class ContactPhotoTransfer {
    private static final String TAG = "ZdjeciePrzezAidl";

    public static final int MAXIMUM_SIZE = 512;

    public static final int MAXIMUM_BYTES = 128 * 1024;

    private ContactPhotoTransfer() {
    }

    public static Bitmap decode(byte[] bytes, int requestedSize) {
        // Rejects empty input, anything over 128 KiB and a size below 1 before any decoding. Only
        // the header is read first, so an oversized image is refused without allocating its
        // pixels.
        if (bytes == null || bytes.length == 0 || bytes.length > MAXIMUM_BYTES || requestedSize < 1) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The bound is the smaller of the caller's size and 512. An image larger on either side
        // returns null; it is not scaled down.
        int limit = Math.min(requestedSize, MAXIMUM_SIZE);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > limit || bounds.outHeight > limit) return null;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    /**
     * Returns the name, whether a photo exists and a version string, or null when the contact row
     * or its photo data row cannot be read. Callers compare versions to decide whether the
     * thumbnail must be rebuilt.
     */
    private static Bundle describe(Context context, Uri contactUri, int requestedSize) {
        Cursor contact = context.getContentResolver().query(contactUri, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_FILE_ID,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                ContactsContract.Contacts.PHOTO_URI
        }, null, null, null);
        if (contact == null) return null;
        try {
            if (!contact.moveToFirst()) return null;
            long photoId = contact.getLong(2);
            long updatedAt = contact.getLong(4);
            // A photo counts as present when either a photo row id or a photo URI is set.
            boolean hasThumbnail = photoId != 0 || !TextUtils.isEmpty(contact.getString(5));
            long dataVersion = 0;
            if (photoId != 0) {
                Cursor version = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.DATA_VERSION}, ContactsContract.Data._ID + "=?",
                        new String[]{Long.toString(photoId)}, null);
                if (version == null) return null;
                try {
                    if (!version.moveToFirst()) return null;
                    dataVersion = version.getLong(0);
                } finally {
                    version.close();
                }
            }

            Bundle described = new Bundle();
            described.putString("name", contact.getString(0));
            described.putBoolean("hasPhoto", hasThumbnail);
            // An empty version marks a missing timestamp and never matches a stored one. Otherwise
            // the version includes every field that can change the thumbnail, plus the requested
            // size, e.g. photo id 17, file id 0, data version 3, timestamp 42 and size 96 end in
            // ":17:0:3:42:96".
            described.putString("version", updatedAt == 0 ? ""
                    : "2:" + contactUri + ":" + contact.getString(1) + ":" + photoId + ":"
                    + contact.getLong(3) + ":" + dataVersion + ":" + updatedAt + ":" + requestedSize);
            return described;
        } finally {
            contact.close();
        }
    }

    /**
     * Returns a URI only for an unambiguous match. Lookup rows are filtered by sameNumber. A given
     * lookup key must then resolve to one of those contacts; without a key exactly one contact
     * must match. Anything else returns null.
     */
    private static Uri find(Context context, String lookupKey, String phoneNumber) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        HashSet<Long> contactIds = new HashSet<>();
        try (Cursor matches = context.getContentResolver().query(lookup, new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER
        }, null, null, null)) {
            // A null cursor throws, so callers report an error instead of "missing".
            if (matches == null) throw new IllegalStateException("Dostawca kontaktów nie zwrócił wyniku");
            while (matches.moveToNext()) {
                if (sameNumber(context, phoneNumber, matches.getString(1))) {
                    contactIds.add(matches.getLong(0));
                }
            }
        }

        if (!TextUtils.isEmpty(lookupKey)) {
            Uri preferredContact = Uri.parse(lookupKey);
            if (!"content".equals(preferredContact.getScheme())
                    || !"com.android.contacts".equals(preferredContact.getAuthority())
                    || !preferredContact.getPath().startsWith("/contacts/lookup/")) return null;
            Uri resolvedContact = ContactsContract.Contacts.lookupContact(context.getContentResolver(), preferredContact);
            return resolvedContact != null
                    && contactIds.contains(ContentUris.parseId(resolvedContact))
                    ? resolvedContact : null;
        }

        // Two or more contacts sharing the number give null rather than an arbitrary pick.
        return contactIds.size() == 1
                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactIds.iterator().next()) : null;
    }

    /**
     * Returns a square JPEG of at most requestedSize, capped at 512, pixels per side and at most
     * 128 KiB, or null on any failure, including missing permission. Class-level synchronized
     * makes this run one call at a time, together with readShortcut.
     */
    public static synchronized byte[] read(Context context, String lookupKey, String phoneNumber,
                                           int requestedSize) {
        if (TextUtils.isEmpty(phoneNumber)
                || requestedSize < 1
                || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return null;

        Bitmap source = null;
        Bitmap target = null;
        try {
            Uri contactUri = find(context, lookupKey, phoneNumber);
            if (contactUri == null) return null;

            // Najpierw odczyt samych wymiarów, żeby dobrać próbkowanie przed pełnym dekodowaniem.
            requestedSize = Math.min(requestedSize, MAXIMUM_SIZE);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes the first one.
            try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, true)) {
                if (input == null) return null;
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;

            int sampleSize = 1;
            // Doubles the sample size while the longer side exceeds twice the target. For example,
            // a 3000 px side with target 256 gives 8, decoding at 375 px, which is then scaled
            // down with filtering.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > requestedSize * 2) {
                sampleSize <<= 1;
            }
            bounds.inSampleSize = sampleSize;
            bounds.inJustDecodeBounds = false;
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, true)) {
                if (input == null) return null;
                source = BitmapFactory.decodeStream(input, null, bounds);
            }
            if (source == null) return null;

            // Kwadratowe przycięcie ze środka zdjęcia.
            int side = Math.min(source.getWidth(), source.getHeight());
            // Never upscales: a 100x150 source gives a 100x100 result even when 256 is requested.
            int outputSide = Math.min(side, requestedSize);
            target = Bitmap.createBitmap(outputSide, outputSide, Bitmap.Config.ARGB_8888);
            // Largest centred square; e.g. 375x250 gives side 250 and a crop from x 62 to 312.
            Rect crop = new Rect((source.getWidth() - side) / 2, (source.getHeight() - side) / 2,
                    (source.getWidth() - side) / 2 + side, (source.getHeight() - side) / 2 + side);
            Canvas canvas = new Canvas(target);
            canvas.drawColor(Color.WHITE); // JPEG nie zachowuje przezroczystości.
            canvas.drawBitmap(source, crop, new Rect(0, 0, outputSide, outputSide),
                    new Paint(Paint.FILTER_BITMAP_FLAG));

            // Lower qualities are tried only while the output exceeds 128 KiB. If quality 45 still
            // does not fit, the result is null.
            int[] qualities = {85, 65, 45};
            for (int quality : qualities) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                if (target.compress(Bitmap.CompressFormat.JPEG, quality, compressed)
                        && compressed.size() <= MAXIMUM_BYTES) {
                    return compressed.toByteArray();
                }
            }
            return null;
        } catch (Exception | OutOfMemoryError exception) {
            Log.w(TAG, "Nie udało się przygotować zdjęcia kontaktu do udostępnienia", exception);
            return null;
        } finally {
            // Both bitmaps are recycled on every path, including early returns and caught errors.
            if (source != null) source.recycle();
            if (target != null) target.recycle();
        }
    }

    /**
     * The "status" is one of "denied", "missing", "unchanged", "ok" or "error". "unchanged" skips
     * reading the photo. "ok" adds name, hasPhoto, version and photo, which is null when there is
     * no photo.
     */
    public static synchronized Bundle readShortcut(Context context, String lookupKey,
                                                   String phoneNumber, int requestedSize,
                                                   String currentVersion) {
        Bundle result = new Bundle();
        // Every early return that sets no other status reports "error".
        result.putString("status", "error");
        try {
            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                result.putString("status", "denied");
                return result;
            }
            if (TextUtils.isEmpty(phoneNumber) || requestedSize < 1) return result;

            Uri contactUri = find(context, lookupKey, phoneNumber);
            if (contactUri == null) {
                result.putString("status", "missing");
                return result;
            }

            requestedSize = Math.min(requestedSize, MAXIMUM_SIZE);
            Bundle described = describe(context, contactUri, requestedSize);
            if (described == null) return result;
            String version = described.getString("version", "");
            // An empty version never counts as unchanged, so such contacts are always read again.
            if (!version.isEmpty() && version.equals(currentVersion)) {
                described.putString("status", "unchanged");
                return described;
            }

            byte[] photo = described.getBoolean("hasPhoto")
                    ? read(context, lookupKey, phoneNumber, requestedSize) : null;
            // A contact that has a photo but yields no bytes is an error, not "ok" without a
            // photo.
            if (described.getBoolean("hasPhoto") && photo == null) return result;

            // Describe and resolve again after the read. If the number now maps elsewhere, or the
            // version or name changed meanwhile, the photo may not match the returned data, so
            // this is an error.
            Bundle afterRead = describe(context, contactUri, requestedSize);
            Uri reboundContact = find(context, lookupKey, phoneNumber);
            if (afterRead == null || !contactUri.equals(reboundContact)
                    || !version.equals(afterRead.getString("version", ""))
                    || !Objects.equals(described.getString("name"), afterRead.getString("name"))) {
                return result;
            }
            // Checked again because the permission can be revoked while the photo is read.
            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                result.putString("status", "denied");
                return result;
            }

            afterRead.putString("status", "ok");
            afterRead.putByteArray("photo", photo);
            return afterRead;
        } catch (SecurityException securityException) {
            result.putString("status", "denied");
            Log.w(TAG, "Odebrano dostęp do skrótu kontaktu", securityException);
            return result;
        } catch (Exception | OutOfMemoryError exception) {
            Log.w(TAG, "Nie udało się odczytać wersji skrótu kontaktu", exception);
            return result;
        }
    }

    /**
     * Exact match of the normalized numbers first. Otherwise both are parsed with the SIM country,
     * or the locale country when the SIM gives none. Only a compare result of 5 counts as equal; a
     * parse failure gives false.
     */
    private static boolean sameNumber(Context context, String expectedNumber, String actualNumber) {
        String normalizedExpected = PhoneNumberUtils.normalizeNumber(expectedNumber);
        String normalizedActual = PhoneNumberUtils.normalizeNumber(actualNumber);
        if (TextUtils.isEmpty(normalizedExpected) || TextUtils.isEmpty(normalizedActual)) return false;
        if (normalizedExpected.equals(normalizedActual)) return true;

        String defaultRegion = Locale.getDefault().getCountry();
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && !TextUtils.isEmpty(manager.getSimCountryIso())) {
            defaultRegion = manager.getSimCountryIso();
        }
        try {
            PhoneNumberUtil comparer = PhoneNumberUtil.getInstance();
            return comparer.isNumberMatch(
                    comparer.parse(normalizedExpected, defaultRegion.toUpperCase(Locale.ROOT)),
                    comparer.parse(normalizedActual, defaultRegion.toUpperCase(Locale.ROOT)))
                    == PhoneNumberUtil.MatchType.EXACT_MATCH;
        } catch (NumberParseException ignored) {
            Log.w(TAG, "Nie udało się jednoznacznie porównać numerów kontaktu");
            return false;
        }
    }
}
