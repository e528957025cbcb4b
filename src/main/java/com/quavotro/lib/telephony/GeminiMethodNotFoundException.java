package com.quavotro.lib.telephony;

/**
 * A per-slot TelephonyManager method could not be found or called by reflection.
 */
public class GeminiMethodNotFoundException extends Exception {

    public GeminiMethodNotFoundException(String methodName) {
        super(methodName);
    }
}
