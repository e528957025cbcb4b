package com.quavotro.lib.telephony;

/**
 * Events of PhoneInfo and PreferredPhoneSignal.
 */
public interface PhoneListener {

    /**
     * @param signalStrength percent 0-100, or -1 when unknown
     */
    void onPhoneSignalStrengthChanged(int signalStrength);

    void onPhoneCellLocationChanged(int cid, int lac, double latitude, double longitude);
}
