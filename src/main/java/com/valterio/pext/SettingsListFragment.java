/*
 * Shows a plain list of five settings titles and opens the matching screen when a row is tapped.
 * The row position is the only link between the title array and the click switch, so both must
 * stay in the same order. Each tap pushes a new fragment through PextFragmentManager.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SettingsListFragment extends Fragment implements AdapterView.OnItemClickListener, ActionBarViewModel.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order here must match the case numbers in onItemClick; reordering one without the
        // other opens the wrong screen.
        int[] settingsIds = {
                R.string.account,
                R.string.profile,
                R.string.tutorial,
                R.string.licenses,
                R.string.about
            };
        String[] settingsStrings = new String[settingsIds.length];
        for (int i = 0; i < settingsIds.length; ++i) {
            // Resolves the titles at view creation, so they follow the current locale.
            settingsStrings[i] = getActivity().getString(settingsIds[i]);
        }

        ListView view = new ListView(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        view.setAdapter(new ArrayAdapter<String>(
                getActivity(), R.layout.settings_list_item, R.id.textView, settingsStrings));
        view.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tap handling stops when the fragment is no longer attached to an activity.
        if (getActivity() == null)
            return;

        switch(position) {
            case 0: {
                AccountFragment accountFragment = new AccountFragment();
                PextFragmentManager.getFromFragment(this).pushFragment(accountFragment);
            } break;
            case 1: {
                EditNameAndPhotoFragment fragment = new EditNameAndPhotoFragment();
                PextFragmentManager.getFromFragment(this).pushFragment(fragment);
            } break;
            case 2: {
                // The tutorial opens in replay mode rather than as a first-run flow.
                TutorialFragment fragment = new TutorialFragment().forReplay();
                PextFragmentManager.getFromFragment(this).pushFragment(fragment);
            } break;
            case 3: {
                LicensesFragment licensesFragment = new LicensesFragment();
                PextFragmentManager.getFromFragment(this).pushFragment(licensesFragment);
            } break;
            case 4: {
                AboutFragment aboutFragment = new AboutFragment();
                PextFragmentManager.getFromFragment(this).pushFragment(aboutFragment);
            } break;
        }
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        // Sets the action bar title to the settings string while this fragment is shown.
        return new ActionBarViewModel(R.string.settings);
    }
}
