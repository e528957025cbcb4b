/*
 * Holds a license made of a serial key, a public key and a signature, stores it through Pref, and
 * checks it against this device's ids. verify builds "package;deviceId;serial" for each non-empty
 * device id in order and asks Security.verifySignature whether the signature matches under the
 * public key, keeping the first matching index. Each setter, load and delete clears the cached
 * result, so isOK is true only after a successful verify with no change since. Storage access
 * locks on License.class so instances sharing the same preference file don't interleave reads and
 * writes.
 */
package com.quavotro.installer.core;

import android.content.Context;
import android.text.TextUtils;

import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.lib.utils.core.UtilArray;
import com.quavotro.lib.utils.core.UtilString;

public class License {
    private static final String PREF_KEY_PUBLIC = "pkp1";
    private static final String PREF_KEY_SERIAL = "pks1";
    private static final String PREF_SIGNATURE = "ps1";
    private Pref mPref;
    private String mSignature;
    private String mPackageName;
    private String mKeySerial;
    private String mKeyPublic;
    private String[] mDeviceIds;
    private boolean mIsVerifiedSuccess;
    /**
     * -1 means no device id has matched; getVerifiedId only indexes with it after verify has
     * returned true.
     */
    private int mVerifiedDeviceIdIndex = -1;

    public License(Context context, String packageName, UtilDeviceInfo deviceInfo) {
        mPackageName = packageName;
        mDeviceIds = deviceInfo.getIds();
        mPref = new Pref(context);
        load();
    }

    /**
     * Reads the stored serial without needing device ids or a License instance, and returns "" if
     * reading throws.
     */
    public static String getKeySerial(Context context) {
        try {
            return new Pref(context).loadString(PREF_KEY_SERIAL);
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    private void invalidateVerification() {
        mIsVerifiedSuccess = false;
        mVerifiedDeviceIdIndex = -1;
    }

    public void delete() {
        synchronized (License.class) {
            mPref.remove(PREF_KEY_PUBLIC);
            mPref.remove(PREF_SIGNATURE);
            mPref.remove(PREF_KEY_SERIAL);
        }
        mKeyPublic = null;
        mSignature = null;
        mKeySerial = null;
        invalidateVerification();
    }

    /**
     * Deletes only when the caller's serial equals the in-memory serial and all three in-memory
     * values still equal the stored ones, so a license saved by another instance meanwhile
     * survives. The nested lock in delete is fine because Java monitors are reentrant.
     */
    public void deleteIfUnchanged(String keySerial) {
        synchronized (License.class) {
            if (TextUtils.isEmpty(keySerial)) return;
            if (!keySerial.equals(mKeySerial)) return;
            if (!TextUtils.equals(mKeySerial, mPref.loadString(PREF_KEY_SERIAL))) return;
            if (!TextUtils.equals(mKeyPublic, mPref.loadString(PREF_KEY_PUBLIC))) return;
            if (!TextUtils.equals(mSignature, mPref.loadString(PREF_SIGNATURE))) return;
            delete();
        }
    }

    /**
     * Runs verify again and on success returns a 1-based index with the matching id, e.g. a match
     * at index 0 gives {"1", id}.
     */
    public String[] getVerifiedId() {
        if (!verify()) {
            return null;
        }
        return new String[]{String.valueOf(mVerifiedDeviceIdIndex + 1), mDeviceIds[mVerifiedDeviceIdIndex]};
    }

    /**
     * Reports the cached result without verifying; false until verify succeeds.
     */
    public boolean isOK() {
        return mIsVerifiedSuccess;
    }

    public void load() {
        synchronized (License.class) {
            mKeySerial = mPref.loadString(PREF_KEY_SERIAL);
            mKeyPublic = mPref.loadString(PREF_KEY_PUBLIC);
            mSignature = mPref.loadString(PREF_SIGNATURE);
            invalidateVerification();
        }
    }

    /**
     * Pref.saveString skips empty values, so a null or empty field leaves the old stored value in
     * place; delete is the way to clear entries.
     */
    public void save() {
        synchronized (License.class) {
            mPref.saveString(PREF_KEY_SERIAL, mKeySerial);
            mPref.saveString(PREF_KEY_PUBLIC, mKeyPublic);
            mPref.saveString(PREF_SIGNATURE, mSignature);
        }
    }

    public void setKeyPublic(String keyPublic) {
        mKeyPublic = keyPublic;
        invalidateVerification();
    }

    public void setKeySerial(String keySerial) {
        mKeySerial = keySerial;
        invalidateVerification();
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
        invalidateVerification();
    }

    public void setSignature(String signature) {
        mSignature = signature;
        invalidateVerification();
    }

    public boolean verify() {
        // Reset first so a failed or throwing check never leaves an earlier success standing.
        invalidateVerification();
        if (mPackageName == null
                || UtilArray.isEmpty(mDeviceIds)
                || TextUtils.isEmpty(mKeyPublic)
                || TextUtils.isEmpty(mKeySerial)
                || TextUtils.isEmpty(mSignature)) {
            return false;
        }

        try {
            for (int i = 0; i < mDeviceIds.length; i++) {
                String deviceId = mDeviceIds[i];
                // Skipped ids keep their positions, so the reported index still points into the
                // full id array.
                if (UtilString.isEmpty(deviceId)) continue;
                // For example package "a.b", id "123" and serial "S" give "a.b;123;S", the text
                // the signature must cover.
                String data = new StringBuffer(mPackageName).append(";").append(deviceId).append(";").append(mKeySerial).toString();
                mIsVerifiedSuccess = Security.verifySignature(mKeyPublic, data, mSignature);
                if (mIsVerifiedSuccess) {
                    mVerifiedDeviceIdIndex = i;
                    break;
                }
            }
            return mIsVerifiedSuccess;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public String getKeySerial() {
        return mKeySerial;
    }

    /**
     * Loads stored values only; package name and device ids stay unset.
     */
    public License(Pref pref) {
        mPref = pref;
        load();
    }

    /**
     * Takes all values directly and neither reads nor writes storage; call save to persist them.
     */
    public License(Pref pref, String packageName, UtilDeviceInfo deviceInfo,
                   String keyPublic, String keySerial, String signature) {
        mPref = pref;
        mPackageName = packageName;
        mDeviceIds = deviceInfo.getIds();
        mKeyPublic = keyPublic;
        mKeySerial = keySerial;
        mSignature = signature;
    }
}
