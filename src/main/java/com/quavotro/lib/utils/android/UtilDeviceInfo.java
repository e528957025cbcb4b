/*
 * Derives device identifiers, packs app and device details into binary or delimited text, and
 * reads them back. Identifiers come from three sources, each hashed with SHA-1: the telephony
 * device ID (cached in preferences), the Android ID, and a random UUID generated once and
 * persisted. getId picks the first non-empty one in that order. The inner DeviceInfo uses the
 * outer getDeviceId and getIds and fills its fields from the running app and platform in
 * getCurrentInfo before build or toString writes them. build and decode share one binary field
 * order, while toString and fromString use '|'-separated text that can end in a CRC32 checked by
 * isValidCrc.
 */
package com.quavotro.lib.utils.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.security.core.Sha1;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.utils.core.Bytes;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import unnamed.ErrorReporter;

public class UtilDeviceInfo {
    /**
     * Preference keys for the last non-empty telephony device ID and for the generated UUID.
     */
    private static final String PREF_DEVICE_IMEI = "pdiid673";
    private static final String PREF_DEVICE_UUID = "pduid156";
    /**
     * Type codes returned as the first element of getId, naming which source produced the ID.
     */
    private static final int TYPE_DEVICE_ID_ANDROID_ID = 2;
    private static final int TYPE_DEVICE_ID_IMEI = 1;
    private static final int TYPE_DEVICE_ID_RANDOM = 3;
    private Context context;
    private Preferences pref;

    public UtilDeviceInfo(Preferences pref) {
        this.pref = pref;
        this.context = pref.getContext();
    }

