package com.quavotro.lib.telephony;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneCountryPrefix {
    /**
     * The calling code of a country, e.g. "+48" for "PL" or "pl"; null for an unknown country.
     */
    public static String get(String countryIso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase(Locale.ROOT));
        return code == 0 ? null : "+" + code;
    }
}
