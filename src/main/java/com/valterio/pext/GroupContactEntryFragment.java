/*
 * Lets the user pick the phone numbers for a new group and then asks the server to create it under
 * the name given in the arguments. The phoneNumbers list is the one shared selection. Suggestion
 * clicks in the text field toggle numbers in it, row delete buttons remove from it, and the
 * multi-select screen opened by the add button replaces it. After every change the
 * selected-members adapter is refreshed, and the Done menu item is re-checked; it is enabled only
 * while the list is non-empty. On Done the selection is sent; on success the returned group is
 * stored locally with a finished creation message, and the screen returns to the conversation
 * list.
 */
package com.valterio.pext;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupNewOperation;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GroupContactEntryFragment extends android.app.Fragment implements AdapterView.OnItemClickListener,
        MultiplePextContactSelectFragment.Target, AutoremovableObserver.Fragment, ActionBarViewModel.Provider {
    /**
     * Keeps the name and optional image in the arguments bundle, which the fragment keeps when it
     * is recreated; the Done handler reads both back under the NAME and IMAGE keys.
     */
    static public GroupContactEntryFragment createFragmentWithNameAndImage(String name, Bitmap profileImage) {
        Bundle arguments = new Bundle();
        arguments.putString(NAME, name);
        arguments.putParcelable(IMAGE, profileImage);

        GroupContactEntryFragment result = new GroupContactEntryFragment();
        result.setArguments(arguments);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the Done item does not appear.
        setHasOptionsMenu(true);

        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.group_name_entry, container, false);

        rootView.setBackgroundColor(getResources().getColor(
                R.color.pext_gray_background_color));

        textView = (AutoCompleteTextView)rootView.findViewById(
                R.id.autoCompleteTextView);
        // The list view must be assigned before either adapter is built, because both adapter
        // constructors pass it to the base adapter.
        listView = (ListView)rootView.findViewById(R.id.listView);
        listAdapter = new SelectedContactsListAdapter();
        listView.setAdapter(listAdapter);

        TextView emptyListView = (TextView)rootView.findViewById(
                R.id.memberListEmpty);
        listView.setEmptyView(emptyListView);

        autoCompleteListAdapter = new AutoCompleteListAdapter();

        textView.setAdapter(autoCompleteListAdapter);
        textView.setOnItemClickListener(this);

        ImageButton addButton = (ImageButton)rootView.findViewById(
                R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is seeded with a Guava copy of the current selection, so its edits
                // reach phoneNumbers only through onMultiplePextContactSelectDone.
                MultiplePextContactSelectFragment fragment = MultiplePextContactSelectFragment.
                        createFragment(Sets.<Long>newHashSet(),
                            Sets.newHashSet(phoneNumbers),
                            GroupContactEntryFragment.this);
                PextFragmentManager.getFromFragment(
                    GroupContactEntryFragment.this).pushFragment(fragment);
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            int i, long l) {
        // The position indexes the filtered suggestions, not the selected list, so the number is
        // read from the autocomplete adapter.
        long phoneNumber = autoCompleteListAdapter.getPhoneNumbers().get(i);

        // Clicking a suggestion toggles its membership in the selection
        if (phoneNumbers.contains(phoneNumber)) {
            // The long is boxed to a Long, so this is List.remove(Object) and removes by value,
            // not by index.
            phoneNumbers.remove(phoneNumber);
        } else {
            phoneNumbers.add(phoneNumber);
        }

        listAdapter.notifyDataSetChanged();
        // Clearing the text also clears the drop-down, because the filter returns an empty set for
        // an empty query.
        textView.setText("");

        checkInvalidateOptionsMenu();
    }

    @Override
    public void onMultiplePextContactSelectDone(Set<Long> result) {
        // Replaces rather than merges: the picker started from the current selection, so its
        // result is the whole new membership, and because it comes from a set it holds no
        // duplicates.
        phoneNumbers.clear();
        phoneNumbers.addAll(result);

        listAdapter.notifyDataSetChanged();

        checkInvalidateOptionsMenu();
    }

    /**
     * Cancelling leaves the selection unchanged.
     */
    @Override
    public void onMultiplePextContactSelectCancel() {
    }

    /**
     * Reads straight from the fragment's phoneNumbers list, so every change to that list must be
     * followed by notifyDataSetChanged for the rows to match.
     */
    private class SelectedContactsListAdapter extends PextContactListAdapter {
        public SelectedContactsListAdapter() {
            super(getActivity(), false, listView);
        }

        @Override
        public List<Long> getPhoneNumbers() {
            return phoneNumbers;
        }

        @Override
        public int getCount() {
            return phoneNumbers.size();
        }

        @Override
        protected ContactListItemView createContactListItemView() {
            return new SelectedContactListItemView(getActivity());
        }

        @Override
        public View getContactView(
                final int position, View contactView, ViewGroup parent,
                String displayName, String pextDisplayName,
                String phoneNumberString, String detailString,
                Drawable contactImageDrawable) {
            SelectedContactListItemView selectedContactListItemView =
                (SelectedContactListItemView)super.getContactView(
                    position, contactView,
                    parent, displayName, pextDisplayName, phoneNumberString,
                    detailString, contactImageDrawable);

            selectedContactListItemView.deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Here position is an int, so this removes by index, using the position
                        // captured when the row was bound; the notifyDataSetChanged call that
                        // follows rebinds every row with fresh positions.
                        phoneNumbers.remove(position);

                        listAdapter.notifyDataSetChanged();

                        checkInvalidateOptionsMenu();
                    }
                });

            return selectedContactListItemView;
        }
    }

    /**
     * Backs the text field's drop-down; filteredPhoneNumbers is rewritten only in publishResults.
     */
    private class AutoCompleteListAdapter extends PextContactListAdapter
            implements Filterable {
        public AutoCompleteListAdapter() {
            super(getActivity(), false, listView);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    // Android runs this off the main thread; a null or empty query yields an empty
                    // set, so the drop-down is emptied rather than listing every contact.
                    FilterResults filterResults = new FilterResults();

                    Set<Long> result = Sets.newHashSet();
                    if (query != null && query.length() > 0) {
                        result = ContactSearchUtil.filterContacts(
                            ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo(),
                            query);
                    }

                    filterResults.count = result.size();
                    filterResults.values = result;

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence query,
                        FilterResults filterResults) {
                    // Runs on the main thread, so the suggestion list is only changed there; the
                    // iteration order of the set becomes the order that onItemClick indexes into.
                    Set<Long> contactIds = (Set<Long>)filterResults.values;
                    filteredPhoneNumbers.clear();
                    if (contactIds != null) {
                        filteredPhoneNumbers.addAll(contactIds);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public List<Long> getPhoneNumbers() {
            return filteredPhoneNumbers;
        }

        @Override
        public int getCount() {
            return filteredPhoneNumbers.size();
        }

        private List<Long> filteredPhoneNumbers = Lists.newArrayList();
    }

    /**
     * Rebuilds the menu only when enablement would change. For example, with doneEnabled false and
     * one member added, shouldEnableDoneButton gives true, so the menu is invalidated and
     * onCreateOptionsMenu records true; adding a second member leaves both true and skips the
     * rebuild. The activity check skips all this while detached.
     */
    private void checkInvalidateOptionsMenu() {
        if (getActivity() != null &&
                doneEnabled != shouldEnableDoneButton()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private boolean shouldEnableDoneButton() {
        return phoneNumbers.size() > 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called again after each invalidateOptionsMenu; doneEnabled records the state shown so
        // that checkInvalidateOptionsMenu has something to compare against.
        MenuItem menuItem = menu.add(0, DONE, 0, R.string.done);
        menuItem.setEnabled(shouldEnableDoneButton());
        doneEnabled = menuItem.isEnabled();
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.add_members);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case DONE:
                // Kept in a field so that either response listener can dismiss it later.
                progressDialog = DialogUtil.showProgressDialogWithMessage(
                    this, R.string.connecting);

                // A copy of the selection is sent, so later edits to phoneNumbers do not change
                // the request.
                Requests.createGroupRequest(getArguments().getString(NAME),
                        Sets.newHashSet(phoneNumbers),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                progressDialog.dismiss();
                                progressDialog = null;

                                Group group = null;
                                try {
                                    group = JsonUtil.createModelFromJsonObject(
                                        Group.class, jsonObject);
                                } catch (JsonModelException e) {
                                    // A reply that cannot be parsed as a Group is rethrown as an
                                    // AssertionError rather than handled.
                                    throw new AssertionError(e);
                                }

                                // Every sender field of the operation comes from the signed-in
                                // user's number: its country code, its national number and the
                                // contact stored for it.
                                long userPhoneNumber =
                                    Account.userAccount().phoneNumber();

                                GroupNewOperation newOperation =
                                    new GroupNewOperation();
                                newOperation.group_id = group.id;
                                newOperation.group = group;
                                // Seconds since the epoch
                                newOperation.date =
                                    new Date().getTime() / 1000;
                                newOperation.from_country_code =
                                    PextPhoneNumberUtil.countryCodeForLong(
                                        userPhoneNumber);
                                newOperation.from_phone =
                                    PextPhoneNumberUtil.nationalNumberForLong(
                                        userPhoneNumber);
                                newOperation.from_user =
                                    ContactsDatabase.sharedDatabase().
                                        contactForPhoneNumber(
                                            userPhoneNumber);

                                JSONObject operationJsonObject = null;
                                try {
                                    operationJsonObject =
                                        JsonUtil.createJSONObjectFromModel(
                                            newOperation);
                                } catch (JsonModelException e) {
                                    throw new AssertionError(e);
                                }

                                // The group is stored in the contacts database first; the creation
                                // is then recorded as a finished message in the conversation id
                                // built from the group id.
                                ContactsDatabase.sharedDatabase().setGroup(
                                    group, group.id);
                                MessageDatabase.sharedDatabase().addMessage(
                                    operationJsonObject,
                                    ConversationIds.createForGroup(group.id),
                                    MessageDatabase.Progress.FINISHED);

                                InputUtil.hideKeyboard(getActivity());

                                // The image is applied only after the group exists, because the
                                // updater is looked up by the new group id.
                                Bitmap image = getArguments().getParcelable(
                                    IMAGE);
                                if (image != null) {
                                    GroupUpdater groupUpdater =
                                        GroupUpdater.groupUpdaterForGroup(
                                            group.id);
                                    groupUpdater.updatePhoto(image);
                                }

                                // Detached while the request was pending, as when the activity
                                // was made anew, there is no screen left to pop.
                                if (getActivity() != null) {
                                    PextFragmentManager.getFromFragment(
                                        GroupContactEntryFragment.this).
                                            popToConversationListFragment();
                                }

                                AnalyticsUtil.track(
                                    "CreateGroupSucceeded", null, true);
                                AnalyticsUtil.getMixpanel().getPeople().increment(
                                    "GroupCreated", 1);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // The dialog is dismissed and the error shown only while attached,
                                // since both need the activity.
                                if (getActivity() != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;

                                    String message = getActivity().getString(
                                        R.string.error_check_connection);
                                    DialogUtil.showSimpleDialogWithMessage(
                                        GroupContactEntryFragment.this,
                                        message);

                                    AnalyticsUtil.trackFailedRequest(
                                        "CreateGroup", volleyError);
                                }
                            }
                        });
                break;
        default:
            handled = false;
        }

        return handled;
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Called after super.onDetach, so the autoremove manager's listeners are notified once the
        // fragment is detached.
        getAutoRemoveManager().notifyListeners();
    }

    /**
     * Argument keys shared by the factory method and the Done handler.
     */
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    /**
     * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int DONE = 1;

    private ListView listView;
    private AutoCompleteListAdapter autoCompleteListAdapter;
    private SelectedContactsListAdapter listAdapter;
    private AutoCompleteTextView textView;
    /**
     * Ordered selection shared by the member list adapter, the picker seed and the Done request;
     * the toggle check and the set-based picker result keep it free of duplicates.
     */
    private List<Long> phoneNumbers = Lists.newArrayList();
    /**
     * Enablement last applied by onCreateOptionsMenu; it is false until the menu is first built.
     */
    private boolean doneEnabled;
    private final AutoremovableObserver.AutoremoveManager autoremoveManager =
        AutoremoveManagerUtil.create();
    private Dialog progressDialog;
}
