/*
 * A fragment that lists the contacts returned by allOtherNumbersWithRemoteInfo, with a checkbox on
 * each row, for picking several phone numbers. Its arguments carry two sets: numbers that stay
 * selected and cannot be toggled, and numbers that start selected. Both seed selectedNumbers.
 * Tapping a row toggles its number in that set and redraws the row's checkbox. Done hands the set
 * to the target fragment and pops this fragment. Releasing Back tells the target the pick was
 * cancelled.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Set;

public class MultiplePextContactSelectFragment extends Fragment {
    /// Numbers that are selected and cannot be deselected
    private static final String IMMUTABLY_SELECTED_ARRAY = "immutably_selected_array";
    /// The other numbers that are selected
    private static final String SELECTED_ARRAY = "selected_array";

    public interface Target {
        /**
         * Called when done is pressed, with the selected numbers.
         */
        void onMultiplePextContactSelectDone(Set<Long> selectedNumbers);
        /**
         * Called when cancel is pressed.
         */
        void onMultiplePextContactSelectCancel();
    }

    /**
     * The generic bound makes the target both a Fragment, for setTargetFragment, and a Target, for
     * the later casts. Both sets travel in the arguments Bundle, so they survive the fragment
     * being recreated.
     */
    public static <T extends Fragment & Target> MultiplePextContactSelectFragment createFragment(Set<Long> immutablySelectedSet, Set<Long> prefilledSelectedSet, T target) {
        Bundle arguments = new Bundle();
        arguments.putLongArray(IMMUTABLY_SELECTED_ARRAY, Longs.toArray(immutablySelectedSet));
        arguments.putLongArray(SELECTED_ARRAY, Longs.toArray(prefilledSelectedSet));

        MultiplePextContactSelectFragment result = new MultiplePextContactSelectFragment();
        result.setArguments(arguments);
        result.setTargetFragment(target, 0);
        return result;
    }

    private Set<Long> immutablySelectedSet;
    /**
     * Built lazily from the arguments on first use and cached afterwards.
     */
    private Set<Long> immutablySelectedSet() {
        if (immutablySelectedSet == null) {
            immutablySelectedSet = Sets.newHashSet(Longs.asList(getArguments().getLongArray(IMMUTABLY_SELECTED_ARRAY)));
        }
        return immutablySelectedSet;
    }

    /**
     * Generated once when the class loads, then used both to add the menu item and to recognise it
     * when selected.
     */
    private static final int DONE = View.generateViewId();

    private ListView listView;
    private List<Long> phoneNumbers;
    private Set<Long> selectedNumbers;

    private ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is not invoked and the Done item never appears.
        setHasOptionsMenu(true);
        listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        // List positions index into this snapshot, which is taken again each time the view is
        // created.
        phoneNumbers = Lists.newArrayList(ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo());
        // Immutably selected numbers are put in selectedNumbers too, so the set given to the
        // target on Done includes them. Numbers in both arguments appear once.
        selectedNumbers = Sets.newHashSet(immutablySelectedSet());
        selectedNumbers.addAll(Longs.asList(getArguments().getLongArray(SELECTED_ARRAY)));

        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long phoneNumber = phoneNumbers.get(position);
                // Flips the number's membership. Immutable rows are disabled through isEnabled, so
                // they are not toggled here.
                listAdapter.setChecked(!selectedNumbers.contains(phoneNumber), position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // no-op
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listAdapter.onScroll();
            }
        });
        // Lets the list hold focus in touch mode, which the key listener needs in order to receive
        // Back.
        listView.setFocusableInTouchMode(true);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Once per press: the listener gets the key's down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Target target = (Target)getTargetFragment();
                    target.onMultiplePextContactSelectCancel();
                }
                // Returning false lets Back continue to its normal handling after the target is
                // told.
                return false;
            }
        });

        return listView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, DONE, Menu.NONE, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == DONE) {
            Target target = (Target)getTargetFragment();
            // Passes the fragment's own set rather than a copy, then removes this fragment.
            target.onMultiplePextContactSelectDone(selectedNumbers);
            PextFragmentManager.getFromFragment(this).popFragment(this);
            return true;
        }
        return false;
    }

    private class ListAdapter extends PextContactListAdapter {
        ListAdapter() {
            super(getActivity(), false, listView);
        }

        @Override
        public List<Long> getPhoneNumbers() {
            return phoneNumbers;
        }

        @Override
        protected ContactListItemView createContactListItemView() {
            return new CheckedContactListItemView(getActivity());
        }

        @Override
        public View getContactView(int position, View convertView, ViewGroup parent,
                String pextNameString, String pextInfoString, String localNameString,
                String localPhoneString, Drawable drawable) {
            // The cast relies on createContactListItemView returning CheckedContactListItemView.
            // The checkbox is refreshed on every bind because recycled rows keep the previous
            // state's image.
            CheckedContactListItemView initiallySuppliedView = (CheckedContactListItemView)super.getContactView(
                    position, convertView, parent, pextNameString, pextInfoString, localNameString,
                    localPhoneString, drawable);
            updateCheckboxForView(initiallySuppliedView, position);
            return initiallySuppliedView;
        }

        /**
         * Sets the checked state of the item at the given position.
         *
         * @param newState The new state.
         */
        private void setChecked(boolean newState, int position) {
            long phoneNumber = phoneNumbers.get(position);

            // Looks up the row on screen so its checkbox changes at once, without rebinding the
            // whole list.
            ContactListItemView view = (ContactListItemView)ListViewUtil.getVisibleViewByListAdapterPosition(position, listView);

            if (newState == true) {
                /// set checkbox on
                selectedNumbers.add(phoneNumber);
            } else {
                /// set checkbox off
                selectedNumbers.remove(phoneNumber);
            }
            updateCheckboxForView(view, position);

        }

        private void updateCheckboxForView(ContactListItemView view, int position) {

            long phoneNumber = phoneNumbers.get(position);
            ImageView checkbox = (ImageView)view.findViewById(R.id.checkbox);
            // The immutable set is checked first, so those rows always show as checked.
            if (immutablySelectedSet().contains(phoneNumber)) {
                checkbox.setImageResource(R.drawable.check_on);
            } else if (selectedNumbers.contains(phoneNumber)) {
                checkbox.setImageResource(R.drawable.check_on);
            } else {
                checkbox.setImageResource(R.drawable.check_off);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions past the end of phoneNumbers are rows the base adapter adds, and their
            // state is left to it.
            if (position < phoneNumbers.size()) {
                long phoneNumber = phoneNumbers.get(position);
                return !immutablySelectedSet().contains(phoneNumber);
            } else {
                return super.isEnabled(position);
            }
        }


    }

}
