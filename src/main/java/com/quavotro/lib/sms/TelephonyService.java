package com.quavotro.lib.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contacts, SMS and the call log kept in Android's own providers (ContactsContract, Telephony.Sms,
 * CallLog), read and written as the DbContact, DbMessage and DbPhoneCall records the app uses.
 */
public final class TelephonyService {
    private static final Uri URI_SIM_CONTACTS = Uri.parse("content://icc/adn");

    // ---------------------------------------------------------------------------------------------
    // Contacts
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the new contact, or null when it could not be stored.
     */
    public static DbContact addContact(Context context, String name, String number) {
        if (!ContactHelper.insertContact(context, name, number)) {
            return null;
        }
        return findContactByPhoneNumber(context, number);
    }

    public static boolean deleteContact(Context context, long contactId) {
        return ContactHelper.deleteContactById(context.getContentResolver(), contactId);
    }

    public static void deleteAllContacts(Context context) {
        ContactHelper.deleteAllContacts(context.getContentResolver());
    }

    public static boolean editContact(Context context, long contactId, String name, String number) {
        return ContactHelper.updateContact(context, contactId, name, number);
    }

    public static DbContact findContactById(Context context, long contactId) {
        return readFirstContact(ContactHelper.getContactCursor(context.getContentResolver(), contactId));
    }

