/*
 * Shows the stored phone number in international format on an inflated account screen and supplies
 * an action bar titled with the account string. The number is read once when the view is created,
 * so a later change shows only after the view is rebuilt.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AccountFragment extends Fragment
                             implements ActionBarViewModel.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account, container, false);
        TextView phoneNumberValueLabel = (TextView) rootView.findViewById(R.id.phoneNumberValueLabel);
        phoneNumberValueLabel.setText(PextPhoneNumberUtil.internationalFormattedNumberForLong(Account.userAccount().phoneNumber()));

        return rootView;
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(getActivity().getString(R.string.account));
    }
}
