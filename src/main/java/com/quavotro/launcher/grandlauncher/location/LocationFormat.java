/*
 * Holds one location sample (cell identity, GPS fix, Wi-Fi MAC addresses, device id, battery
 * level) and converts it to and from a compact text string and to JSON. encode clears the buffer
 * sb inherited from LocationFormatCore and writes fields in a fixed order. The order is version,
 * app id, radio type bit mask, timestamp, then either the GPS group or the cell and Wi-Fi groups,
 * then device id, battery and a CRC32 checksum. decode reads the same order back, so both must
 * change together. Unset numeric fields hold MAX_VALUE sentinels, which the isExistsData checks
 * test.
 */
package com.quavotro.launcher.grandlauncher.location;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ErrorReporter;

public class LocationFormat extends LocationFormatCore{

    public static final int APP_ID = 2;

    /**
     * Device id kinds; encode writes the chosen one as a single unprefixed digit through
     * writeNumber, and decode reads it back with readNumber.
     */
    public static final int TYPE_DEVICE_ID_NONE    = 0;
    public static final int TYPE_DEVICE_ID_IMEI    = 1;
    public static final int TYPE_DEVICE_ID_MAC_WIFI= 2;

    public static final int VERSION_LOCATION_DATA = 1;

    ////Radio type////////////////////////////////////////////////////////
    public static final int RADIO_TYPE_NONE = 0;
    /**
     * Bit flags OR-ed into radioType. For example, GSM with Wi-Fi is 1|16 = 17, which writeInt(17,
     * 1) encodes as "211": a one-digit length 2, then the hex "11".
     */
    public static final int RADIO_TYPE_GSM  = 1;
    public static final int RADIO_TYPE_CDMA = 2;
    public static final int RADIO_TYPE_WCDMA= 4;
    public static final int RADIO_TYPE_LTE  = 8;
    public static final int RADIO_TYPE_WIFI = 16;
    public static final int RADIO_TYPE_GPS  = 32;

    /**
     * Cap applied by addWiFiMacAddress; it keeps the count within the single digit that
     * writeNumber accepts.
     */
    private static int MAX_COUNT_WIFI_MAC = 3;

    /**
     * encode throws when the finished string, checksum included, is longer than this many
     * characters.
     */
    private static int MAX_DATA_SIZE = 160;




    private int version = VERSION_LOCATION_DATA;

    private int appId = APP_ID;

    /**
     * MAX_VALUE marks "not set"; isExistsDataBts and isExistsDataGps compare against these
     * defaults.
     */
    private int cellId = Integer.MAX_VALUE;
    private int locationAreaCode = Integer.MAX_VALUE;
    private int mobileCountryCode = Integer.MAX_VALUE;
    private int mobileNetworkCode = Integer.MAX_VALUE;

    private int countSatellites;
    private int typeDeviceId = TYPE_DEVICE_ID_NONE;
    private int radioType = RADIO_TYPE_NONE;
    /**
     * Seconds since the epoch; the no-argument constructor and setTimeStamp(0) both fill it from
     * System.currentTimeMillis()/1000.
     */
    private long timeStamp;
    private double latitude = Double.MAX_VALUE;
    private double longitude= Double.MAX_VALUE;
    private int accuracy    = Integer.MAX_VALUE;
    private int batteryLevel;

    //Used for device id, id==TYPE_DEVICE_ID_IMEI
    private String imei;
    //Used for device id, id==TYPE_DEVICE_ID_MAC_WIFI
    private String macAddressWiFi;

    private ArrayList<String> wifiMacAddresses = new ArrayList<>();

    /**
     * Decoding constructor: sb becomes the input that decode consumes from the front, while
     * dataInit keeps the full text for readCheckSum's CRC.
     */
    public LocationFormat(String data) {
        super();
        sb = new StringBuffer(data);
        dataInit = sb.toString();
    }

    private boolean isExistsDataGps(){
        // A GPS group counts only when latitude, longitude and accuracy have all moved off their
        // sentinels.
        return latitude!=Double.MAX_VALUE && longitude!=Double.MAX_VALUE && accuracy!=Integer.MAX_VALUE;
    }

    private boolean isExistsDataBts(){
        // The cell id must be positive, not merely set; the other three codes only have to differ
        // from MAX_VALUE.
        return cellId>0 && locationAreaCode!=Integer.MAX_VALUE && mobileNetworkCode!=Integer.MAX_VALUE && mobileCountryCode!=Integer.MAX_VALUE;
    }

    private boolean isExistsDataWiFi(){
        return !wifiMacAddresses.isEmpty();
    }



    private boolean isExistsRadioType(int type){
        // Bit test; for example, 17 & 16 = 16 is above 0, so Wi-Fi is present in mask 17.
        return (this.radioType & type) > 0;
    }

