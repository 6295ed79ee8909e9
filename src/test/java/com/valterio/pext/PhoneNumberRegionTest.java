/*
 * Checks which country the default phone region comes from: the SIM before the account has a
 * number, and the account's number after, even once the SIM names another country.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRegionTest {
    @Test
    public void regionComesFromTheSimBeforeRegistrationAndFromTheNumberAfter() {
        TelephonyManager telephonyManager = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimCountryIso("gb");
        assertEquals("GB", PextPhoneNumberUtil.defaultRegion());

        shadowOf(telephonyManager).setSimCountryIso("us");
        // Country code 44 gives GB while the SIM now says "us", so the expected result shows the
        // number wins.
        Account.userAccount().setPhoneNumber(447700900123L);
        Account.userAccount().setUserToken("token");
        assertEquals("GB", PextPhoneNumberUtil.defaultRegion());
    }
}
