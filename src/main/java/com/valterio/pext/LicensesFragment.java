/*
 * Builds the licences screen in code, with the licence text in a padded text view inside a gray
 * scroll view so long text can scroll, and sets the Licenses title for the action bar.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Names the libraries and the font the app ships, with their licences.
 */
public class LicensesFragment extends Fragment implements ActionBarViewModel.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp is converted to pixels for the current display density and applied to all four
        // sides.
        int padding = ResourceUtil.dpToPixels(getActivity(), 16);
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.licenses_text);
        ScrollView view = new ScrollView(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        view.addView(textView);
        return view;
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.licenses);
    }
}