    private String genCustomDeviceId() {
        return "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    private String getDeviceSerialNumber() {
        try {
            return (String) Build.class.getField("SERIAL").get(null);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the device ID through PhoneInfo; a null context or any throwable gives an empty
     * string.
     */
    public static String getImei(Context context) {
        if (context != null) {
            try {
                PhoneInfo phoneInfo = new PhoneInfo(context, false, false, true, false);

                return phoneInfo.getDeviceId();
            } catch (Throwable t) {
                Log.e("UtilDeviceInfo", "getDeviceId error");
                t.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Creates a UUID only when none is stored, persists it, and returns that same value on every
     * later call.
     */
    private String getRandomUUID() {
        String uuid = pref.getString(PREF_DEVICE_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            setRandomUUID(uuid);
        }

        return uuid;
    }

    /**
     * @param in hex data
     */
    public DeviceInfo decode(String in) {
        DeviceInfo deviceInfo = new DeviceInfo();

        // The hex must come from encode or follow the same binary field order, since
        // DeviceInfo.decode reads fields positionally.
        byte[] bytes = Security.hexToBytes(in);
        deviceInfo.decode(bytes);

        return deviceInfo;
    }

    /**
     * @return hex data
     */
    public String encode(Context context) {
        // Builds a fresh DeviceInfo from the current app and device state, using the passed
        // context for app details.
        DeviceInfo deviceInfo = new DeviceInfo();
        return Security.bytesToHex(deviceInfo.build(context));
    }

    public String getDeviceId(boolean saveOrKeepLastIfEmpty) {
        String id = null;

        // Any failure from TelephonyManager, such as a missing permission, leaves the ID null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                id = telephonyManager.getDeviceId();
            }

        } catch (Throwable t) {
        }

        // A non-empty ID is stored, and an empty one is replaced by the stored value. Without the
        // flag, the raw result, possibly null, is returned.
        if (saveOrKeepLastIfEmpty) {
            if (TextUtils.isEmpty(id)) {
                id = pref.getString(PREF_DEVICE_IMEI, "");
            } else {
                pref.setString(PREF_DEVICE_IMEI, id);
            }
        }

        return id;
    }

    /**
     * @return [TYPE, ID]
     */
    public String[] getId() {
        // Falls back from the telephony ID to the Android ID to the random UUID and records which
        // one was used. For example, with no telephony ID and an Android ID present, the result is
        // {"2", SHA-1 of the Android ID}.
        String id;
        int type;

        // IMEI
        id = getDeviceId(true);
        type = TYPE_DEVICE_ID_IMEI;

        if (TextUtils.isEmpty(id)) {
            id = getAndroidId();
            type = TYPE_DEVICE_ID_ANDROID_ID;

            if (TextUtils.isEmpty(id)) {
                id = getRandomUUID();
                type = TYPE_DEVICE_ID_RANDOM;
            }
        }

        // Hashing is skipped for an empty ID, so an empty or null value is returned as is.
        if (!TextUtils.isEmpty(id)) {
            id = Sha1.getHash(id);
        }

        return new String[]{String.valueOf(type), id};
    }

    /**
     * @return [IMEI, ANDROID_ID, UUID]
     */
    public String[] getIds() {
        // Always three entries, in the fixed order telephony ID, Android ID, UUID. Calling this
        // generates and stores a UUID if none exists yet.
        String[] ids = new String[]{getDeviceId(true), getAndroidId(), getRandomUUID()};

        // Missing sources become empty strings rather than null; present ones are replaced by
        // their SHA-1 hash.
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            if (TextUtils.isEmpty(id)) {
                ids[i] = "";
            } else {
                ids[i] = Sha1.getHash(id);
            }
        }

        return ids;
    }

    public boolean hasCarrierPrivileges() {
        boolean is = false;
        // Any failure, including a null TelephonyManager, leaves the result false.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            is = manager.hasCarrierPrivileges();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * @param in delimited data
     */
    public DeviceInfo parse(String in) {
        // Parsing goes through fromString, so only text whose first field is a known format number
        // fills the fields.
        DeviceInfo deviceInfo = new DeviceInfo();
        return deviceInfo.fromString(in);
    }

    public void setRandomUUID(String uuid) {
        pref.setString(PREF_DEVICE_UUID, uuid);
    }

    /**
     * @param version   1, 2, 3 | MODE_DATA_BASIC, MODE_DATA_STANDARD, MODE_DATA_FULL
     * @param appendCRC true to append CRC32
     */
    public String toString(int version, boolean appendCRC) {
        DeviceInfo deviceInfo = new DeviceInfo();
        return deviceInfo.toString(context, version, appendCRC);
    }

    public class DeviceInfo {
        /**
         * '|' separates top-level fields and ';' separates device IDs. '|' is a regex
         * metacharacter, so each split prefixes a backslash.
         */
        private static final String DELIMITER = "|";
        private static final String DELIMITER_2 = ";";
        private static final int APPLICATION_ID = 2;
        private static final int VERSION_FORMAT = 3;
        /**
         * Text modes for toString. Basic writes app and OS fields plus the telephony ID; standard
         * adds base64 manufacturer, brand and model; full adds the locale and the device ID list.
         */
        public static final int MODE_DATA_BASIC = 1;
        public static final int MODE_DATA_STANDARD = 2;
        public static final int MODE_DATA_FULL = 3;

        private byte format;
        private int appId;
        private String appPackageName;
        private long appVersionCode;
        private String appVersionName;
        private int osSdk;
        private String[] deviceIds;
        private String deviceManufacturer;
        private String deviceModel;
        private String deviceBrand;
        private String lang;

        private void append(StringBuilder builder, String in) {
            append(builder, in, DELIMITER);
        }

        /**
         * The delimiter goes only between items, so the first item in an empty builder has none.
         */
        private void append(StringBuilder builder, String in, String d) {
            if (builder.length() > 0) {
                builder.append(d);
            }

            builder.append(in);
        }

        private void appendModeBasic(StringBuilder builder) {
            append(builder, String.valueOf(appId));
            append(builder, String.valueOf(appVersionCode));
            append(builder, String.valueOf(osSdk));
            // This is the raw value from the outer getDeviceId(true), not one of the hashed
            // entries in deviceIds.
            append(builder, getDeviceId(true));
        }

        private void appendModeStandard(StringBuilder builder) {
            appendModeBasic(builder);

            append(builder, UtilString.encodeBase64(deviceManufacturer));
            append(builder, UtilString.encodeBase64(deviceBrand));
            append(builder, UtilString.encodeBase64(deviceModel));
        }

        /**
         * Hashes the string's bytes in the platform default charset. The result is an unsigned
         * 32-bit value held in a long, from 0 to 4294967295.
         */
        private long crc32(String in) {
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(in.getBytes());

            return crc.getValue();
        }

        /**
         * Must run before build or toString writes anything, since it sets every field they write
         * except format; appId is always APPLICATION_ID here.
         */
        private void getCurrentInfo(Context context) {
            appId = APPLICATION_ID;
            appVersionCode = UtilSystemAndroid.getAppVersionCode(context, context.getPackageName());
            appVersionName = UtilSystemAndroid.getAppVersionName(context, context.getPackageName());
            appPackageName = context.getPackageName();
            osSdk = Build.VERSION.SDK_INT;
            deviceIds = getIds();
            deviceManufacturer = Build.MANUFACTURER;
            deviceBrand = Build.BRAND;
            deviceModel = Build.MODEL;
            lang = Locale.getDefault().toString();
        }

        /**
         * Expects exactly ten fields: package, version code, version name, SDK, an ID count, the
         * ';'-joined IDs, then base64 manufacturer, model and locale. Any other count only reports
         * an error and leaves the fields as they were. Non-numeric numbers throw
         * NumberFormatException, and a count larger than the number of IDs throws
         * ArrayIndexOutOfBoundsException.
         */
        private void processVersion1Or2(String[] fields) {
            if (fields.length == 10) {
                appPackageName = fields[1];
                appVersionCode = Integer.parseInt(fields[2]);
                appVersionName = fields[3];
                osSdk = Integer.parseInt(fields[4]);

                int totalIds = Byte.parseByte(fields[5]);
                deviceIds = new String[totalIds];
                for (int i = 0; i < totalIds; i++) {
                    String[] ids = fields[6].split("\\" + DELIMITER_2);
                    deviceIds[i] = ids[i];
                }

                deviceManufacturer = UtilString.decodeBase64(fields[7]);
                deviceModel = UtilString.decodeBase64(fields[8]);
                lang = UtilString.decodeBase64(fields[9]);

            } else {
                ErrorReporter.report("Invalid data format");
            }
        }

        private void processVersion3(String[] fields) {

        }

        /**
         * Writes fields in a fixed order that decode reads back field for field, so changing one
         * side requires the same change on the other. The ID count is written as a single byte.
         */
        public byte[] build(Context context) {
            getCurrentInfo(context);

            Bytes bytes = new Bytes();
            bytes.writeByte(format);
            bytes.writeString(appPackageName);
            bytes.writeLong(appVersionCode);
            bytes.writeString(appVersionName);
            bytes.writeInt(osSdk);
            bytes.writeString(lang);
            bytes.writeByte((byte) deviceIds.length);
            for (int i = 0; i < deviceIds.length; i++) {
                bytes.writeString(deviceIds[i]);
            }
            bytes.writeString(deviceManufacturer);
            bytes.writeString(deviceBrand);
            bytes.writeString(deviceModel);

            return bytes.getByteBufferContent().array();
        }

        /**
         * Mirrors build's order. The count is read as a signed byte, and the instance itself is
         * returned for chaining.
         */
        public DeviceInfo decode(byte[] in) {
            Bytes bytes = new Bytes();
            bytes.fromBytes(in);

            format = bytes.readByte();
            appPackageName = bytes.readString();
            appVersionCode = bytes.readLong();
            appVersionName = bytes.readString();
            osSdk = bytes.readInt();
            lang = bytes.readString();
            int totalDeviceIds = bytes.readByte();
            deviceIds = new String[totalDeviceIds];
            for (int i = 0; i < totalDeviceIds; i++) {
                deviceIds[i] = bytes.readString();
            }
            deviceManufacturer = bytes.readString();
            deviceBrand = bytes.readString();
            deviceModel = bytes.readString();

            return this;
        }

        public DeviceInfo fromString(String in) {
            // Empty input leaves the instance unchanged. The first field selects the reader: 1 or
            // 2 go to processVersion1Or2, 3 goes to processVersion3, and other values leave the
            // remaining fields untouched. Text from toString starts with VERSION_FORMAT, which is
            // 3.
            if (!UtilString.isEmpty(in)) {
                String[] fields = in.split("\\" + DELIMITER);
                format = Byte.parseByte(fields[0]);

                switch (format) {
                    case 1:
                    case 2:
                        processVersion1Or2(fields);
                        break;

                    case 3:
                        processVersion3(fields);
                        break;
                }
            }

            return this;
        }

        public int getAppId() {
            return appId;
        }

        public String getAppPackageName() {
            return appPackageName;
        }

        public long getAppVersionCode() {
            return appVersionCode;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        public String[] getDeviceIds() {
            return deviceIds;
        }

        public String getDeviceManufacturer() {
            return deviceManufacturer;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public int getOsSdk() {
            return osSdk;
        }

        public boolean isValidCrc(String in) {
            // The last '|' splits the content from the CRC, matching toString, which computes the
            // CRC over everything built before appending it. For "3|1|x|123", the CRC of "3|1|x"
            // is compared with 123. Input without '|' or with a non-numeric tail throws.
            int i = in.lastIndexOf(DELIMITER);
            String content = in.substring(0, i);
            // skip the delimiter itself before parsing the CRC value
            long crc = Long.parseLong(in.substring(i + 1, in.length()));

            return crc == crc32(content);
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public void setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
        }

        public void setAppVersionCode(long appVersionCode) {
            this.appVersionCode = appVersionCode;
        }

        public void setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
        }

        public void setDeviceIds(String[] deviceIds) {
            this.deviceIds = deviceIds;
        }

        public void setDeviceManufacturer(String deviceManufacturer) {
            this.deviceManufacturer = deviceManufacturer;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setOsSdk(int osSdk) {
            this.osSdk = osSdk;
        }

        public String toString(Context context, int version, boolean appendCRC) {
            // The header is VERSION_FORMAT then the mode, such as 3|2|... for standard; an unknown
            // mode writes only those two fields.
            getCurrentInfo(context);

            StringBuilder builder = new StringBuilder();
            append(builder, String.valueOf(VERSION_FORMAT));
            append(builder, String.valueOf(version));

            switch (version) {
                case MODE_DATA_BASIC:
                    appendModeBasic(builder);
                    break;

                case MODE_DATA_STANDARD:
                    appendModeStandard(builder);
                    break;

                case MODE_DATA_FULL:
                    appendModeStandard(builder);
                    append(builder, lang);
                    append(builder, String.valueOf(deviceIds.length));

                    // Each ID is preceded by ';', including the first, because the builder is
                    // never empty here, so the count and IDs read as 3;h1;h2;h3.
                    for (int i = 0; i < deviceIds.length; i++) {
                        append(builder, deviceIds[i], DELIMITER_2);
                    }
                    break;
            }

            // The CRC covers everything written so far and goes last, which is the layout
            // isValidCrc expects.
            if (appendCRC) {
                append(builder, String.valueOf(crc32(builder.toString())));
            }

            return builder.toString();
        }
    }
}
