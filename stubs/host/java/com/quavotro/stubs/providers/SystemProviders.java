// Stand-in for the Android host's Contacts, SMS/MMS, CallLog and MediaStore providers, for runs
// under Robolectric, which has none of them. It keeps in SQLite what the app and the tests write
// through ContentResolver and answers the app's own queries from those rows; it makes up nothing.
package com.quavotro.stubs.providers;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One provider for the authorities in AUTHORITIES. Each raw contact is its own contact (the
 * contact id is the raw contact id). A phone number matches a filter or phone lookup by its last
 * seven digits, as Android's loose match does. Contact photos, MMS parts and images are files in
 * the cache folder, opened through their content URIs; a photo written to a raw contact's
 * display_photo gives the contact its photo row. An image that names another app as its owner
 * (owner_package_name) is deleted only after the user allows MediaStore.createDeleteRequest.
 */
public class SystemProviders extends ContentProvider {
    public static final String AUTHORITIES = "com.android.contacts;sms;mms;mms-sms;call_log;media";
    /** The system's screen that asks the user to allow a MediaStore delete request. */
    public static final String ACTION_DELETE_REQUEST = "com.quavotro.stubs.providers.action.DELETE_REQUEST";

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
    private static final String PHOTO_ROW = "raw_contact_id=? AND mimetype=?";
    private static final String NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)";
    /** Message types (SMS) and boxes (MMS) by their index, as in the URIs content://sms/inbox... */
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox", "failed");

    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                    + " account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
                    + " mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                    + " data_version INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                    + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,"
                    + " data14 TEXT, data15 BLOB, min_match TEXT)",
            "CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN UPDATE raw_contacts"
                    + " SET contact_last_updated_timestamp=" + NOW + " WHERE _id=NEW.raw_contact_id; END",
            "CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN UPDATE data SET data_version=data_version+1"
                    + " WHERE _id=NEW._id; UPDATE raw_contacts SET contact_last_updated_timestamp=" + NOW
                    + " WHERE _id=NEW.raw_contact_id; END",
            "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN UPDATE raw_contacts"
                    + " SET contact_last_updated_timestamp=" + NOW + " WHERE _id=OLD.raw_contact_id; END",
            "CREATE VIEW view_contacts AS SELECT *,"
                    + " CASE WHEN photo_file_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id"
                    + " || '/photo' END AS photo_thumb_uri,"
                    + " CASE WHEN photo_file_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id"
                    + " || '/display_photo' END AS photo_uri"
                    + " FROM (SELECT _id, '0r' || _id AS lookup, contact_last_updated_timestamp,"
                    + " (SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + NAME + "') AS display_name,"
                    + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + PHONE + "') AS has_phone_number,"
                    + " (SELECT _id FROM data WHERE raw_contact_id=r._id AND mimetype='" + PHOTO + "') AS photo_id,"
                    + " (SELECT data14 FROM data WHERE raw_contact_id=r._id AND mimetype='" + PHOTO + "') AS photo_file_id"
                    + " FROM raw_contacts r WHERE deleted=0)",
            "CREATE VIEW view_data AS SELECT d.*, c.display_name, c.lookup, c.has_phone_number, c.photo_id,"
                    + " c.photo_file_id, c.photo_uri, c.photo_thumb_uri FROM data d JOIN view_contacts c ON c._id=d.contact_id",
            "CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype='" + PHONE + "'",
            "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, data1 AS number, data4 AS normalized_number,"
                    + " data2 AS type, display_name, lookup, photo_uri, photo_thumb_uri, min_match FROM view_phones",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER"
                    + " DEFAULT -1, type INTEGER DEFAULT 1, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER"
                    + " DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER"
                    + " DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                    + " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER,"
                    + " rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                    + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
                    + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT,"
                    + " text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                    + " _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                    + " address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
                    + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, is_read INTEGER, name TEXT,"
                    + " numbertype INTEGER, numberlabel TEXT, normalized_number TEXT)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT,"
                    + " relative_path TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER,"
                    + " is_pending INTEGER DEFAULT 0, owner_package_name TEXT)",
            "CREATE VIEW view_images AS SELECT * FROM images WHERE is_pending=0",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)",
    };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_PHOTO = 3, DATA = 4, DATA_ID = 5,
            PHONES = 6, PHONES_FILTER = 7, PHONE_LOOKUP = 8, CONTACTS = 9, CONTACT = 10, CONTACT_LOOKUP = 11,
            CONTACT_PHOTO = 12, SMS = 13, SMS_ID = 14, SMS_BOX = 15, MMS = 16, MMS_ID = 17, MMS_PARTS = 18,
            MMS_BOX = 19, MMS_PART = 20, MMS_MSG_PART = 21, MMS_ADDR = 22, CALLS = 23, CALL = 24, IMAGES = 25,
            IMAGE = 26, THREAD_ID = 27, MMS_BOX_ID = 28;

    static {
        String contacts = ContactsContract.AUTHORITY;
        MATCHER.addURI(contacts, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(contacts, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(contacts, "raw_contacts/#/display_photo", RAW_CONTACT_PHOTO);
        MATCHER.addURI(contacts, "data", DATA);
        MATCHER.addURI(contacts, "data/#", DATA_ID);
        MATCHER.addURI(contacts, "data/phones", PHONES);
        MATCHER.addURI(contacts, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(contacts, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(contacts, "contacts", CONTACTS);
        MATCHER.addURI(contacts, "contacts/#", CONTACT);
        MATCHER.addURI(contacts, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(contacts, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(contacts, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(contacts, "contacts/#/display_photo", CONTACT_PHOTO);
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "part", MMS_PARTS);
        MATCHER.addURI("mms", "*", MMS_BOX);
        MATCHER.addURI("mms", "part/#", MMS_PART);
        MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "*/#", MMS_BOX_ID);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
    }

    private SQLiteDatabase db;
    private File files;

    /**
     * Where a URI reads and writes: the table written (null: read only), the table or view read,
     * and a column the URI fixes to a value (a selection on every access, a value on insert).
     */
    private static final class Target {
        final String table;
        final String read;
        final String column;
        final String value;

        Target(String table, String read, String column, String value) {
            this.table = table;
            this.read = read;
            this.column = column;
            this.value = value;
        }
    }

    @Override
    public boolean onCreate() {
        files = new File(getContext().getCacheDir(), "system-providers");
        files.mkdirs();
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: return new Target("raw_contacts", "raw_contacts", null, null);
            case RAW_CONTACT: return new Target("raw_contacts", "raw_contacts", "_id", s.get(1));
            case DATA: return new Target("data", "view_data", null, null);
            case DATA_ID: return new Target("data", "view_data", "_id", s.get(1));
            case PHONES: return new Target(null, "view_phones", null, null);
            case PHONES_FILTER: return new Target(null, "view_phones", "min_match", minMatch(s.get(3)));
            case PHONE_LOOKUP: return new Target(null, "view_phone_lookup", "min_match", minMatch(s.get(1)));
            case CONTACTS: return new Target(null, "view_contacts", null, null);
            case CONTACT: return new Target(null, "view_contacts", "_id", s.get(1));
            case CONTACT_LOOKUP: return new Target(null, "view_contacts", "lookup", s.get(2));
            case SMS: return new Target("sms", "sms", null, null);
            case SMS_ID: return new Target("sms", "sms", "_id", s.get(0));
            case SMS_BOX: return box("sms", "type", SMS_BOXES.indexOf(s.get(0)));
            case MMS: return new Target("pdu", "pdu", null, null);
            case MMS_ID: return new Target("pdu", "pdu", "_id", s.get(0));
            case MMS_BOX: return box("pdu", "msg_box", MMS_BOXES.indexOf(s.get(0)));
            case MMS_BOX_ID: return new Target("pdu", "pdu", "_id", s.get(1));
            case MMS_PARTS: return new Target("part", "part", null, null);
            case MMS_PART: return new Target("part", "part", "_id", s.get(1));
            case MMS_MSG_PART: return new Target("part", "part", "mid", s.get(0));
            case MMS_ADDR: return new Target("addr", "addr", "msg_id", s.get(0));
            case CALLS: return new Target("calls", "calls", null, null);
            case CALL: return new Target("calls", "calls", "_id", s.get(1));
            case IMAGES: return new Target("images", "view_images", null, null);
            case IMAGE: return new Target("images", "view_images", "_id", s.get(3));
            default: return null;
        }
    }

    private static Target box(String table, String column, int box) {
        return box < 1 ? null : new Target(table, table, column, String.valueOf(box));
    }

    /**
     * The digits a loose phone-number match compares: the last seven.
     */
    private static String minMatch(String number) {
        String digits = PhoneNumberUtils.normalizeNumber(number).replace("+", "");
        return digits.substring(Math.max(0, digits.length() - 7));
    }

    private static String where(Target t, String selection) {
        return t.column == null ? selection : DatabaseUtils.concatenateWhere(t.column + "=?", selection);
    }

    private static String[] args(Target t, String[] selectionArgs) {
        return t.column == null ? selectionArgs : selectionArgs == null ? new String[]{t.value}
                : DatabaseUtils.appendSelectionArgs(new String[]{t.value}, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == THREAD_ID) {
            return threadId(uri.getQueryParameters("recipient"));
        }
        Target t = target(uri);
        if (t == null) {
            return null;
        }
        Cursor cursor = db.query(t.read, projection, where(t, selection), args(t, selectionArgs), null, null,
                sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t == null || t.table == null || "_id".equals(t.column)) {
            return null;
        }
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (t.column != null) {
            v.put(t.column, t.value);
        }
        if (t.table.equals("data")) {
            v.put("contact_id", v.getAsLong("raw_contact_id"));
        } else if (t.table.equals("images") && !v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = db.insertOrThrow(t.table, "_id", withMinMatch(t, v));
        ContentValues after = new ContentValues();
        if (t.table.equals("raw_contacts")) {
            after.put("contact_id", id);
        } else if (t.table.equals("part") && v.get("text") == null || t.table.equals("images") && v.get("_data") == null) {
            // The host keeps a part's or an image's bytes in a file of its own.
            after.put("_data", new File(files, t.table + "_" + id).getPath());
        }
        if (after.size() > 0) {
            db.update(t.table, after, "_id=?", new String[]{String.valueOf(id)});
        }
        changed(uri);
        Uri base = t.table.equals("part") ? Uri.parse("content://mms/part")
                : t.table.equals("sms") || t.table.equals("pdu") ? Uri.parse("content://" + uri.getAuthority()) : uri;
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null || t.table == null) {
            return 0;
        }
        int count = db.update(t.table, withMinMatch(t, new ContentValues(values)), where(t, selection),
                args(t, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null || t.table == null) {
            return 0;
        }
        if (t.table.equals("images") && DatabaseUtils.queryNumEntries(db, "images",
                DatabaseUtils.concatenateWhere(where(t, selection), "owner_package_name<>?"),
                DatabaseUtils.appendSelectionArgs(args(t, selectionArgs), new String[]{getContext().getPackageName()})) > 0) {
            // Android 10+: another app's media is the user's to allow deleting.
            PendingIntent request = deleteRequest(ClipData.newRawUri("", uri));
            throw new RecoverableSecurityException(new SecurityException(uri + " is owned by another app"),
                    "Delete?", new RemoteAction(Icon.createWithResource(getContext(), android.R.drawable.ic_delete),
                    "Allow", "Allow", request));
        }
        int count = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    /**
     * The thread of a set of recipients, made on first use, as Telephony.Threads asks for it.
     */
    private Cursor threadId(List<String> recipients) {
        List<String> sorted = new ArrayList<>(recipients);
        Collections.sort(sorted);
        ContentValues v = new ContentValues();
        v.put("recipient_ids", TextUtils.join(" ", sorted));
        db.insertWithOnConflict("threads", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return db.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{v.getAsString("recipient_ids")},
                null, null, null);
    }

    /**
     * A phone number written to a data row is matched loosely by its min_match.
     */
    private static ContentValues withMinMatch(Target t, ContentValues v) {
        if (t.table.equals("data") && v.containsKey("data1")) {
            String number = v.getAsString("data1");
            v.put("min_match", number == null ? null : minMatch(number));
        }
        return v;
    }

    /**
     * Observers of contacts listen on Contacts.CONTENT_URI, which Android notifies for every change
     * of the contacts provider.
     */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY.equals(uri.getAuthority())
                ? ContactsContract.Contacts.CONTENT_URI : uri, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        String path;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACT_PHOTO:
                path = displayPhoto(s.get(1));
                changed(uri);
                break;
            case CONTACT_PHOTO:
                path = text("SELECT data14 FROM data WHERE contact_id=? AND mimetype=?", s.get(1), PHOTO);
                path = path == null ? null : new File(files, "photo_" + path).getPath();
                break;
            case MMS_PART:
                path = text("SELECT _data FROM part WHERE _id=?", s.get(1));
                break;
            case IMAGE:
                path = text("SELECT _data FROM images WHERE _id=?", s.get(3));
                break;
            default:
                path = null;
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The raw contact's photo row, made when missing, names the photo file by the raw contact id.
     */
    private String displayPhoto(String rawId) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID, rawId);
        if (db.update("data", v, PHOTO_ROW, new String[]{rawId, PHOTO}) == 0) {
            v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            v.put("contact_id", rawId);
            v.put(ContactsContract.Data.MIMETYPE, PHOTO);
            db.insertOrThrow("data", null, v);
        }
        return new File(files, "photo_" + rawId).getPath();
    }

    private String text(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * MediaStore.createDeleteRequest: the system's confirmation of deleting the images it names
     * (clip_data).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelable("result", deleteRequest(extras.getParcelable("clip_data", ClipData.class)));
        return result;
    }

    private PendingIntent deleteRequest(ClipData images) {
        Intent confirm = new Intent(ACTION_DELETE_REQUEST);
        confirm.setClipData(images);
        return PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * What the system does when the user allows the delete request (confirm, as it was started):
     * it deletes the images, whoever owns them.
     */
    public void allowDeleteRequest(Intent confirm) {
        for (int i = 0; i < confirm.getClipData().getItemCount(); i++) {
            Uri uri = confirm.getClipData().getItemAt(i).getUri();
            db.delete("images", "_id=?", new String[]{uri.getLastPathSegment()});
            changed(uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
