package com.valterio.pext;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * This class implements some operations related to phone numbers that are unique to Pext. It
 * depends on PhoneNumberUtil in order to do that.
 */
public class PextPhoneNumberUtil {
    /**
     * Convert the given country code and national number to the long used
     * internally to refer to the phone number.
     */
    public static long longRepresentation(String countryCode, String nationalNumber) {
        // Joins the two digit strings, so "1" and "4155550100" give 14155550100. A non-digit
        // character or an empty result makes parseLong throw NumberFormatException.
        return Long.parseLong(countryCode + nationalNumber);
    }

    /**
     * Return the default region from which formatted number strings are parsed.
     */
    public static String defaultRegion() {
        String userCountryCode;
        if (Account.userAccount().isRegistered()) {
            Phonenumber.PhoneNumber parsedNumber;
            try {
                // The stored long has no "+", so one is put in front for parse to read the calling
                // code. A parse failure is rethrown as an AssertionError.
                String userNumberString = Long.valueOf(Account.userAccount().phoneNumber()).toString();
                parsedNumber = PhoneNumberUtil.getInstance().parse("+" + userNumberString, "US");
            } catch (NumberParseException e) {
                throw new AssertionError(e);
            }

            // Maps the calling code to its main region, e.g. 44 to "GB".
            userCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(parsedNumber.getCountryCode());
        } else {
            // Get user country code
            TelephonyManager tm = (TelephonyManager)ApplicationUtil.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // With no registered number, the SIM country is used. When the SIM gives fewer than
            // two characters, the device locale's country is used instead.
            userCountryCode = tm.getSimCountryIso();
            if (userCountryCode == null || userCountryCode.length() < 2) {
                userCountryCode = Locale.getDefault().getCountry();
            }
            userCountryCode = userCountryCode.toUpperCase(Locale.US);
            // If the country code is 0 for the device's country, we will default to US
            String countryCallingCode = Integer.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(userCountryCode)).toString();
            // getCountryCodeForRegion returns 0 for a region it does not know, so such devices
            // fall back to "US".
            if (countryCallingCode.equals("0")) {
                userCountryCode = "US";
            }
        }

        return userCountryCode;
    }

    /**
     * Returns the Phonenumber object for the long representation of the phone
     * number.
     */
    private static Phonenumber.PhoneNumber phoneNumberForLong(long phoneNumber) {
        Phonenumber.PhoneNumber phonenumber = null;
        try {
            String numberString = Long.valueOf(phoneNumber).toString();
            // The leading "+" makes parse take the country calling code from the digits, e.g.
            // 14155550100 reads as +1 4155550100. The result is null when parsing fails.
            phonenumber = PhoneNumberUtil.getInstance().parse("+" + numberString, defaultRegion());
        } catch (NumberParseException e) {
            // Unless something weird is happening, this is unlikely to fail
        }

        return phonenumber;
    }

    /**
     * Return the country code for the phone number.
     */
    public static String countryCodeForLong(long phoneNumber) {
        Phonenumber.PhoneNumber parsedNumber = phoneNumberForLong(phoneNumber);

        String countryCode;
        if (parsedNumber != null) {
            countryCode = Integer.valueOf(parsedNumber.getCountryCode()).toString();
        } else {
            // A parse failure gives an empty string here instead of an exception.
            countryCode = "";
            Log.e("", "Failed to get country code for number: " + phoneNumber);
        }

        return countryCode;
    }

    /**
     * Convert the phone number representation used by the server to the long
     * representation that is used by this application.
     */
    public static long phoneNumberForString(String phoneNumber) {
        // Expects the server form "countryCode-nationalNumber", e.g. "1-4155550100" gives
        // 14155550100. Input without a "-" throws ArrayIndexOutOfBoundsException, and segments
        // after the second are ignored.
        String[] phoneNumberComponents = phoneNumber.split("-");

        String countryCode = phoneNumberComponents[0];
        String nationalNumber = phoneNumberComponents[1];

        return longRepresentation(countryCode, nationalNumber);
    }

    /**
     * Return the national number for the given phone number.
     */
    public static String nationalNumberForLong(long phoneNumber) {
        Phonenumber.PhoneNumber parsedNumber = phoneNumberForLong(phoneNumber);

        String nationalNumber;
        if (parsedNumber != null) {
            // The national number is held as a long, so it has no leading zeros.
            nationalNumber = Long.valueOf(parsedNumber.getNationalNumber()).toString();
        } else {
            nationalNumber = "";
            Log.e("", "Failed to get national number for number: " + phoneNumber);
        }

        return nationalNumber;
    }

    /**
     * Formats the national number for the phone number. e.g.
     *
     * (xxx) yyy-zzzz
     */
    public static String nationalFormattedNumberForLong(long phoneNumber) {
        Phonenumber.PhoneNumber parsedNumber = phoneNumberForLong(phoneNumber);

        // A number that does not parse, such as 10 from an address book's "000", keeps its digits.
        if (parsedNumber == null) {
            return "+" + phoneNumber;
        }
        return PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    /**
     * Formats the international number for the phone number. e.g.
     *
     * +X xxx yyy zzzz
     */
    public static String internationalFormattedNumberForLong(long phoneNumber) {
        Phonenumber.PhoneNumber parsedNumber = phoneNumberForLong(phoneNumber);

        if (parsedNumber == null) {
            return "+" + phoneNumber;
        }
        return PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }
}
