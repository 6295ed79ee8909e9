/*
 * Lists contacts with local info for selection and narrows the list through a search box in the
 * action bar. Typing calls filterByQuery, which rebuilds filteredPhoneNumbers from
 * ContactsDatabase and refreshes the adapter; the same filter reruns with the stored query
 * whenever the database reports local or remote changes. The adapter reads filteredPhoneNumbers
 * directly and shows one placeholder row when it is empty. Remove listeners on the autoremove
 * manager run when the fragment detaches.
 */
package com.valterio.pext;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valterio.pext.model.LocalContact;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactSelectFragment extends android.app.Fragment
                                   implements AdapterView.OnItemClickListener,
                                              ContactsDatabase.Observer,
                                              SearchView.OnQueryTextListener,
                                              AutoremovableObserver.Fragment,
                                              ActionBarViewModel.Provider {

    /**
     * Reads filteredPhoneNumbers on every call, so replacing that list and notifying is enough to
     * refresh the rows.
     */
    private class ContactListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row at least, the no-contacts row when nothing matches.
            return Math.max(filteredPhoneNumbers.size(), 1);
        }

        @Override
        public Object getItem(int position) {
            // Null for the placeholder row shown when nothing matches.
            return filteredPhoneNumbers.size() > 0 ? filteredPhoneNumbers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the phone number itself, or -1 for the placeholder.
            return filteredPhoneNumbers.size() > 0 ? filteredPhoneNumbers.get(position) : -1;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the placeholder apart from contact rows, so the convertView
            // handed to a contact row is a recycled contact row or null, which the cast below
            // relies on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the placeholder, which appears only at position 0 when the list is empty;
            // type 1 is a contact row.
            return position >= filteredPhoneNumbers.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (position >= filteredPhoneNumbers.size()) {
                // The placeholder is inflated fresh each time instead of reusing convertView.
                view = View.inflate(getActivity(), R.layout.no_contacts_found, null);
            }
            else {
                ContactListItemView contactListItemView = (ContactListItemView) convertView;

                if (contactListItemView == null)
                    contactListItemView = new ContactListItemView(getActivity());

                view = contactListItemView;

                long phoneNumber = filteredPhoneNumbers.get(position);

                // Names come from local contact info, matching the numbers this list is built
                // from.
                LocalContact localContact = ContactsDatabase.sharedDatabase().localContactForPhoneNumber(phoneNumber);

                contactListItemView.nameLabel.setText(localContact.name);

                String phoneLabelText = PextPhoneNumberUtil.nationalFormattedNumberForLong(phoneNumber);

                contactListItemView.phoneLabel.setText(phoneLabelText);

                ImageView profileImageView = contactListItemView.profileImageView;
                // Every row shows the placeholder picture; no photo is loaded here.
                profileImageView.setImageResource(R.drawable.profile_picture_placeholder);
            }

            return view;
        }
    }

    private ContactListAdapter listAdapter;
    private ListView listView;
    /**
     * Starts with every number that has local info, so the full list shows before any search.
     */
    private List<Long> filteredPhoneNumbers = Lists.newArrayList(ContactsDatabase.sharedDatabase().allNumbersWithLocalInfo());
    private Set<Long> selectedPhoneNumbers = Sets.newHashSet();
    /**
     * Kept so the database callbacks can reapply the current search.
     */
    private String query = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and no search item appears.
        setHasOptionsMenu(true);

        listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));

        listView.setOnItemClickListener(this);

        listAdapter = new ContactListAdapter();
        listView.setAdapter(listAdapter);

        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on, ContactsDatabase changes reach the did-change callbacks below.
        ContactsDatabase.sharedDatabase().addObserver(this);
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.invite_contact);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add(R.string.search);
        // Always shown as an action, an icon that expands into the search view and collapses back.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchView searchView = new SearchView(getActivity());
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When nothing matches, the only row is the placeholder, so clicks on it are ignored.
        if (filteredPhoneNumbers.size() != 0) {
            long phoneNumber = filteredPhoneNumbers.get(position);
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            }
        }
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase database,
                                   Set<Long> numbersWithUpdatedName,
                                   Set<Long> removedNumbers,
                                   Set<Long> newNumbers) {
        // Reruns the current search so added, renamed or removed contacts show up.
        filterByQuery(query);
    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase database,
                                    Set<Long> numbersWithDirtyName,
                                    Set<Long> numbersWithDirtyProfilePicture,
                                    Set<Long> removedRemoteInfo,
                                    Set<Long> newRemoteInfo) {
        // Remote changes also rerun the search, though rows use only local info.
        filterByQuery(query);
    }

    /**
     * Group changes leave the list untouched.
     */
    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase database,
                                         Set<Long> groupIdsWithDirtyName,
                                         Set<Long> groupIdsWithDirtyProfile,
                                         Set<Long> groupIdsWithDirtyUsers,
                                         Set<Long> removedRemoteGroupIds,
                                         Set<Long> newRemoteGroupIds) {

    }

    /**
     * A failed remote update leaves the list as it is.
     */
    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase database) {

    }

    /**
     * Same word-prefix match as ContactSearchUtil, but over local contact names; an empty query
     * restores every local number. A new list object is built each time, and the listAdapter
     * created in onCreateView must exist before this runs.
     */
    private void filterByQuery(String query) {
        this.query = query;

        filteredPhoneNumbers = Lists.newArrayList();

        if (query.length() > 0) {
            String[] queryWords = query.split("\\s");

            for (long phoneNumber : ContactsDatabase.sharedDatabase().allNumbersWithLocalInfo()) {
                boolean allMatched = true;
                LocalContact localContact = ContactsDatabase.sharedDatabase().localContactForPhoneNumber(phoneNumber);
                for (String word : queryWords) {
                    // Each word must start a word in the name; for "an sm", "Ann Smith" matches
                    // and "Dan Smith" does not.
                    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(word), Pattern.CASE_INSENSITIVE);

                    if (!pattern.matcher(localContact.name).find()) {
                        allMatched = false;
                        break;
                    }
                }

                if (allMatched)
                    filteredPhoneNumbers.add(phoneNumber);
            }
        }
        else {
            filteredPhoneNumbers.addAll(ContactsDatabase.sharedDatabase().allNumbersWithLocalInfo());
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // follows each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every text change, including clearing the box back to the full list.
        filterByQuery(newText);
        return false;
    }

    /**
     * Created with the fragment; its remove listeners run in onDetach.
     */
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super.onDetach, so every remove listener added to this manager fires once the
        // fragment leaves its activity.
        getAutoRemoveManager().notifyListeners();
    }
}
