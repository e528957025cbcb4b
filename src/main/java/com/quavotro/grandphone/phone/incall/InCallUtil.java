/*
 * Extracts a dialable number from a Telecom call handle for the screening service.
 */
package com.quavotro.grandphone.phone.incall;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Utilitaire d'appel téléphonique.
 */
public class InCallUtil {

    private static final String PREFIX_TEL = "tel:";

    /**
     * Decodes the whole URI text, then strips the prefix, so "tel:%2B3361" becomes "+3361". Null,
     * empty, sip: or upper-case "TEL:" handles yield "" and never null.
     */
    public static String getPhoneNumberFromUri(Uri uri) {
        if (uri != null) {
            String source = uri.toString();
            if (!TextUtils.isEmpty(source)) {
                String phoneNumberFromUri = Uri.decode(source);
                if (phoneNumberFromUri.startsWith(PREFIX_TEL)) {
                    return phoneNumberFromUri.substring(PREFIX_TEL.length());
                }
            }
        }
        return "";
    }

}