    private boolean isExistsRadioTypeBts(){
        return isExistsRadioType(RADIO_TYPE_GSM) || isExistsRadioType(RADIO_TYPE_CDMA) || isExistsRadioType(RADIO_TYPE_WCDMA) || isExistsRadioType(RADIO_TYPE_LTE);
    }

    private boolean isExistsRadioTypeWiFi(){
        return isExistsRadioType(RADIO_TYPE_WIFI);
    }

    /**
     * Appends the name when the bit is set, with a comma before every name but the first;
     * sbRadioNames is shared, so radioTypeToString resets it first.
     */
    private void appendRadioName(int type, int radio, String name){
        if((type&radio)>0){
            if(sbRadioNames.length()>0){
                sbRadioNames.append(",");
            }

            sbRadioNames.append(name);
        }
    }

    /**
     * For example, 17 yields "gsm,wifi", and 0 yields an empty string.
     */
    private String radioTypeToString(int type){
        sbRadioNames.setLength(0);

        appendRadioName(type, RADIO_TYPE_GSM, "gsm");
        appendRadioName(type, RADIO_TYPE_CDMA, "cdma");
        appendRadioName(type, RADIO_TYPE_WCDMA, "wcdma");
        appendRadioName(type, RADIO_TYPE_LTE, "lte");
        appendRadioName(type, RADIO_TYPE_WIFI, "wifi");
        appendRadioName(type, RADIO_TYPE_GPS, "gps");

        return sbRadioNames.toString();
    }

    public void addWiFiMacAddress(String mac){
        // Drops duplicates and any address beyond MAX_COUNT_WIFI_MAC, so later calls are silently
        // ignored.
        if(wifiMacAddresses.size()<MAX_COUNT_WIFI_MAC && !wifiMacAddresses.contains(mac)){
            this.wifiMacAddresses.add(mac);
        }
    }

    /**
     * Parses the text given to the decoding constructor. countChars is reset so readCheckSum knows
     * how many characters precede the checksum. Under the GPS bit only the GPS group is read;
     * otherwise the cell and Wi-Fi groups follow their bits. A checksum mismatch is only reported,
     * and all parsed fields stay set.
     */
    public void decode(){
        countChars = 0;

        version = readInt(1);
        appId = readInt(1);
        radioType = readInt(1);
        timeStamp = readLong();

        if(isExistsRadioType(RADIO_TYPE_GPS)){

            countSatellites = readInt(1);

            // Coordinates travel as degrees times 1,000,000, so 52500000 becomes 52.5.
            long longValue = readLong();
            latitude = longToDouble(longValue);

            longValue = readLong();
            longitude = longToDouble(longValue);

            accuracy = readInt(1);

        }else{

            if (isExistsRadioTypeBts()) {

                cellId = readInt(1);
                locationAreaCode = readInt(1);
                mobileCountryCode = readInt(1);
                mobileNetworkCode = readInt(1);
            }

            if(isExistsRadioTypeWiFi()) {
                // A single digit with no length prefix; each address that follows is exactly 12
                // characters.
                int countWiFiMac = readNumber();

                if (countWiFiMac > 0) {
                    // Existing addresses are replaced only when the count is above zero; the
                    // decoded addresses still pass through the cap and the duplicate check.
                    wifiMacAddresses.clear();

                    for (int i = 0; i < countWiFiMac; i++) {
                        String mac = readWiFiMac();
                        addWiFiMacAddress(mac);
                    }
                }
            }
        }//if gps else

        typeDeviceId = readNumber();

        if(typeDeviceId==TYPE_DEVICE_ID_IMEI){
            long value = readLong();
            imei = String.valueOf(value);
        }else if(typeDeviceId==TYPE_DEVICE_ID_MAC_WIFI){
            macAddressWiFi = readWiFiMac();
        }

        batteryLevel = readInt(1);

        // Everything left in sb is taken as the checksum, so it must be the last field.
        readCheckSum();
    }//method

