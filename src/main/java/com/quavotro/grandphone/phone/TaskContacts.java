/*
 * AsyncTask that takes cursors, reports Integer progress and yields a Boolean; doInBackground
 * returns null without reading the cursors.
 */
package com.quavotro.grandphone.phone;

import android.database.Cursor;
import android.os.AsyncTask;

public class TaskContacts extends AsyncTask<Cursor, Integer, Boolean> {

    @Override
    public Boolean doInBackground(Cursor... cursors) {

        return null;
    }

}
