/*
 * Reads and writes contact photos through the Android contacts provider. find resolves a contact
 * from a lookup key, a contact id or a phone number into a Contact. targets lists that contact's
 * writable raw contacts and whether each already has a photo row. save and delete first run
 * validateTarget, which re-resolves the contact by lookup and requires the raw id to still be
 * among its targets; then they write the display photo or remove the photo data rows. Reading
 * needs READ_CONTACTS, and writing needs WRITE_CONTACTS as well.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ErrorReporter;

public final class ContactPhotoStore {
    public static final String EXTRA_LOOKUP = "com.quavotro.contact.photo.lookup";

    private ContactPhotoStore() {
    }

    /**
     * find checks this before any query, so without READ_CONTACTS every lookup yields null.
     */
    public static boolean canRead(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes the raw contact's photo data rows once validateTarget confirms it is still a
     * writable raw contact of the same contact.
     */
    public static void delete(Context context, Contact contact, long rawId) throws IOException {
        validateTarget(context, contact, rawId);
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, photoSelection(),
                photoArgs(rawId));
    }

    /**
     * Sources are tried in order: a non-empty lookup key, then a positive id, then a phone number,
     * and only the first one present is used. Returns null without permission, when nothing
     * resolves, or when the contact row is gone.
     */
    public static Contact find(Context context, long contactId, String lookupKey, String phoneNumber) {
        if (!canRead(context)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri lookup = null;
        if (!TextUtils.isEmpty(lookupKey)) {
            lookup = ContactsContract.Contacts.lookupContact(resolver, Uri.parse(lookupKey));
        } else if (contactId > 0) {
            lookup = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            // Phone lookup can return several rows. Only rows whose stored number passes
            // sameNumber count, and if those belong to two different contacts the match is
            // ambiguous and null is returned.
            Uri filter = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            try (Cursor matches = resolver.query(filter,
                    new String[]{ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.NUMBER},
                    null, null, null)) {
                long resolved = -1;
                while (matches != null && matches.moveToNext()) {
                    if (!sameNumber(context, phoneNumber, matches.getString(1))) {
                        continue;
                    }
                    long candidate = matches.getLong(0);
                    if (resolved != -1 && resolved != candidate) {
                        return null;
                    }
                    resolved = candidate;
                }
                // With no confirmed match, resolved stays -1 and lookup stays null.
                if (resolved > 0) {
                    lookup = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, resolved);
                }
            }
        }
        if (lookup == null) {
            return null;
        }
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
        };
        try (Cursor contacts = resolver.query(lookup, projection, null, null, null)) {
            if (contacts == null || !contacts.moveToFirst()) {
                return null;
            }
            long id = contacts.getLong(0);
            // The stored lookup is the full lookup URI string, not the bare key, which is the form
            // find accepts again as lookupKey through Uri.parse.
            Uri uri = ContactsContract.Contacts.getLookupUri(id, contacts.getString(1));
            return new Contact(id, uri == null ? null : uri.toString(), uri(contacts.getString(2)),
                    uri(contacts.getString(3)), contacts.getString(4));
        }
    }

    /**
     * Uses the provider's reported maximum display photo side, capped at MAXIMUM_PHOTO_SIZE; a
     * missing cursor or a non-positive value falls back to MAXIMUM_PHOTO_SIZE.
     */
    public static int maximumSize(Context context) {
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return Math.min(ContactPhotoImages.MAXIMUM_PHOTO_SIZE, cursor.getInt(0));
            }
        }
        return ContactPhotoImages.MAXIMUM_PHOTO_SIZE;
    }

    /**
     * Arguments in the order photoSelection expects: the raw contact id, then the photo MIME type.
     */
    private static String[] photoArgs(long rawId) {
        return new String[]{Long.toString(rawId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
    }

    /**
     * Selects the photo data rows of one raw contact; delete, save and targets all use it.
     */
    private static String photoSelection() {
        return ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
    }

    /**
     * Normalized numbers that are equal match directly. Otherwise both are parsed with the SIM
     * country, or the locale country when no SIM country is available, and only an exact match
     * counts as a match. A parse failure counts as no match.
     */
    private static boolean sameNumber(Context context, String expected, String actual) {
        if (TextUtils.isEmpty(actual)) {
            return false;
        }
        String left = PhoneNumberUtils.normalizeNumber(expected);
        String right = PhoneNumberUtils.normalizeNumber(actual);
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return false;
        }
        if (left.equals(right)) {
            return true;
        }
        // The locale country is the fallback region; a non-empty SIM country replaces it, and the
        // region is upper-cased before both numbers are parsed.
        String region = Locale.getDefault().getCountry();
        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && !TextUtils.isEmpty(telephony.getSimCountryIso())) {
            region = telephony.getSimCountryIso();
        }
        try {
            PhoneNumberUtil comparer = PhoneNumberUtil.getInstance();
            return comparer.isNumberMatch(
                    comparer.parse(left, region.toUpperCase(Locale.ROOT)),
                    comparer.parse(right, region.toUpperCase(Locale.ROOT))) == PhoneNumberUtil.MatchType.EXACT_MATCH;
        } catch (NumberParseException exception) {
            return false;
        }
    }

    /**
     * Validates the target, then copies the file's bytes unchanged into the raw contact's display
     * photo through a read-write descriptor; no re-encoding happens here.
     */
    public static void save(Context context, Contact contact, long rawId, File source)
            throws IOException {
        validateTarget(context, contact, rawId);
        Uri display = Uri.withAppendedPath(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, rawId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try (AssetFileDescriptor descriptor =
                     context.getContentResolver().openAssetFileDescriptor(display, "rw")) {
            if (descriptor == null) {
                throw new IOException("Nie mo\u017cna otworzy\u0107 zdj\u0119cia kontaktu do zapisu");
            }
            try (OutputStream output = descriptor.createOutputStream();
                 FileInputStream input = new FileInputStream(source)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
        }
        // Mark the written photo as primary, retrying until the provider has stored its row.
        for (int attempt = 0; attempt < 20; attempt++) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
            if (context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
                    photoSelection(), photoArgs(rawId)) > 0) {
                return;
            }
            try {
                // Twenty attempts 50 ms apart give the provider about one second before the loop
                // gives up.
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before throwing, so callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Przerwano zapis zdj\u0119cia", exception);
            }
        }
        // Running out of attempts is only reported: the method returns normally, and the photo
        // bytes have already been written.
        ErrorReporter.report("Provider nie potwierdzi\u0142 zapisu zdj\u0119cia kontaktu");
    }

    /**
     * Lists the contact's raw contacts that are neither deleted nor read-only, with one extra
     * query per row to check for a photo data row; an empty list means nothing is writable.
     */
    public static List<Target> targets(Context context, Contact contact) {
        List<Target> values = new ArrayList<>();
        try (Cursor rows = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                        + ContactsContract.RawContacts.DELETED + "=0 AND "
                        + ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY + "=0",
                new String[]{Long.toString(contact.id)}, null)) {
            while (rows != null && rows.moveToNext()) {
                long rawId = rows.getLong(0);
                boolean hasPhoto;
                try (Cursor photos = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data._ID}, photoSelection(), photoArgs(rawId),
                        null)) {
                    hasPhoto = photos != null && photos.moveToFirst();
                }
                values.add(new Target(rawId, rows.getString(1), hasPhoto));
            }
        }
        return values;
    }

    private static Uri uri(String value) {
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    /**
     * Throws SecurityException without WRITE_CONTACTS. Otherwise it re-resolves the contact by its
     * lookup alone, so a deleted contact or an empty lookup ends in IOException, as does a raw id
     * that is no longer among the writable targets.
     */
    private static void validateTarget(Context context, Contact contact, long rawId)
            throws IOException {
        if (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Brak uprawnienia do zapisu kontakt\u00f3w");
        }
        Contact current = find(context, -1, contact.lookup, null);
        if (current != null) {
            for (Target target : targets(context, current)) {
                if (target.rawId == rawId) {
                    return;
                }
            }
        }
        ErrorReporter.report("Kontakt lub jego konto zapisu s\u0105 ju\u017c niedost\u0119pne");
        throw new IOException("Kontakt lub jego konto zapisu s\u0105 ju\u017c niedost\u0119pne");
    }

    /**
     * Snapshot of one contact row; lookup holds the full lookup URI string, and each photo field
     * is null when the provider has no value.
     */
    public static final class Contact {
        public final long id;
        public final String lookup;
        public final Uri photo;
        public final String name;
        public final Uri thumbnail;

        /**
         * Takes the thumbnail before the photo, matching the column order find reads.
         */
        public Contact(long id, String lookup, Uri thumbnail, Uri photo, String name) {
            this.id = id;
            this.lookup = lookup;
            this.thumbnail = thumbnail;
            this.photo = photo;
            this.name = name;
        }
    }

    /**
     * One writable raw contact: its id, its account name and whether a photo data row existed when
     * targets ran.
     */
    public static final class Target {
        public final String account;
        public final boolean hasPhoto;
        public final long rawId;

        public Target(long rawId, String account, boolean hasPhoto) {
            this.rawId = rawId;
            this.account = account;
            this.hasPhoto = hasPhoto;
        }
    }
}