    /**
     * Returns null, after writing only version and appId, when radioType is NONE. It throws when
     * the result exceeds MAX_DATA_SIZE. A 15-character imei that is not all digits makes
     * Long.parseLong throw.
     */
    public String encode() throws Exception {
        sb.setLength(0);

        writeInt(version, 1);
        writeInt(appId, 1);

        if(radioType==RADIO_TYPE_NONE){
            ErrorReporter.report("radioType is not set!");
            return null;
        }

        // Without GPS data the GPS bit is left out, so decode reads the cell and Wi-Fi fields.
        int writtenRadioType = radioType;
        if(isExistsRadioType(RADIO_TYPE_GPS) && !isExistsDataGps()){
            writtenRadioType &= ~RADIO_TYPE_GPS;
        }

        writeInt(writtenRadioType, 1);
        writeLong(timeStamp);

        // The GPS group excludes the cell and Wi-Fi groups, matching the branch that decode takes
        // on the same GPS bit.
        if(isExistsRadioType(RADIO_TYPE_GPS) && isExistsDataGps()){
            writeInt(countSatellites, 1);

            long longValue = doubleToLong(latitude);
            writeLong(longValue);

            longValue = doubleToLong(longitude);
            writeLong(longValue);

            writeInt(accuracy, 1);

        }else{
            // The cell fields are written only when a cell bit is set and all four values pass
            // isExistsDataBts.
            if (isExistsRadioTypeBts() && isExistsDataBts()) {

                writeInt(cellId, 1);
                writeInt(locationAreaCode, 1);
                writeInt(mobileCountryCode, 1);
                writeInt(mobileNetworkCode, 1);
            }

            if(isExistsRadioTypeWiFi() && isExistsDataWiFi()) {
                // Written as one digit, so it must stay within 0 to 9; addresses added through
                // addWiFiMacAddress are capped at three.
                int countWiFiMac = wifiMacAddresses.size();
                writeNumber(countWiFiMac);

                if (!wifiMacAddresses.isEmpty()) {
                    for (String mac : wifiMacAddresses) {
                        writeWiFiMac(mac);
                    }
                }//if
            }
        }//if gps else

        // Recomputed on every encode. A 15-character imei wins, then a non-empty Wi-Fi MAC;
        // otherwise the NONE digit is written.
        typeDeviceId = TYPE_DEVICE_ID_NONE;

        // A 15-digit decimal id is at most 999999999999999, which is 13 hex digits, so writeLong
        // emits "13" followed by the hex.
        if(!TextUtils.isEmpty(imei) && imei.length()==15){
            long value = Long.parseLong(imei);
            writeNumber(TYPE_DEVICE_ID_IMEI);
            writeLong(value);

            typeDeviceId = TYPE_DEVICE_ID_IMEI;
        }

        if(typeDeviceId==TYPE_DEVICE_ID_NONE && !TextUtils.isEmpty(macAddressWiFi) ){
            writeNumber(TYPE_DEVICE_ID_MAC_WIFI);
            writeWiFiMac(macAddressWiFi);

            typeDeviceId = TYPE_DEVICE_ID_MAC_WIFI;
        }

        if(typeDeviceId==TYPE_DEVICE_ID_NONE){
            writeNumber(TYPE_DEVICE_ID_NONE);
        }

        writeInt(batteryLevel, 1);

        // The CRC covers every character written so far, and it is appended without a length
        // prefix.
        writeCheckSum();

        // Checked after the whole string is built, so sb already holds the oversized data when
        // this throws.
        if(sb.length()>MAX_DATA_SIZE){
            throw new Exception("Data size must be lower than "+ MAX_DATA_SIZE+" chars");
        }

        return sb.toString();
    }//method

    private String readWiFiMac(){
        // Takes exactly 12 characters and inserts a colon after every pair except the last; for
        // example, "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff".
        char[] data = readString(12).toCharArray();

        StringBuffer sbWiFi = new StringBuffer();
        int count = 0;

        for(int i=0; i<data.length; i++){
            sbWiFi.append(data[i]);
            if(i<data.length-1){
                count++;
                if(count==2){
                    count = 0;
                    sbWiFi.append(":");
                }
            }
        }

        return sbWiFi.toString();
    }


    private void writeWiFiMac(String mac){
        // Colons are stripped and the text lowercased, and it is written with no length prefix, so
        // the result must be exactly the 12 characters that readWiFiMac consumes.
        mac = mac.replaceAll("\\:", "").toLowerCase();
        writeString(mac, -1);
    }

    public static LocationFormat decode(String data){
        LocationFormat locationFormat = new LocationFormat(data);
        locationFormat.decode();
        return locationFormat;
    }


    /**
     * The JSON always holds one cellTowers entry outside the GPS-only case, even when its values
     * are still MAX_VALUE sentinels; wifiAccessPoints appears only when addresses exist.
     */
    public String toJson(boolean addRadioType) throws JSONException {

        JSONObject jo = new JSONObject();

        // This is an exact comparison, so a mask mixing GPS with other bits (for example 33) takes
        // the cell branch.
        if(radioType==RADIO_TYPE_GPS){
            jo.put("lat", latitude);
            jo.put("lon", longitude);

        } else {

            if(addRadioType){
                jo.put("radioType", radioTypeToString(radioType));
            }

            JSONArray listCellTower = new JSONArray();

            JSONObject cellTower = new JSONObject();

            cellTower.put("cellId", cellId);
            cellTower.put("locationAreaCode", locationAreaCode);
            cellTower.put("mobileCountryCode", mobileCountryCode);
            cellTower.put("mobileNetworkCode", mobileNetworkCode);

            listCellTower.put(cellTower);

            jo.put("cellTowers", listCellTower);


            if (!wifiMacAddresses.isEmpty()) {
                JSONArray listWifiAccessPoint = new JSONArray();

                for (String mac : wifiMacAddresses) {
                    JSONObject accessPoint = new JSONObject();
                    accessPoint.put("macAddress", mac);

                    listWifiAccessPoint.put(accessPoint);
                }

                jo.put("wifiAccessPoints", listWifiAccessPoint);
            }
        }//if

        return jo.toString();
    }

