/*
 * Gathers the cells the phone currently reports into a list of LocationFormat records, once, at
 * construction. The constructor calls init. init first reads the country code, network code and
 * device id from PhoneInfo. It then fills the list from getAllCellInfo and, only if that adds
 * nothing, from getCellLocation. Last, it copies the device id onto every record.
 * getListLocationData returns that same list, built once.
 */
package com.quavotro.launcher.grandlauncher.location;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.utils.android.UtilDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class CellLocationDataBuilder {

    private PhoneInfo               phoneInfo;
    /**
     * Phone-level codes read in init; CDMA and getCellLocation records copy these, since those
     * sources supply no MCC or MNC here.
     */
    private int mobileCountryCode;
    private int mobileNetworkCode;
    private String                  deviceId;

    /**
     * Cleared and refilled by init and handed out as-is by getListLocationData, so callers share
     * this instance.
     */
    private ArrayList<LocationFormat> listLocationData = new ArrayList<>();

    public CellLocationDataBuilder(PhoneInfo phoneInfo, UtilDeviceInfo deviceInfo) {
        this.phoneInfo = phoneInfo;
        init();
    }

    /**
     * Adds one record per entry that is GSM, CDMA, WCDMA or LTE, and skips other subtypes. A null
     * or empty result adds nothing, which makes init fall back to appendFromCellLocation.
     */
    private void appendFromCellInfo(){
        List<CellInfo> listCellInfo = phoneInfo.getTelephonyManager().getAllCellInfo();

        if(listCellInfo==null || listCellInfo.isEmpty()){
            return;
        }

        for (CellInfo cellInfo: listCellInfo) {
            // The record's constructor stamps the current time in seconds; the record is added
            // only when one of the type checks below matches.
            LocationFormat data = new LocationFormat();

            if (cellInfo instanceof CellInfoGsm) {

                data.setRadioType(LocationFormat.RADIO_TYPE_GSM);

                CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                data.setCellId(id.getCid());
                data.setLocationAreaCode(id.getLac());
                data.setMobileCountryCode(id.getMcc());
                data.setMobileNetworkCode(id.getMnc());

                listLocationData.add(data);
            }

            // A CDMA identity gives a base station id and a network id, which are mapped to cellId
            // and locationAreaCode; the country and network codes come from init.
            if (cellInfo instanceof CellInfoCdma) {

                data.setRadioType(LocationFormat.RADIO_TYPE_CDMA);

                CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
                data.setCellId(id.getBasestationId());
                data.setLocationAreaCode(id.getNetworkId());
                data.setMobileCountryCode(mobileCountryCode);
                data.setMobileNetworkCode(mobileNetworkCode);

                listLocationData.add(data);
            }

            if (cellInfo instanceof CellInfoWcdma) {

                CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();

                data.setRadioType(LocationFormat.RADIO_TYPE_WCDMA);
                data.setCellId(id.getCid());
                data.setLocationAreaCode(id.getLac());
                data.setMobileCountryCode(id.getMcc());
                data.setMobileNetworkCode(id.getMnc());

                listLocationData.add(data);
            }

            if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();

                data.setRadioType(LocationFormat.RADIO_TYPE_LTE);
                data.setCellId(id.getCi());
                // LTE supplies no area code here. 0 replaces the Integer.MAX_VALUE default so
                // isExistsDataBts can pass and encode writes the cell fields, provided the cell id
                // is above 0.
                data.setLocationAreaCode(0);
                data.setMobileCountryCode(id.getMcc());
                data.setMobileNetworkCode(id.getMnc());

                listLocationData.add(data);
            }
        }//for
    }//method

    /**
     * Reads a single location. A null result, or any type other than GSM or CDMA, fails both
     * instanceof checks and adds nothing.
     */
    private void appendFromCellLocation(){
        CellLocation cellLocation = phoneInfo.getTelephonyManager().getCellLocation();

        if (cellLocation instanceof GsmCellLocation) {

            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;

            LocationFormat data = new LocationFormat();
            data.setRadioType(LocationFormat.RADIO_TYPE_GSM);
            data.setCellId(gsmCellLocation.getCid());
            data.setLocationAreaCode(gsmCellLocation.getLac());
            data.setMobileCountryCode(mobileCountryCode);
            data.setMobileNetworkCode(mobileNetworkCode);
            listLocationData.add(data);
        }

        if (cellLocation instanceof CdmaCellLocation) {

            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

            LocationFormat data = new LocationFormat();
            data.setRadioType(LocationFormat.RADIO_TYPE_CDMA);
            data.setCellId(cdmaCellLocation.getBaseStationId());
            data.setLocationAreaCode(cdmaCellLocation.getNetworkId());
            data.setMobileCountryCode(mobileCountryCode);
            data.setMobileNetworkCode(mobileNetworkCode);
            listLocationData.add(data);
        }

    }

    private void init(){
        // Must run before the append calls, because the CDMA records and the getCellLocation
        // records copy these codes.
        mobileCountryCode = phoneInfo.getMcc();
        mobileNetworkCode = phoneInfo.getMnc();
        deviceId = phoneInfo.getDeviceId();

        listLocationData.clear();

        appendFromCellInfo();

        //fall back to the legacy cell location when no cell info is available
        if(listLocationData.isEmpty()){
            appendFromCellLocation();
        }

        updateDeviceId();

    }

    /**
     * Sets the same id as imei on every record; a null or empty id leaves all records unchanged.
     */
    private void updateDeviceId(){


        if(TextUtils.isEmpty(deviceId)){
            return;
        }

        for(LocationFormat data:listLocationData){
            data.setImei(deviceId);
        }
    }

    public ArrayList<LocationFormat> getListLocationData() {
        return listLocationData;
    }

}
