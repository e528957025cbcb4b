/*
 * Wraps one private SharedPreferences file for string reads, writes and removals. Each call looks
 * the file up again and commits synchronously, so a change is written when the method returns, and
 * a missing key reads as "".
 */
package com.quavotro.installer.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class Pref {
    private String DB_NAME = "cisp1";
    private Context mContext;

    public Pref(Context context) {
        mContext = context;
    }

    public String loadString(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public void remove(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key).commit();
    }

    public void saveString(String key, String value) {
        // An empty key or value is silently ignored, so saving "" cannot clear an entry; remove
        // must be used.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        SharedPreferences pref = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }
}