    @Override
    public String toString() {
        String strData = "";

        try {
            // Encoding is done only to report dataSize, but it overwrites sb and recomputes
            // typeDeviceId on this object.
            strData = encode();
        }catch (Throwable e){
            Log.e("LocationFormat", "toString: ", e);
        }

        //encode returns null when no radio type is set
        if(strData==null){
            strData = "";
        }

        StringBuffer sb = new StringBuffer();

        sb.append("version:");
        sb.append(version);

        sb.append(", radioType:");
        sb.append(radioType);

        // radioTypeToString reuses sbRadioNames, so its result is copied out here before any later
        // call.
        String strRadioType = radioTypeToString(radioType);

        if(!TextUtils.isEmpty(strRadioType)){
            sb.append("(");
            sb.append(strRadioType);
            sb.append(")");
        }

        sb.append(", timeStamp:");
        sb.append(timeStamp);


        if(radioType==RADIO_TYPE_GPS){
            sb.append(", latitude:");
            sb.append(latitude);

            sb.append(", longitude:");
            sb.append(longitude);

            sb.append(", accuracy:");
            sb.append(accuracy);

        }else {
            sb.append(", cid:");
            sb.append(cellId);

            sb.append(", lac:");
            sb.append(locationAreaCode);

            sb.append(", mcc:");
            sb.append(mobileCountryCode);

            sb.append(", mnc:");
            sb.append(mobileNetworkCode);
        }


        int sizeMac = wifiMacAddresses.size();
        sb.append(", countWifiMac:");
        sb.append(sizeMac);

        if(!wifiMacAddresses.isEmpty()){
            sb.append("\n[");
            for (int i=0;i<sizeMac;i++) {
                if(i>0){
                    sb.append(",");
                }
                sb.append(wifiMacAddresses.get(i));
            }//for
            sb.append("]\n");
        }//if

        sb.append(", typeDeviceId:");
        sb.append(typeDeviceId);

        if(typeDeviceId==TYPE_DEVICE_ID_IMEI){
            sb.append(", imei:");
            sb.append(imei);
        }else if(typeDeviceId==TYPE_DEVICE_ID_MAC_WIFI){
            sb.append(", macAddressWiFi:");
            sb.append(macAddressWiFi);
        }

        sb.append(", dataSize:");
        sb.append(strData.length());

        return sb.toString();
    }

    public LocationFormat() {
        super();
        timeStamp = System.currentTimeMillis()/1000;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getCellId() {
        return cellId;
    }

    public int getCountSatellites() {
        return countSatellites;
    }

    public String getImei() {
        return imei;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMacAddressWiFi() {
        return macAddressWiFi;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public int getRadioType() {
        return radioType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list; adding to it directly bypasses the cap and the duplicate check in
     * addWiFiMacAddress.
     */
    public ArrayList<String> getWifiMacAddresses() {
        return wifiMacAddresses;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public void setCountSatellites(int countSatellites) {
        this.countSatellites = countSatellites;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationAreaCode(int locationAreaCode) {
        this.locationAreaCode = locationAreaCode;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMacAddressWiFi(String macAddressWiFi) {
        this.macAddressWiFi = macAddressWiFi;
    }

    public void setMobileCountryCode(int mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public void setMobileNetworkCode(int mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    public void setRadioType(int radioType) {

        //Wi-Fi is added to the radio types already set; any other type replaces them.
        if(radioType==RADIO_TYPE_WIFI && !isExistsRadioTypeWiFi()){
            this.radioType |= radioType;
        }else{
            // When Wi-Fi is already in the mask, passing WIFI again lands here and replaces it;
            // for example, 17 becomes 16.
            this.radioType = radioType;
        }

    }

    public void setTimeStamp(long timeStamp) {

        if(timeStamp==0){
            // A zero timestamp is replaced with the device clock, in seconds, and a warning is
            // logged.
            timeStamp = System.currentTimeMillis()/1000;
            Log.w("LocationFormat", "setTimeStamp from local device");
        }

        this.timeStamp = timeStamp;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}//class
