/*
 * Stores the signed-in user's phone number, token and name in a private preferences file named
 * "account", reached through one shared instance, and pushes identity data to Mixpanel and
 * Crashlytics. Every getter reads the file again on each call, so the object holds no copy of the
 * values. Setting the token triggers updateAnalyticsIdentities, which reads the stored phone
 * number, so the number should be stored before the token.
 */
package com.valterio.pext;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Locale;

import org.json.JSONException;

public class Account {
    private static final String PHONE_NUMBER = "phone_number";
    private static final String USER_TOKEN = "user_token";
    private static final String NAME = "name";

    private static final Account instance = new Account();

    public static Account userAccount() {
        return instance;
    }

    Account() {}

    /**
     * Needs Application.onCreate to have stored the application, since the context comes from it.
     */
    private static SharedPreferences getSharedPreferences() {
        return ApplicationUtil.getApplicationContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public long phoneNumber() {
        // Returns 0 when no number is stored, and updateAnalyticsIdentities would then send "0".
        return getSharedPreferences().getLong(PHONE_NUMBER, 0L);
    }

    public void setPhoneNumber(long phoneNumber) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(PHONE_NUMBER, phoneNumber);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    public String userToken() {
        return getSharedPreferences().getString(USER_TOKEN, "");
    }

    public void setUserToken(String userToken) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(USER_TOKEN, userToken);
        editor.commit();

        updateAnalyticsIdentities();
    }

    public String name() {
        return getSharedPreferences().getString(NAME, "");
    }

    public void setName(String name)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(NAME, name);
        editor.commit();

        AnalyticsUtil.getMixpanel().getPeople().set("name", name);
    }

    /**
     * Checks only that both keys exist, not their values, so an empty stored token still counts.
     */
    boolean isRegistered() {
        return getSharedPreferences().contains(USER_TOKEN) && getSharedPreferences().contains(PHONE_NUMBER);
    }

    private boolean hasInitializedAnalyticsIdentities = false;
    public void updateAnalyticsIdentities() {
        String phoneString = ((Long)phoneNumber()).toString();

        MixpanelAPI mixpanel = AnalyticsUtil.getMixpanel();
        // Links the phone number string to the current Mixpanel distinct id, which the people
        // record is then identified by.
        mixpanel.alias(phoneString, null);
        MixpanelAPI.People people = AnalyticsUtil.getMixpanel().getPeople();
        people.identify(mixpanel.getDistinctId());
        people.set("phone", phoneString);

        Locale locale = Locale.getDefault();
        people.set("language", locale.getLanguage());
        // For language "en" and country "US" this gives "en_US".
        people.set("locale", locale.getLanguage().toLowerCase() + "_" + locale.getCountry());

        try {
            mixpanel.getSuperProperties()
                    .put("phone", phoneString)
                    .put("language", locale.getLanguage());
        } catch (JSONException e) {
            // A failure here is only printed; the country code and Crashlytics steps below still
            // run.
            e.printStackTrace();
        }

        people.set("country_code", PextPhoneNumberUtil.countryCodeForLong(phoneNumber()));

        Crashlytics.setUserIdentifier(phoneString);
    }
}