    public static DbContact findContactByPhoneNumber(Context context, String number) {
        Cursor cursor = ContactHelper.findByPhoneNumber(context, number, false);
        if (cursor == null) {
            return null;
        }
        try {
            // The cursor stands on the matching row.
            return toContact(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * @param equal true to match the whole display name, false to match its beginning
     */
    public static DbContact findContactByName(Context context, String name, boolean equal) {
        return readFirstContact(ContactHelper.getContactCursor(context.getContentResolver(), name, equal));
    }

    /**
     * Contacts whose name or number contains the query, sorted by name (at most 100).
     */
    public static List<DbContact> findContactByPhoneNumberOrName(Context context, String query) {
        List<DbContact> contacts = new ArrayList<>();
        Cursor cursor = ContactHelper.getContactCursorByNumberOrName(context.getContentResolver(), query);
        if (cursor != null) {
            try {
                // The cursor is already on its first row.
                while (!cursor.isAfterLast()) {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Counts the phone numbers of all contacts, one row each, as runLoadContacts lists them.
     */
    public static long getCountContacts(Context context) {
        return count(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null);
    }

    /**
     * Names and numbers stored on the SIM card. An unreadable SIM gives an empty list.
     */
    public static ArrayList<DbContact> loadContactsFromSim(Context context) {
        ArrayList<DbContact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(URI_SIM_CONTACTS, null, null, null, null);
            if (cursor != null) {
                int columnName = cursor.getColumnIndexOrThrow("name");
                int columnNumber = cursor.getColumnIndexOrThrow("number");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(columnName);
                    contacts.add(new DbContact(cursor.getString(columnNumber), name,
                            name == null ? null : UtilString.toAscii(name)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Phone rows of the contacts whose name begins with name (all for ""), sorted by name, with
     * CONTACT_ID, DISPLAY_NAME, NUMBER, NORMALIZED_NUMBER and LOOKUP_KEY. The cursor is returned on
     * its first row.
     */
    public static Cursor getContactCursorByName(ContentResolver cr, String name) {
        Cursor cursor = ContactHelper.getContactCursor(cr, name, false);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static void sortContacts(List<DbContact> contacts) {
        Collections.sort(contacts, new DbContact.DbContactComparator());
    }

    private static DbContact readFirstContact(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? toContact(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The contact id becomes the record id, as runLoadContacts does; the normalized number stands
     * in for an empty number.
     */
    private static DbContact toContact(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
        String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
        int colNormalized = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
        if (TextUtils.isEmpty(number) && colNormalized >= 0) {
            number = cursor.getString(colNormalized);
        }
        DbContact contact = new DbContact(number, name, name == null ? null : UtilString.toAscii(name));
        contact.setId(id);
        int colLookup = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
        if (colLookup >= 0 && !cursor.isNull(colLookup)) {
            Uri uri = ContactsContract.Contacts.getLookupUri(id, cursor.getString(colLookup));
            contact.photoLookup = uri == null ? null : uri.toString();
        }
        return contact;
    }

    // ---------------------------------------------------------------------------------------------
    // SMS
    // ---------------------------------------------------------------------------------------------

    /**
     * Stores a message in the system SMS storage: type 2 in the sent box, any other type in the
     * inbox.
     *
     * @param read false leaves a received message unread
     */
    public static boolean saveSms(Context context, String phoneNumber, String text, boolean read, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, phoneNumber);
        values.put(Telephony.Sms.BODY, text);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, read ? 1 : 0);
        values.put(Telephony.Sms.SEEN, read ? 1 : 0);
        values.put(Telephony.Sms.TYPE, type == DbMessage.TYPE_SENT
                ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
        return context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values) != null;
    }

    public static int deleteSms(Context context, DbMessage message) {
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, message.getId()), null, null);
    }

    /**
     * @param type a DbMessage type; TYPE_ALL deletes every SMS
     */
    public static void deleteAllSms(Context context, int type) {
        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                selectionSms(type), selectionArgsSms(type));
    }

    public static int getCountMessages(Context context, int type) {
        return (int) count(context, Telephony.Sms.CONTENT_URI, selectionSms(type), selectionArgsSms(type));
    }

    /**
     * Messages of a DbMessage type, newest first. Inbox messages come as TYPE_RECEIVED_UNREAD or
     * TYPE_RECEIVED by their read flag, so TYPE_RECEIVED also lists the unread ones.
     *
     * @param limit zero for all
     */
    public static List<DbMessage> readListSms(Context context, int type, int limit) {
        List<DbMessage> messages = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ},
                selectionSms(type), selectionArgsSms(type), Telephony.Sms.DATE + " DESC");
        if (cursor == null) {
            return messages;
        }
        try {
            while (cursor.moveToNext() && (limit <= 0 || messages.size() < limit)) {
                int messageType;
                if (cursor.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                    messageType = cursor.getInt(6) == 0 ? DbMessage.TYPE_RECEIVED_UNREAD : DbMessage.TYPE_RECEIVED;
                } else {
                    messageType = DbMessage.TYPE_SENT;
                }
                DbMessage message = new DbMessage(cursor.getString(2), cursor.getString(3), messageType,
                        cursor.getLong(4));
                message.setId(cursor.getLong(0));
                message.setThreadId(cursor.getInt(1));
                message.setSystem(true);
                message.setContext(context);
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Marks one message as read, or every unread message when id is -1.
     */
    public static void updateSystemSmsRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        if (id == -1) {
            context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    Telephony.Sms.READ + "=?", new String[]{"0"});
        } else {
            context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    Telephony.Sms._ID + "=?", new String[]{String.valueOf(id)});
        }
    }

    private static String selectionSms(int type) {
        switch (type) {
            case DbMessage.TYPE_RECEIVED_UNREAD:
                return Telephony.Sms.TYPE + "=? AND " + Telephony.Sms.READ + "=?";
            case DbMessage.TYPE_RECEIVED:
            case DbMessage.TYPE_SENT:
                return Telephony.Sms.TYPE + "=?";
            default:
                return null;
        }
    }

    private static String[] selectionArgsSms(int type) {
        switch (type) {
            case DbMessage.TYPE_RECEIVED_UNREAD:
                return new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), "0"};
            case DbMessage.TYPE_RECEIVED:
                return new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)};
            case DbMessage.TYPE_SENT:
                return new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT)};
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Call log
    // ---------------------------------------------------------------------------------------------

    /**
     * @param type  a DbCore TYPE_* code
     * @param isNew true to mark the call as not yet seen; an unseen missed call always is
     */
    public static void addCallLog(Context context, String phoneNumber, long timeMillis, int type, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, phoneNumber);
        values.put(CallLog.Calls.DATE, timeMillis);
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, toCallLogType(type));
        values.put(CallLog.Calls.NEW, type == DbCore.TYPE_MISSED_UNSEEN || isNew ? 1 : 0);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public static void setCallLogAsSeen(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NEW, 0);
        values.put(CallLog.Calls.IS_READ, 1);
        context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                CallLog.Calls._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * True when the call log is empty afterwards.
     */
    public static boolean deleteAllCallLog(Context context) {
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        return count(context, CallLog.Calls.CONTENT_URI, null, null) == 0;
    }

    /**
     * Deletes the calls older than timeMillisMin.
     */
    public static void deleteCallLogByTime(Context context, long timeMillisMin) {
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls.DATE + "<?", new String[]{String.valueOf(timeMillisMin)});
    }

    public static boolean deleteCallLogById(Context context, long id) {
        return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * @param type a DbCore TYPE_* code; TYPE_ALL counts every call
     */
    public static long getCountCallLog(Context context, int type) {
        return count(context, CallLog.Calls.CONTENT_URI, selectionCallLog(type), selectionArgsCallLog(type));
    }

    /**
     * Calls of a DbCore type, newest first, or with the missed ones first (the DbCore order of the
     * types, as in local mode). Numbers on the blacklist are left out.
     *
     * @param limit zero for all
     */
    public static List<DbPhoneCall> getListCallLog(Context context, int type, boolean showMissedCallsOnesFirst,
                                                   int limit, List<String> phoneNumbersBlacklist) {
        List<DbPhoneCall> calls = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
                        CallLog.Calls.NEW},
                selectionCallLog(type), selectionArgsCallLog(type), CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(1);
                    if (phoneNumbersBlacklist != null && phoneNumbersBlacklist.contains(number)) {
                        continue;
                    }
                    DbPhoneCall call = new DbPhoneCall(toDbCoreType(cursor.getInt(3), cursor.getInt(4)), number,
                            cursor.getLong(2));
                    call.setId(cursor.getLong(0));
                    calls.add(call);
                }
            } finally {
                cursor.close();
            }
        }
        if (showMissedCallsOnesFirst) {
            // A stable sort, so each type stays newest first.
            Collections.sort(calls, (a, b) -> Integer.compare(a.type, b.type));
        }
        if (limit > 0 && calls.size() > limit) {
            return new ArrayList<>(calls.subList(0, limit));
        }
        return calls;
    }

    /**
     * Turns the newest call of this number into an unseen missed call.
     */
    public static boolean setLastCallLogAsMissed(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                CallLog.Calls.NUMBER + "=?", new String[]{phoneNumber}, CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
            values.put(CallLog.Calls.NEW, 1);
            values.put(CallLog.Calls.IS_READ, 0);
            return cr.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + "=?",
                    new String[]{String.valueOf(cursor.getLong(0))}) > 0;
        } finally {
            cursor.close();
        }
    }

    private static int toCallLogType(int type) {
        switch (type) {
            case DbCore.TYPE_MISSED_UNSEEN:
            case DbCore.TYPE_MISSED:
                return CallLog.Calls.MISSED_TYPE;
            case DbCore.TYPE_OUTGOING:
                return CallLog.Calls.OUTGOING_TYPE;
            default:
                return CallLog.Calls.INCOMING_TYPE;
        }
    }

    /**
     * A missed call is unseen while the call log keeps it new. Every type but missed and outgoing
     * (rejected, blocked, answered elsewhere, ...) counts as incoming.
     */
    private static int toDbCoreType(int callLogType, int isNew) {
        switch (callLogType) {
            case CallLog.Calls.MISSED_TYPE:
                return isNew != 0 ? DbCore.TYPE_MISSED_UNSEEN : DbCore.TYPE_MISSED;
            case CallLog.Calls.OUTGOING_TYPE:
                return DbCore.TYPE_OUTGOING;
            default:
                return DbCore.TYPE_INCOMING;
        }
    }

    private static String selectionCallLog(int type) {
        switch (type) {
            case DbCore.TYPE_MISSED_UNSEEN:
            case DbCore.TYPE_MISSED:
                return CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?";
            case DbCore.TYPE_OUTGOING:
                return CallLog.Calls.TYPE + "=?";
            case DbCore.TYPE_INCOMING:
                return CallLog.Calls.TYPE + "<>? AND " + CallLog.Calls.TYPE + "<>?";
            default:
                return null;
        }
    }

    private static String[] selectionArgsCallLog(int type) {
        String missed = String.valueOf(CallLog.Calls.MISSED_TYPE);
        switch (type) {
            case DbCore.TYPE_MISSED_UNSEEN:
                return new String[]{missed, "1"};
            case DbCore.TYPE_MISSED:
                return new String[]{missed, "0"};
            case DbCore.TYPE_OUTGOING:
                return new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)};
            case DbCore.TYPE_INCOMING:
                return new String[]{missed, String.valueOf(CallLog.Calls.OUTGOING_TYPE)};
            default:
                return null;
        }
    }

    /**
     * Rows of uri that match the selection (MmsUtil counts with it too).
     */
    public static long count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
