/*
 * Decides whether a phone number is accepted as the guardian's. It is accepted only when the
 * number is non-empty, location is enabled in preferences, a guardian number is stored, and both
 * numbers resolve to contacts whose stored numbers are equal.
 */
package com.quavotro.launcher.grandlauncher.location;

import android.content.Context;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

public final class UtilLocation {

    public static boolean isGuardianAccepted(Context context, LocalPreferences pref, String number) {
        if (!TextUtils.isEmpty(number)) {
            if (pref.isLocationEnabled()) {
                if (!TextUtils.isEmpty(pref.getPhoneNumberGuardian())) {
                    DbContact contactGuardian = UtilContacts.getContactByNumber(context, pref.getPhoneNumberGuardian());
                    DbContact contactRequest = UtilContacts.getContactByNumber(context, number);
                    // If either lookup finds no contact, the result is false.
                    if (contactGuardian != null && contactRequest != null) {
                        // This compares the numbers stored on the two looked-up contacts, not the
                        // two input strings, so a match depends on how getContactByNumber resolves
                        // each input.
                        if (contactGuardian.getNumber().equals(contactRequest.getNumber())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
