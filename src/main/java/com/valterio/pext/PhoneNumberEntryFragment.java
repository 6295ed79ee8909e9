/*
 * Collects the user's country calling code and national number and sends them to the server to
 * start registration. On a fresh start, onCreateView derives a default calling code from the SIM
 * country, or else the locale, and fills the code field and the country button; that default is
 * saved across recreation and put back when the code field loses focus holding an unassigned code.
 * Two text watchers keep the number formatted for the current code and the button label in step
 * with it, while the country dialog sets the code through its target fragment. The Done menu item
 * posts the request; success pushes the verification screen and failure shows a message chosen
 * from the error body.
 */
package com.valterio.pext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.VerificationViewModel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fragment showing the phone number entry view that is pushed as the first
 * screen of the main flow for the application.
 *
 */
public class PhoneNumberEntryFragment extends Fragment implements View.OnClickListener, ActionBarViewModel.Provider,
        InputViewModel.Provider {
    /**
     * Holds the national number as typed and as reformatted by PhoneNumberTextWatcher; only its
     * digits are sent when Done is pressed.
     */
    private EditText phoneNumber;
    /**
     * Calling code digits, typed by the user or set from the default or the country dialog; the
     * watchers and the formatter parse this text as an int.
     */
    private EditText countryCode;
    /**
     * Set in donePressed and dismissed and cleared by whichever response callback runs while the
     * fragment is still attached.
     */
    private Dialog progressDialog;
    /**
     * Shows the display name of the region for the current code; its label is also handed to the
     * country dialog to preselect a row.
     */
    private Button countryButton;

    /**
     * Item id of the send menu item, matched in onOptionsItemSelected.
     */
    private static final int DONE = 1;

    /**
     * Holds the country code that is used by default for the device.
     */
    private String defaultCountryCode;

    /**
     * True if the Done button should be enabled.
     */
    private boolean doneEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu, so the send item would not
        // appear.
        setHasOptionsMenu(true);

        // onCreateView finds the default code on a fresh start only, so a recreated fragment gets
        // it back here.
        if (savedInstanceState != null) {
            defaultCountryCode = savedInstanceState.getString("defaultCountryCode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the default so the focus-loss reset in onCreateView still has a code to restore
        // after the fragment is recreated.
        outState.putString("defaultCountryCode", defaultCountryCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.phone_number_entry, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));

        phoneNumber = (EditText) rootView.findViewById(R.id.phone_number);
        phoneNumber.addTextChangedListener(new PhoneNumberTextWatcher());

        countryCode = (EditText) rootView.findViewById(R.id.country_code);
        countryCode.addTextChangedListener(new CountryCodeTextWatcher());

        countryButton = (Button)rootView.findViewById(R.id.country_button);
        countryButton.setOnClickListener(this);

        if (savedInstanceState == null) {
            // Get user country code
            TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String userCountryCode = tm.getSimCountryIso();
            // An empty SIM country, as with no SIM, falls back to the locale's country; if that is
            // empty too, the lookup below returns 0 and the US fallback applies.
            if (userCountryCode == null || userCountryCode.length() < 2) {
                userCountryCode = Locale.getDefault().getCountry();
            }
            // getSimCountryIso gives a lowercase ISO code, while libphonenumber region codes are
            // uppercase, e.g. "ca" becomes "CA".
            userCountryCode = userCountryCode.toUpperCase(Locale.US);

            // If the country code is 0 for the device's country, we will default to US
            String countryCallingCode = Integer.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(userCountryCode)).toString();
            // getCountryCodeForRegion returns 0 for a region the library does not know, such as an
            // empty string.
            if (countryCallingCode.equals("0")) {
                countryCallingCode = "1";
                userCountryCode = "US";
            }

            defaultCountryCode = countryCallingCode;
            countryCode.setText(countryCallingCode);

            Locale currentCountry = new Locale("", userCountryCode);
            countryButton.setText(currentCountry.getDisplayCountry());
        }

        // Runs when focus leaves the code field and rewrites only a code that maps to no region.
        countryCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // If the country code field was left empty, then reset it to the default
                    int typedCountryCode = 0;
                    try {
                        typedCountryCode = Integer.parseInt(countryCode.getText().toString());
                    } catch (NumberFormatException e) {
                        // The field is allowed to be empty, in which case this will fail
                    }
                    // getRegionCodeForCountryCode returns "ZZ" for any unassigned code, so an
                    // empty field, text too large for an int (both leave typedCountryCode at 0)
                    // and an unassigned code all reset to the default; the setText then fires
                    // CountryCodeTextWatcher to relabel the button.
                    String countryForTypedCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(typedCountryCode);
                    if (countryForTypedCountryCode.equals("ZZ")) {
                        // Country code is invalid
                        countryCode.setText(defaultCountryCode);
                    }
                }
            }
        });
        return rootView;
    }


    /*********************
     * InputViewModel.Provider implementation
     */

    @Override
    public InputViewModel getInputViewModel() {
        InputViewModel inputViewModel = new InputViewModel();
        inputViewModel.showInitially = true;
        inputViewModel.showOnResume = true;
        inputViewModel.hideInitially = false;
        inputViewModel.hideOnResume = false;

        return  inputViewModel;
    }

    /*********************
     * ActionBarViewModel.Provider implementation
     */

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.your_phone_number);
    }


    /*********************
     * Callbacks
     */

    /**
     * This creates the menu with the Done button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // shouldEnableDoneButton returns true, so the item is enabled in every case; doneEnabled
        // records that state.
        MenuItem item = menu.add(Menu.NONE, DONE, Menu.NONE, R.string.send_sms);
        item.setEnabled(shouldEnableDoneButton());
        doneEnabled = item.isEnabled();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        // Only the send item is handled here; returning false leaves other items to other
        // handlers.
        if (id == DONE) {
            donePressed();
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /*********************
     * Handlers
     */

    /**
     * Return true if the Done button should be enabled.
     */
    private boolean shouldEnableDoneButton() {
        // Returns true whatever the fields hold.
        return true;
    }

    /**
     * Gets called when Done is pressed. This initiates the process of
     * registering or changing the phone number with the server.
     */
    private void donePressed() {
        // Does nothing when the fragment is not attached to an activity.
        if (this.getActivity() == null) {
            return;
        }
        // Strips the punctuation the formatter added, e.g. "(650) 253-0000" becomes "6502530000";
        // the code field text is sent as it stands.
        final String nationalNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber.getText().toString());
        // Kept in a field so the response callbacks can dismiss it.
        progressDialog = DialogUtil.showProgressDialogWithMessage(this, R.string.connecting);
        Requests.registrationRequest(countryCode.getText().toString(), nationalNumber,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // A response arriving after the fragment detached is dropped without
                        // touching the dialog or pushing a screen.
                        Activity enclosingActivity = PhoneNumberEntryFragment.this.getActivity();
                        if (enclosingActivity == null) {
                            // View has been dismissed
                            return;
                        }

                        progressDialog.dismiss();
                        progressDialog = null;

                        VerificationViewModel viewModel;
                        try {
                            // A body that does not map to VerificationViewModel is rethrown
                            // unchecked, ending the callback with an exception.
                            viewModel = JsonUtil.createModelFromJsonObject(VerificationViewModel.class, jsonObject);
                        } catch (JsonModelException e) {
                            // the data should always be properly formatted so something is seriously wrong if we reach this
                            throw new RuntimeException(e);
                        }

                        // The verification screen gets the code field's text as it stands now and
                        // the digits captured when Done was pressed.
                        VerificationFragment fragment = VerificationFragment.create(countryCode.getText().toString(), nationalNumber, viewModel);
                        PextFragmentManager.getFromFragment(PhoneNumberEntryFragment.this).pushFragment(fragment);
                        AnalyticsUtil.track("PhoneNumberEntrySucceeded");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Activity enclosingActivity = PhoneNumberEntryFragment.this.getActivity();

                        if (enclosingActivity == null) {
                            // View has been dismissed
                            return;
                        }

                        progressDialog.dismiss();
                        progressDialog = null;

                        // Error substrings are checked in order; INVALID_PHONE_NUMBER_COUNTRY_CODE
                        // must come before INVALID_PHONE_NUMBER because the shorter string is
                        // contained in the longer, and swapping them would show the wrong message.
                        // With no match the connection message stays.
                        String response = VolleyUtil.stringBodyFromNetworkResponse(volleyError.networkResponse);
                        String errorMessage = enclosingActivity.getString(R.string.error_check_connection);
                        if (response.contains("INVALID_PHONE_NUMBER_COUNTRY_CODE")) {
                            errorMessage = enclosingActivity.getString(R.string.error_country_code_in_phone_number);
                        } else if (response.contains("INVALID_PHONE_NUMBER")) {
                            errorMessage = enclosingActivity.getString(R.string.invalid_phone_number);
                        } else if (response.contains("USER_RELEGATED")) {
                            errorMessage = enclosingActivity.getString(R.string.too_many_verification_attempts);
                        }

                        DialogUtil.showSimpleDialogWithMessage(PhoneNumberEntryFragment.this, errorMessage);
                        AnalyticsUtil.trackFailedRequest("PhoneNumberEntry", volleyError);
                    }
                });
    }

    private void onCountrySelected(String region) {
        // setText fires CountryCodeTextWatcher, which labels the button with the main region for
        // the code, e.g. "GB" gives 44; the next lines then set the chosen region's own name.
        countryCode.setText(Integer.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)).toString());
        Locale countryLocale = new Locale("", region);
        countryButton.setText(countryLocale.getDisplayCountry());
        // Reformat existing phone number, in place so the cursor stays where the user types
        phoneNumber.getText().replace(0, phoneNumber.length(), formattedPhoneNumberForPhoneNumber(phoneNumber.getText().toString()));
    }

    /**
     * Passes the button label so the dialog can preselect the row with the same name, and sets
     * this fragment as target so OK can call onCountrySelected.
     */
    @Override
    public void onClick(View view) {
        if (view == countryButton) {
            CountrySelectDialogFragment dialogFragment = new CountrySelectDialogFragment();
            Bundle args = new Bundle();
            args.putString("country", countryButton.getText().toString());
            dialogFragment.setArguments(args);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "CountrySelect");
        }
    }

    /*********************
     * Classes
     */

    private class PhoneNumberTextWatcher implements TextWatcher {
        /**
         * True only while afterTextChanged is replacing the text, so the nested call made by that
         * replace returns at once.
         */
        boolean isInAfterTextChanged = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Modify the editable, which causes recursive calls to this method, so let's prevent
            // infinite recursion.
            if (isInAfterTextChanged) {
                return;
            }

            // The replace below re-enters afterTextChanged. The flag makes that nested call return
            // at once. Replacing the text in place, unlike setText, keeps the cursor where the
            // user types.
            isInAfterTextChanged = true;

            // Formats from the digits alone, so when the text holds no digits at all the field is
            // emptied.
            s.replace(0, s.length(), formattedPhoneNumberForPhoneNumber(s.toString()));

            isInAfterTextChanged = false;
        }
    }

    /**
     * Feeds each digit, in order, into a new AsYouTypeFormatter for the region of the current code
     * and returns its output after the last digit; non-digit characters, including punctuation
     * from an earlier pass, are skipped, so formatting is rebuilt from scratch each time. Input
     * with no digits returns "".
     */
    private String formattedPhoneNumberForPhoneNumber(String phoneNumber) {
        // Use a formatter for the country in order to format the number. With no country code
        // there is no region ("ZZ"), and the digits are left unformatted.
        String region = countryCode.getText().length() > 0 ? PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
                Integer.parseInt(countryCode.getText().toString())) : "ZZ";
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(region);
        String result = "";

        for (int i = 0 ; i < phoneNumber.codePointCount(0, phoneNumber.length()) ; i++) {
            int codePoint = phoneNumber.codePointAt(i);
            // Input each digit of the phone number and get the formatted number
            if (Character.isDigit(codePoint)) {
                result = formatter.inputDigit(Character.toChars(codePoint)[0]);
            }
        }

        return result;
    }

    /**
     * Relabels the country button on every change to the code field, including programmatic
     * setText calls; typing a new code does not reformat the number, as only onCountrySelected
     * does that.
     */
    private class CountryCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String region;
            if (countryCode.getText().length() > 0) {
                region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
                        Integer.parseInt(countryCode.getText().toString()));
            } else {
                // An empty field has no code to look up, so a string resource is used as the
                // region for the Locale below.
                region = getActivity().getString(R.string.unknown_region);
            }
            Locale countryLocale = new Locale("", region);
            countryButton.setText(countryLocale.getDisplayCountry());
        }
    }

    /**
     * This class shows a dialog to choose the country.
     *
     */
    public static class CountrySelectDialogFragment extends DialogFragment {
        /**
         * Lists the display names of every region the library supports, sorted alphabetically, and
         * on OK hands the matching region code to the target fragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Maps region code to display name and back, so each name must belong to one region;
            // the inverse lookup on OK turns the chosen name into its code.
            final BiMap<String, String> countryCodeToCountry = HashBiMap.create();
            // Get unique country names
            Set<String> countryCodes = PhoneNumberUtil.getInstance().getSupportedRegions();
            // -1 means no row is selected, which is the case when the passed label matches no
            // name; OK then does nothing unless the user taps a row.
            final MutableInt selectedItem = new MutableInt(-1);
            String selectedCountry = getArguments().getString("country");
            for (String supportedCountryCode : countryCodes) {
                String country = new Locale("", supportedCountryCode).getDisplayCountry();
                countryCodeToCountry.put(supportedCountryCode, country);
            }

            // Create the array of countries
            final String[] countries = countryCodeToCountry.values().toArray(new String[]{});
            Arrays.sort(countries);

            // Finds the row whose name equals the button label passed in, so the current country
            // opens already checked.
            for (int i = 0 ; i < countries.length ; i++) {
                if (countries[i].equals(selectedCountry)) {
                    selectedItem.value = i;
                }
            }

            builder.setTitle(R.string.choose_country)
                    .setSingleChoiceItems(countries, selectedItem.value, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping a row only records the choice; it takes effect on OK and
                            // Cancel discards it.
                            selectedItem.value = which;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The country code for the chosen country
                            if (selectedItem.value != -1) {
                                // Inverse lookup from the chosen display name to its region code,
                                // e.g. a name back to "GB", which onCountrySelected turns into a
                                // calling code.
                                String countryCode = countryCodeToCountry.inverse().get(countries[selectedItem.value]);
                                PhoneNumberEntryFragment fragment = (PhoneNumberEntryFragment) getTargetFragment();
                                fragment.onCountrySelected(countryCode);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

            return builder.create();
        }
    }
}
