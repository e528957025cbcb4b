package com.quavotro.lib.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.security.core.Security;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed access to the app's default SharedPreferences. It also keeps the device's own RSA key pair
 * and AES key, made once per device: the licence QR code is signed and encrypted with them, and
 * setStringEncrypted encrypts with the AES key.
 */
public class Preferences {
    private static final String TAG = "Preferences";

    private static final String PREF_VERSION_PREFERENCES = "version_preferences";
    private static final String PREF_PREFIX_FIRST_RUN = "first_run_";
    private static final String PREF_KEY_RSA_PRIVATE = "key_rsa_private";
    private static final String PREF_KEY_RSA_PUBLIC = "key_rsa_public";
    private static final String PREF_KEY_AES = "key_aes";
    /**
     * Same size as the server key in QRCodeData, so the QR code stays small.
     */
    private static final int KEY_SIZE_RSA = 1024;

    /**
     * Base64 keys of this device, set by loadKeysRsaAes.
     */
    public static String keyRsaPrivateLocal;
    public static String keyRsaPublicLocal;
    private static String keyAesLocal;

    protected SharedPreferences pref;
    private final Context context;

    public Preferences(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public String getString(String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return pref.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return pref.getLong(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return pref.getFloat(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void setInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    public void setFloat(String key, float value) {
        pref.edit().putFloat(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        setBoolean(key, value, false);
    }

    /**
     * With commit the value is on disk when this returns, otherwise it is written in the
     * background.
     */
    public void setBoolean(String key, boolean value, boolean commit) {
        SharedPreferences.Editor editor = pref.edit().putBoolean(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }

    public boolean isExists(String key) {
        return pref.contains(key);
    }

    /**
     * The stored entries whose key starts with prefix, under their full keys.
     */
    public Map<String, ?> findByKeyPrefix(String prefix) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public Map<String, ?> getAll() {
        return pref.getAll();
    }

    /**
     * Removes every setting, the device keys included, and writes at once.
     */
    public void clear() {
        pref.edit().clear().commit();
    }

    /**
     * Called by holders that live long (a service, a receiver). Every Preferences of the process
     * reads the one SharedPreferences, which holds each change at once, so nothing is kept here
     * that a change could leave stale.
     */
    public void addChangeListener() {
    }

    public void removeChangeListener() {
    }

    /**
     * True only the first time it is asked for id on this device (or never, once
     * confirmFirstRun(id) was called).
     */
    public boolean isFirstRun(int id) {
        if (getBoolean(PREF_PREFIX_FIRST_RUN + id, false)) {
            return false;
        }
        confirmFirstRun(id);
        return true;
    }

    public void confirmFirstRun(int id) {
        setBoolean(PREF_PREFIX_FIRST_RUN + id, true);
    }

    /**
     * 0 until setVersionPreferences is first called.
     */
    public long getVersionPreferences() {
        return getLong(PREF_VERSION_PREFERENCES, 0L);
    }

    public void setVersionPreferences(long version) {
        setLong(PREF_VERSION_PREFERENCES, version);
    }

    /**
     * Null when the key is not stored or cannot be decrypted.
     *
     * @param mode one of Security's ENCRYPTION_TYPE_* (2 = AES with the device key)
     */
    public String getStringEncrypted(String key, int mode) {
        String value = getString(key, null);
        if (value != null) {
            try {
                value = new String(new Security(getKeyAesLocal(), mode).decrypt(value, mode));
            } catch (Exception e) {
                Log.e(TAG, "getStringEncrypted: " + key, e);
                value = null;
            }
        }
        return value;
    }

    /**
     * Stores value encrypted; null removes the key.
     */
    public void setStringEncrypted(String key, String value, int mode) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            setString(key, new Security(getKeyAesLocal(), mode).encrypt(value, mode));
        } catch (Exception e) {
            Log.e(TAG, "setStringEncrypted: " + key, e);
        }
    }

    /**
     * Loads this device's RSA key pair and AES key into the static fields. They are made and
     * stored on the first call on the device, and kept until clear().
     */
    public void loadKeysRsaAes() {
        String keyPrivate = getString(PREF_KEY_RSA_PRIVATE, null);
        String keyPublic = getString(PREF_KEY_RSA_PUBLIC, null);
        String keyAes = getString(PREF_KEY_AES, null);
        if (TextUtils.isEmpty(keyPrivate) || TextUtils.isEmpty(keyPublic) || TextUtils.isEmpty(keyAes)) {
            // { private, public, AES }
            String[] keys = Security.generateKeysRsaAes(KEY_SIZE_RSA);
            keyPrivate = keys[0];
            keyPublic = keys[1];
            keyAes = keys[2];
            pref.edit().putString(PREF_KEY_RSA_PRIVATE, keyPrivate).putString(PREF_KEY_RSA_PUBLIC, keyPublic)
                    .putString(PREF_KEY_AES, keyAes).commit();
        }
        keyRsaPrivateLocal = keyPrivate;
        keyRsaPublicLocal = keyPublic;
        keyAesLocal = keyAes;
    }

    public String getKeyAesLocal() {
        loadKeysRsaAes();
        return keyAesLocal;
    }
}
