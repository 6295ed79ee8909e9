/*
 * Builds the About screen in code as one centered text view that shows the app name and the
 * installed versionName, and gives the action bar its About title.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment implements ActionBarViewModel.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version;
        try {
            // Flags of 0 ask for no extra package details, since only versionName is read.
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new AssertionError(e);
        }
        TextView view = new TextView(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        // The version resource is a format string filled with versionName, placed on the line
        // after the app name.
        view.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version));
        return view;
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.about);
    }
}
