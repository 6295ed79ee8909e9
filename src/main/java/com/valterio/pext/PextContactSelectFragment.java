/*
 * Shows a searchable, pull-to-refresh list of contacts that have remote info, optionally leaving
 * out members of one group. It reports the tapped contact's phone number to its target fragment.
 * It observes the shared ContactsDatabase: local and remote changes reapply the current query, and
 * every database callback, including failure, ends the refresh spinner. The filtered number list
 * is the only source for the inner adapter, which reads the field on each call. Reassigning that
 * field and calling notifyDataSetChanged is how the list updates.
 */
package com.valterio.pext;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.common.collect.Lists;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PextContactSelectFragment extends android.app.Fragment
    implements ContactsDatabase.Observer, SearchView.OnQueryTextListener,
    ListView.OnItemClickListener, ListView.OnScrollListener,
    AutoremovableObserver.Fragment, SwipeRefreshLayout.OnRefreshListener,
    ActionBarViewModel.Provider {

    private static final String SHOW_INVITE =
        "show_invite";

    private static final String EXCLUDE_GROUP_ID =
        "exclude_group_id";

    /**
     * Menu item id for the overflow invite entry.
     */
    private static final int INVITE = 1;

    private ListView listView;

    private List<Long> filteredPhoneNumbers;

    private ListAdapter listAdapter;

    /**
     * Last query text, kept so database changes can refilter with it.
     */
    private String query = "";

    private SwipeRefreshLayout swipeRefreshLayout;

    private final AutoremovableObserver.AutoremoveManager autoremoveManager =
        AutoremoveManagerUtil.create();

    /**
     * The target must be a fragment implementing Target; it is stored as the target fragment and
     * receives selections.
     */
    public static <T extends AutoremovableObserver.Fragment & Target> PextContactSelectFragment
        createFragment(T target, boolean showInvite) {

        Bundle args = new Bundle();
        args.putBoolean(SHOW_INVITE, showInvite);
        PextContactSelectFragment fragment = new PextContactSelectFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment((android.app.Fragment) target, 0);
        return fragment;
    }

    /**
     * Like createFragment, but also stores a group id whose members are left out of the list.
     */
    public static <T extends AutoremovableObserver.Fragment & Target> PextContactSelectFragment
    createFragmentWithoutGroup(T target, boolean showInvite, long groupId) {

        Bundle args = new Bundle();
        args.putBoolean(SHOW_INVITE, showInvite);
        args.putLong(EXCLUDE_GROUP_ID, groupId);
        PextContactSelectFragment fragment = new PextContactSelectFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment((android.app.Fragment) target, 0);
        return fragment;
    }

    private boolean showInvite() {
        return getArguments().getBoolean(SHOW_INVITE);
    }

    private long groupId() {
        // 0, the default when absent, means no group is excluded.
        return getArguments().getLong(EXCLUDE_GROUP_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // The views are built in code: a list inside a refresh layout.
        setHasOptionsMenu(true);
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = new ListView(getActivity());
        // listView must already exist here, because the adapter's constructor takes it for
        // tracking visible rows.
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        swipeRefreshLayout.addView(listView);
        return swipeRefreshLayout;
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until one of the database callbacks below turns it off.
        swipeRefreshLayout.setRefreshing(true);
        ContactsDatabase.sharedDatabase().updateRemoteDataAll(false);
    }

    private Set<Long> getAllPhoneNumbers() {
        Set<Long> result;
        if (groupId() == 0) {
            result = ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo();
        } else {
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId());
            Set<Long> phoneNumbers = GroupUtil.getPhoneNumbers(group);
            // Starts from all numbers with remote info and removes the group's members.
            result = ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo();
            result.removeAll(phoneNumbers);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for database changes before building the first list, which starts unfiltered.
        ContactsDatabase.sharedDatabase().addObserver(this);
        filteredPhoneNumbers = Lists.newArrayList(getAllPhoneNumbers());
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.select_contact);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add(R.string.search);
        searchItem.setIcon(R.drawable.ic_action_search);
        // The search item collapses into an action view that hosts a SearchView.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
            android.R.style.Theme_Holo);
        SearchView searchView = new SearchView(context);
        searchItem.setActionView(searchView);
        getActivity().getActionBar().setIcon(R.drawable.logo_with_spacing);
        searchView.setOnQueryTextListener(this);

        menu.add(0, INVITE, 0, R.string.invite_a_friend)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == INVITE) {
            invite();
        }
        // Returning false leaves the item unconsumed for other handlers.
        return false;
    }

    private void invite() {
        if (getActivity() != null) {
            InviteUtil.showInviteChooser(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listAdapter.getItemViewType(position) == PextContactListAdapter.INVITE) {
            invite();
        } else if (position < filteredPhoneNumbers.size()) {
            long phoneNumber = filteredPhoneNumbers.get(position);
            ((Target) getTargetFragment()).onPextContactSelected(this, phoneNumber);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll updates which rows the adapter's image provider treats as visible.
        listAdapter.onScroll();
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {
        filterByQuery(query);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
        filterByQuery(query);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {
        // Group changes do not refilter the list; they only end the refresh.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void filterByQuery(String query) {
        this.query = query;
        filteredPhoneNumbers = Lists.newArrayList();
        if (query.length() > 0) {
            // Every whitespace-separated word must match. For example, "an si" keeps "Ana Silva"
            // but not "Joana Silva", since "an" is not at a word start in "Joana".
            String[] queryWords = query.split("\\s");
            for (long phoneNumber: getAllPhoneNumbers()) {
                Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber
                    (phoneNumber);
                boolean shouldAdd = true;
                for (String word: queryWords) {
                    // The typed word is matched literally at the start of a word in the name.
                    if (!Pattern.compile("\\b" + Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher
                        (contact.name).find()) {
                        shouldAdd = false;
                        break;
                    }
                }
                if (shouldAdd) {
                    filteredPhoneNumbers.add(phoneNumber);
                }
            }
        } else {
            // An empty query shows every number.
            filteredPhoneNumbers.addAll(getAllPhoneNumbers());
        }
        // This also replaces the adapter's image provider (see its override).
        listAdapter.notifyDataSetChanged();
    }

    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle the submit itself; filtering already happens
        // on each text change.
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        filterByQuery(newText);
        return false;
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Fires the listeners registered on this fragment's remove manager once the fragment
        // leaves its activity.
        getAutoRemoveManager().notifyListeners();
    }

    private class ListAdapter extends PextContactListAdapter {

        ListAdapter() {
            super(getActivity(), showInvite(), listView);
        }

        @Override
        public List<Long> getPhoneNumbers() {
            // Returns the field itself, so the lists that filterByQuery assigns are seen on the
            // next call.
            return filteredPhoneNumbers;
        }
    }

    public interface Target {

        public void onPextContactSelected(PextContactSelectFragment fragment, long phoneNumber);

        public void onPextContactSelectCancel(PextContactSelectFragment fragment);
    }
}
