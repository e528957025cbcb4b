/*
 * Holds the call type codes and the shared mode switch that decides whether contacts go to the
 * local Sugar ORM tables or to the phone's system providers; mode starts as DatabaseSystem. Each
 * private reader walks the fields of one JSON object from a JsonReader positioned inside it. It
 * keeps the known fields, skips the rest, and inserts a record only when all required fields were
 * found.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;
import android.util.JsonReader;

import com.quavotro.lib.utils.core.UtilString;

import java.io.IOException;

public class DbCore {
    /**
     * Unseen missed phone call
     */
    public final static int TYPE_MISSED_UNSEEN = 0;
    /**
     * Missed phone call
     */
    public final static int TYPE_MISSED = 1;
    /**
     * Incoming phone call
     */
    public final static int TYPE_INCOMING = 2;
    /**
     * outgoing phone call
     */
    public final static int TYPE_OUTGOING = 3;
    public final static int TYPE_ALL = -1;

    /**
     * Static and mutable. DbContacts checks it on each call, so a change affects every later
     * contact operation.
     */
    public static Mode mode = Mode.DatabaseSystem;

    private static void readContact(Context context, JsonReader reader) throws IOException {
        String number = "";
        String name = "";

        while (reader.hasNext()) {
            String field = reader.nextName();
            if (field.equals("number")) {
                number = reader.nextString();
            } else if (field.equals("name")) {
                name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        // Contacts are added with a null country code, so DbContacts.add checks only the exact
        // number and the exact name for duplicates.
        if (!UtilString.isEmpty(number) && !UtilString.isEmpty(name)) {
            DbContacts.add(context, number, name, null);
        }
    }

    private static void readMessage(Context context, JsonReader reader) throws IOException {
        String number = "";
        String message = "";
        int type = -1;
        long time = 0;

        while (reader.hasNext()) {
            String field = reader.nextName();
            if (field.equals("number")) {
                number = reader.nextString();
            } else if (field.equals("text")) {
                message = UtilString.decodeBase64(reader.nextString());
            } else if (field.equals("type")) {
                type = reader.nextInt();
            } else if (field.equals("time")) {
                time = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        // -1 for type and 0 for time mark fields that never appeared. A message needs all four
        // fields, and its text must decode to a non-empty string.
        if (!UtilString.isEmpty(number) && !UtilString.isEmpty(message) && type != -1 && time > 0) {
            DbMessages.add(context, number, message, type, time);
        }
    }

    private static void readPhoneCall(Context context, JsonReader reader) throws IOException {
        String number = "";
        int type = -1;
        long time = 0;

        while (reader.hasNext()) {
            String field = reader.nextName();
            if (field.equals("type")) {
                type = reader.nextInt();
            } else if (field.equals("number")) {
                number = reader.nextString();
            } else if (field.equals("time")) {
                time = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        if (type != -1 && !UtilString.isEmpty(number) && time > 0) {
            DbPhoneCalls.add(context, type, number, time, false);
        }
    }

    public enum Mode {
        DatabaseLocal,
        DatabaseSystem,
    }
}
