/*
 * Formats, looks up and compares phone numbers. formatPhoneNumber adds the country calling code to
 * local numbers and formats them internationally with libphonenumber, but only in local-database
 * mode. getContactNameHumanReadable turns a number into a contact name, falling back to the number
 * or an "unknown" label. isEqualPhoneNumber tries exact, cleaned, platform and prefix-plus-suffix
 * matches in turn. getCountryCode feeds both the formatting and the contact lookup, and a single
 * PhoneNumberUtil is created on first use.
 */
package com.quavotro.launcher.grandlauncher.core;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.telephony.PhoneCountryPrefix;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;

public class UtilContacts {
    public static PhoneNumberUtil utilPhoneNumber;
    /**
     * Special number that is shown as the app's name rather than being formatted or looked up.
     */
    public static final String NUMBER_APP_UPDATE = "+48000000000";

    public static String formatPhoneNumber(LocalPreferences preferences, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Uses contains, so any value holding this number matches, while
        // getContactNameHumanReadable needs an exact match.
        if (value.contains(NUMBER_APP_UPDATE)) {
            return preferences.getStringCustom(R.string.app_name);
        }
        // Outside local-database mode, and for values of six characters or fewer such as short
        // service codes, the input comes back unchanged.
        if (DbCore.mode != DbCore.Mode.DatabaseLocal || value.length() <= 6)
            return value;

        String original = value;
        try {
            initPhoneNumberUtil();
            String countryCode = getCountryCode(preferences.getContext());
            // A number without a leading plus gets the country prefix put in front; a number that
            // already has one is kept as is.
            if (!UtilString.isEmpty(countryCode) && !original.startsWith("+")) {
                value = countryCode + original;
            } else {
                value = original;
            }
            // Parsing with an empty region needs the number to carry its own country code. A parse
            // failure lands in the catch, which returns the unformatted input.
            PhoneNumber pn = utilPhoneNumber.parse(value, "");
            return utilPhoneNumber.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            e.printStackTrace();
            return original;
        }
    }
    public static String formatPhoneNumberHumanReadable(LocalPreferences preferences, String value) {
        return formatPhoneNumber(preferences, value);
    }
    public static DbContact getContactByNumber(Context context, String number) {
        String countryCode = getCountryCode(context);
        // A missing country code is passed as an empty string.
        return DbContacts.getByPhoneNumber(context, UtilString.normalizePhoneNumber(number), countryCode != null ? countryCode : "");
    }
    public static String getContactNameHumanReadable(LocalPreferences preferences, String phone_number, boolean allowUseNumber, boolean formatNumber) {
        // Lookup order: the special number, then the stored contact name, then the number
        // (formatted or raw), then the "unknown" text.
        if (!TextUtils.isEmpty(phone_number) && NUMBER_APP_UPDATE.equals(phone_number)) {
            return preferences.getContext().getString(R.string.app_name);
        }
        DbContact contact = getContactByNumber(preferences.getContext(), phone_number);
        if (contact != null && !UtilString.isEmpty(contact.name)) {
            return contact.name;
        }
        if (allowUseNumber) {
            return formatNumber ? formatPhoneNumberHumanReadable(preferences, phone_number) : phone_number;
        }
        return preferences.getStringCustom(R.string.gl_unknown);
    }
    /**
     * Takes the region from PhoneInfo first, then the locale's country, e.g. "PL". The region is
     * turned into a calling prefix by PhoneCountryPrefix. Returns null when neither source gives a
     * region.
     */
    public static String getCountryCode(Context context) {
        String country = PhoneInfo.countryCode;
        if (UtilString.isEmpty(country) && context != null) {
            try {
                Locale locale = context.getResources().getConfiguration().locale;
                country = locale.getCountry();
            } catch (Throwable th) {
            }
        }
        if (UtilString.isEmpty(country)) {
            return null;
        }
        return PhoneCountryPrefix.get(country);
    }
    public static void initPhoneNumberUtil() {
        if (utilPhoneNumber == null) {
            utilPhoneNumber = PhoneNumberUtil.getInstance();
        }
    }
    /**
     * Returns false when either input is empty.
     */
    public static boolean isEqualPhoneNumber(Context context, String orig, String compare) {
        if (!TextUtils.isEmpty(orig) && !TextUtils.isEmpty(compare)) {
            if (orig.equals(compare)) {
                return true;
            }
            orig = UtilString.cleanPhoneNumberForComparison(orig);
            compare = UtilString.cleanPhoneNumberForComparison(compare);
            if (orig.equals(compare)) {
                return true;
            }
            // When both numbers are international after cleaning, only exact equality counts, and
            // the looser checks below are skipped.
            if (orig.startsWith("+") && compare.startsWith("+")) {
                return orig.equals(compare);
            }
            // Platform comparisons are tried next. Any exception they throw is ignored, and the
            // prefix check below runs instead.
            try {
                if (context != null) {
                    if (PhoneNumberUtils.compare(context, orig, compare)) {
                        return true;
                    }
                }
                if (PhoneNumberUtils.compare(orig, compare)) {
                    return true;
                }
            }
            catch (Throwable e) { }
            // phoneA becomes the number with a leading plus. phoneB becomes the other number only
            // when it has none. When neither number is international, phoneA stays null and the
            // result is false.
            String phoneA = null;
            if (orig.startsWith("+")) {
                phoneA = orig;
            }
            else if (compare.startsWith("+")) {
                phoneA = compare;
            }
            String phoneB = null;
            if (orig.startsWith("+"))
            {
                if (!compare.startsWith("+"))
                {
                    phoneB = compare;
                }
            }
            else
                phoneB = orig;
            if (phoneA != null && phoneB != null
                    && phoneA.endsWith(phoneB))
            {
                // prefix is the leading part left over, e.g. "+441234567890" vs "1234567890" gives
                // "+44", length 3, so they match.
                String prefix = phoneA.substring(0, (phoneA.length() - phoneB.length()));
                // A prefix of 2 to 5 characters means a plus followed by one to four digits.
                if (prefix.startsWith("+") && prefix.length() >= 2 && prefix.length() <= 5)
                    return true;
                if (prefix.startsWith("00") && prefix.length() >= 3 && prefix.length() <= 6)
                    return true;
            }
        }
        return false;
    }

    /**
     * True when a contact matches the normalised number with the current country prefix.
     */
    public static boolean isExistsPhoneNumber(Context context, String number) {
        return getContactByNumber(context, number) != null;
    }
}
