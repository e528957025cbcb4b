package com.quavotro.launcher.grandlauncher.ui.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * MMSC, MMS proxy and port for sending an MMS: the MMS APN of the active SIM where the system lets
 * it be read, otherwise the APN that klinker's ApnUtils.initDefaultApns stored.
 */
public class SettingsMms {
    private final String mmsc;
    private final String mmsProxy;
    private final String mmsPort;

    private SettingsMms(String mmsc, String mmsProxy, String mmsPort) {
        this.mmsc = mmsc;
        this.mmsProxy = mmsProxy;
        this.mmsPort = mmsPort;
    }

    public static SettingsMms get(Context context) {
        return get(context, false);
    }

    /**
     * @param stored true to prefer the APN stored by ApnUtils (after initDefaultApns finished) to
     *               the system's
     */
    public static SettingsMms get(Context context, boolean stored) {
        // Keys written by ApnUtils.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsMms settingsStored = new SettingsMms(preferences.getString("mmsc_url", ""),
                preferences.getString("mms_proxy", ""), preferences.getString("mms_port", ""));
        if (stored && !TextUtils.isEmpty(settingsStored.mmsc)) {
            return settingsStored;
        }
        SettingsMms settingsSystem = readSystemApn(context);
        return settingsSystem != null ? settingsSystem : settingsStored;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsPort() {
        return mmsPort;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    /**
     * The first APN of the SIM's operator (MCC+MNC) that serves MMS and has an MMSC. Null when there
     * is none or the APN table may not be read (API 29+ for apps that are not the system's).
     */
    private static SettingsMms readSystemApn(Context context) {
        Cursor cursor = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony == null ? null : telephony.getSimOperator();
            if (TextUtils.isEmpty(operator)) {
                return null;
            }
            cursor = context.getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                    new String[]{Telephony.Carriers.TYPE, Telephony.Carriers.MMSC, Telephony.Carriers.MMSPROXY,
                            Telephony.Carriers.MMSPORT},
                    Telephony.Carriers.NUMERIC + "=?", new String[]{operator}, null);
            while (cursor != null && cursor.moveToNext()) {
                String type = cursor.getString(0);
                String mmsc = cursor.getString(1);
                boolean servesMms = TextUtils.isEmpty(type) || type.contains("*") || type.contains("mms");
                if (servesMms && !TextUtils.isEmpty(mmsc)) {
                    return new SettingsMms(mmsc, cursor.getString(2), cursor.getString(3));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
