package com.quavotro.grandsms.mms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * MMS messages of the system storage (content://mms, its parts in content://mms/part and its
 * addresses in content://mms/{id}/addr) as DbMessage records. Types are the DbMessage ones.
 */
public final class MmsUtil {
    static final Uri URI_PART = Uri.parse("content://mms/part");

    public static int delete(Context context, DbMessage message) {
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, message.getId()), null, null);
    }

    public static void deleteAll(Context context, int type) {
        context.getContentResolver().delete(Telephony.Mms.CONTENT_URI, selection(type), selectionArgs(type));
    }

    /**
     * Image parts of the message, in their order. With loadData the images are read at once, and
     * parts whose image cannot be read (not downloaded yet) are left out.
     */
    public static List<MmsAttachment> getAttachments(Context context, DbMessage message, boolean loadData) {
        List<MmsAttachment> attachments = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(URI_PART,
                new String[]{Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE},
                Telephony.Mms.Part.MSG_ID + "=? AND " + Telephony.Mms.Part.CONTENT_TYPE + " LIKE ?",
                new String[]{String.valueOf(message.getId()), "image/%"}, Telephony.Mms.Part._ID + " ASC");
        if (cursor == null) {
            return attachments;
        }
        try {
            int index = 0;
            while (cursor.moveToNext()) {
                MmsAttachment attachment = new MmsAttachment(message.getId(), cursor.getLong(0), message.getTime(),
                        index, cursor.getString(1));
                if (loadData) {
                    attachment.loadData(context);
                    if (!attachment.isDataLoaded()) {
                        continue;
                    }
                }
                attachments.add(attachment);
                index++;
            }
        } finally {
            cursor.close();
        }
        return attachments;
    }

    public static long getCount(Context context, int type) {
        return TelephonyService.count(context, Telephony.Mms.CONTENT_URI, selection(type), selectionArgs(type));
    }

    /**
     * Messages of a type, newest first, with their text and the number of their images. Inbox
     * messages come as TYPE_RECEIVED_UNREAD or TYPE_RECEIVED by their read flag.
     */
    public static List<DbMessage> getList(Context context, int type) {
        List<DbMessage> messages = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX,
                        Telephony.Mms.READ, Telephony.Mms.CONTENT_TYPE, Telephony.Mms.MESSAGE_TYPE},
                selection(type), selectionArgs(type), Telephony.Mms.DATE + " DESC");
        if (cursor == null) {
            return messages;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int messageType;
                if (cursor.getInt(3) == Telephony.Mms.MESSAGE_BOX_INBOX) {
                    messageType = cursor.getInt(4) == 0 ? DbMessage.TYPE_RECEIVED_UNREAD : DbMessage.TYPE_RECEIVED;
                } else {
                    messageType = DbMessage.TYPE_SENT;
                }
                // The MMS provider keeps the date in seconds.
                DbMessage message = new DbMessage(getNumberSender(context, id, messageType), getText(context, id),
                        messageType, cursor.getLong(2) * 1000L);
                message.setId(id);
                message.setThreadId(cursor.getInt(1));
                message.setContentType(cursor.getString(5));
                // A message still on the MMSC (only its notification is stored) has its image to fetch.
                message.setCounterImages(cursor.getInt(6) == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND ? 1
                        : (int) TelephonyService.count(context, URI_PART,
                        Telephony.Mms.Part.MSG_ID + "=? AND " + Telephony.Mms.Part.CONTENT_TYPE + " LIKE ?",
                        new String[]{String.valueOf(id), "image/%"}));
                message.setMms(true);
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
     * The sender of a received message; for a sent one (TYPE_SENT) its recipient. Null when the
     * message has no such address.
     */
    public static String getNumberSender(Context context, long id, int type) {
        Uri uri = Uri.parse("content://mms/" + id + "/addr");
        int addressType = type == DbMessage.TYPE_SENT ? PduHeaders.TO : PduHeaders.FROM;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{Telephony.Mms.Addr.ADDRESS},
                Telephony.Mms.Addr.TYPE + "=?", new String[]{String.valueOf(addressType)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (!TextUtils.isEmpty(address) && !PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(address)) {
                    return address;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * The text parts of the message joined; a text kept in a file instead of the text column is
     * read from the part.
     */
    static String getText(Context context, long id) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = context.getContentResolver().query(URI_PART,
                new String[]{Telephony.Mms.Part._ID, Telephony.Mms.Part.TEXT, Telephony.Mms.Part._DATA},
                Telephony.Mms.Part.MSG_ID + "=? AND " + Telephony.Mms.Part.CONTENT_TYPE + "=?",
                new String[]{String.valueOf(id), "text/plain"}, Telephony.Mms.Part._ID + " ASC");
        if (cursor == null) {
            return "";
        }
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(1)) {
                    text.append(cursor.getString(1));
                } else if (!cursor.isNull(2)) {
                    try (InputStream input = context.getContentResolver().openInputStream(
                            ContentUris.withAppendedId(URI_PART, cursor.getLong(0)))) {
                        if (input != null) {
                            text.append(new String(UtilFile.readFromInputStream(input), StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return text.toString();
    }

    public static void updateMmsRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.READ, 1);
        values.put(Telephony.Mms.SEEN, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id), values,
                null, null);
    }

    private static String selection(int type) {
        switch (type) {
            case DbMessage.TYPE_RECEIVED_UNREAD:
                return Telephony.Mms.MESSAGE_BOX + "=? AND " + Telephony.Mms.READ + "=?";
            case DbMessage.TYPE_RECEIVED:
            case DbMessage.TYPE_SENT:
                return Telephony.Mms.MESSAGE_BOX + "=?";
            default:
                return null;
        }
    }

    private static String[] selectionArgs(int type) {
        switch (type) {
            case DbMessage.TYPE_RECEIVED_UNREAD:
                return new String[]{String.valueOf(Telephony.Mms.MESSAGE_BOX_INBOX), "0"};
            case DbMessage.TYPE_RECEIVED:
                return new String[]{String.valueOf(Telephony.Mms.MESSAGE_BOX_INBOX)};
            case DbMessage.TYPE_SENT:
                return new String[]{String.valueOf(Telephony.Mms.MESSAGE_BOX_SENT)};
            default:
                return null;
        }
    }
}
