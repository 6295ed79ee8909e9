/*
 * Shows one group's picture, name and member list, with buttons that open an edit screen, add a
 * member or leave the group. The group id travels in the fragment arguments, and every view
 * re-reads the group from the shared contacts database, so each redraw shows its stored state.
 * Adding and leaving go through confirmation dialogs that send the network request. On success
 * they update the local databases; on failure they show a connection error. Remote group changes
 * arrive through the database observer registered in onCreate and refresh the list, the name and
 * the picture.
 */
package com.valterio.pext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupAddOperation;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GroupInfoFragment extends Fragment implements View.OnClickListener, ContactsDatabase.Observer, PextContactSelectFragment.Target, AutoremovableObserver.Fragment, ActionBarViewModel.Provider {
    /**
     * Handed out by getAutoRemoveManager; onDetach notifies its listeners.
     */
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    private ListAdapter listAdapter;
    private RoundedImageView imageView;
    private TextView nameLabel;
    private Button editButton;
    private ListView listView;
    private Button addButton;
    private Button leaveButton;
    /**
     * The picture request still in flight, or null once it has answered or failed; kept so that a
     * newer load can cancel it.
     */
    private ImageLoader.ImageContainer imageRequest;

    /**
     * Bundle key for the group id; the nested dialog fragments declare their own key with the same
     * text.
     */
    private static final String GROUP_ID = "group_id";

    /**
     * The id is stored in the arguments rather than in a field, so it comes back when the system
     * recreates the fragment.
     */
    public static GroupInfoFragment createFragmentWithGroupId(long groupId) {
        Bundle b = new Bundle();
        b.putLong(GROUP_ID, groupId);

        GroupInfoFragment f = new GroupInfoFragment();
        f.setArguments(b);
        return f;
    }

    private long groupId() {
        return this.getArguments().getLong(GROUP_ID);
    }

    /**
     * Looked up on each call rather than cached, so callers always get the database's current
     * entry for this id.
     */
    private Group group() {
        return ContactsDatabase.sharedDatabase().groupForGroupId(groupId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_info, container, false);
        v.setBackgroundColor(this.getResources().getColor(R.color.pext_gray_background_color));

        imageView = (RoundedImageView) v.findViewById(R.id.imageView);
        nameLabel = (TextView) v.findViewById(R.id.nameLabel);
        editButton = (Button) v.findViewById(R.id.editButton);
        listView = (ListView) v.findViewById(R.id.listView);
        addButton = (Button) v.findViewById(R.id.addMember);
        leaveButton = (Button) v.findViewById(R.id.exitButton);

        addButton.setOnClickListener(this);
        leaveButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        // The placeholder shows at once, and the bitmap replaces it when the request answers.
        this.loadGroupProfilePicture();
        // The name is set once here; later name changes are applied by didChangeRemoteGroupInfo.
        nameLabel.setText(this.group().name);

        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        // The member list is for display only: rows take no taps and are not focusable as a whole.
        listView.setClickable(false);
        listView.setEnabled(false);

        return v;
    }

    private void loadGroupProfilePicture() {
        // The placeholder is set first, so an error or a slow answer leaves it showing.
        imageView.setImageResource(R.drawable.group_profile_picture_placeholder);

        // A load still in flight is cancelled, so imageRequest tracks only the newest request.
        if (imageRequest != null) {
            imageRequest.cancelRequest();
        }

        final ImageRequests.ImageRequestParams params = new ImageRequests.GroupProfileImageRequestParams(groupId());
        this.imageRequest = ImageRequests.imageContainerForParams(params, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Cleared on both outcomes, so a later load only cancels a request that is really
                // pending.
                GroupInfoFragment.this.imageRequest = null;
                imageView.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                GroupInfoFragment.this.imageRequest = null;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered once per fragment instance; the callbacks below use the adapter and label
        // that onCreateView creates.
        ContactsDatabase.sharedDatabase().addObserver(this);
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return new ActionBarViewModel(R.string.group_info);
    }

    @Override
    public void onClick(View view) {
        if (view == editButton) {
            // Pushes the edit screen for this group onto the app's own fragment stack.
            android.app.Fragment fragment = EditNameAndPhotoFragment.createFragmentForGroup(groupId(), false);
            PextFragmentManager.getFromFragment(this).pushFragment(fragment);
        }
        else if(view == addButton) {
            // This fragment is passed as the target, so the picked number comes back through
            // onPextContactSelected.
            PextContactSelectFragment fragment = PextContactSelectFragment.createFragmentWithoutGroup(this, false, groupId());
            PextFragmentManager.getFromFragment(this).pushFragment(fragment);
        }
        else if(view == leaveButton) {
            // The stack is popped back to the conversation list before the confirmation is shown,
            // so the user ends up there whether they confirm or cancel.
            LeaveGroupDialogFragment fragment = LeaveGroupDialogFragment.createWithGroupId(groupId());
            PextFragmentManager.getFromFragment(this).popToConversationListFragment();
            fragment.show(this.getFragmentManager(), null);
        }
    }

    @Override
    public void onPextContactSelected(PextContactSelectFragment pextContactSelectFragment, long phoneNumber) {
        // Only acts while attached to an activity; otherwise the pick is dropped and the selector
        // stays on the stack.
        if(this.getActivity() != null) {
            // The selector is popped first, then the confirmation for the picked number is shown
            // under the same tag that AddMemberDialogFragment.TAG holds.
            PextFragmentManager.getFromFragment(this).popFragment(pextContactSelectFragment);

            AddMemberDialogFragment fragment = AddMemberDialogFragment.createWithGroupIdAndPhoneNumber(groupId(), phoneNumber);
            fragment.show(this.getFragmentManager(), "AddMemberDialogFragment");
        }
    }

    /**
     * Cancelling a pick needs no work here.
     */
    @Override
    public void onPextContactSelectCancel(PextContactSelectFragment pextContactSelectFragment) {

    }

    /**
     * Feeds the shared contact list adapter with the group's member numbers. The group is re-read
     * on every call, so notifyDataSetChanged redraws the latest members.
     */
    class ListAdapter extends PextContactListAdapter {
        ListAdapter() {
            super(GroupInfoFragment.this.getActivity(), false, listView);
        }

        @Override
        public List<Long> getPhoneNumbers() {
            // A new list is built on each call from the current group.
            return Lists.newArrayList(GroupUtil.getPhoneNumbers(group()));
        }

        @Override
        public int getCount() {
            // Counted from the same source as getPhoneNumbers, so the count and the rows agree.
            return GroupUtil.getPhoneNumbers(GroupInfoFragment.this.group()).size();
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {
    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
    }

    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {
        // The list is refreshed on every remote group change, even when only other groups changed.
        this.listAdapter.notifyDataSetChanged();

        // The name and picture update only when this group's id is in the matching set; for
        // example, with id 7 and updatedNameGroupIds holding 7, the label is reset from the
        // database.
        if (updatedNameGroupIds.contains(groupId())) {
            nameLabel.setText(group().name);
        }

        if (updatedProfilePictureGroupIds.contains(groupId())) {
            this.loadGroupProfilePicture();
        }
    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {
    }

    /**
     * Confirms leaving, then asks the server to remove the current account's number from the group
     * given in the arguments.
     */
    public static class LeaveGroupDialogFragment extends DialogFragment {
        static final String GROUP_ID = "group_id";

        private Dialog progressDialog;

        long groupId() {
            return this.getArguments().getLong(GROUP_ID);
        }

        Group group() {
            return ContactsDatabase.sharedDatabase().groupForGroupId(getArguments().getLong(GROUP_ID));
        }

        static LeaveGroupDialogFragment createWithGroupId(long groupId) {
            Bundle b = new Bundle();
            b.putLong(GROUP_ID, groupId);

            LeaveGroupDialogFragment f = new LeaveGroupDialogFragment();
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedStateInstance) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // The group's name fills the placeholder in the localized question.
            String message = group().name;
            message = String.format(this.getActivity().getString(R.string.are_you_sure_you_want_to_leave_group), message);

            builder.setMessage(message).
            setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The progress dialog is tied to this fragment and kept in a field, so the
                    // response listeners can dismiss it.
                    progressDialog = DialogUtil.showProgressDialogWithMessage(LeaveGroupDialogFragment.this, R.string.connecting);
                    // The tap closes this dialog, and so detaches it, before the answer comes.
                    final Activity activity = getActivity();

                    // The request carries a one-element set holding only the current account's
                    // number.
                    Requests.removeUsersFromGroupRequest(groupId(), Sets.newHashSet(Account.userAccount().phoneNumber()), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            // The progress dialog goes first, then the group's whole conversation
                            // history is deleted from the local message database.
                            progressDialog.dismiss();
                            progressDialog = null;

                            MessageDatabase.sharedDatabase().removeAllMessagesWithConversationId(ConversationIds.createForGroup(groupId()));
                            AnalyticsUtil.track("LeaveGroupSucceeded");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error shows on the activity the dialog was opened on. When that
                            // activity is gone, nothing is shown and the failure is not tracked.
                            if (!activity.isDestroyed()) {
                                // Dismissed only inside the check, together with the error dialog
                                // and the failure tracking.
                                progressDialog.dismiss();
                                progressDialog = null;

                                String errorMessage = activity.getString(R.string.error_check_connection);
                                DialogUtil.showSimpleDialogWithMessage(activity, errorMessage);
                                AnalyticsUtil.trackFailedRequest("LeaveGroup", error);
                            }
                        }
                    });
                }
            }).setNegativeButton(R.string.cancel, null);
            // Cancel has no listener, so it only closes the dialog.
            return builder.create();
        }
    }

    /**
     * Confirms adding one picked contact and sends the add request. On success it stores the
     * enlarged group and a matching add-operation message locally.
     */
    public static class AddMemberDialogFragment extends DialogFragment {
        /**
         * Same text as the tag passed when onPextContactSelected shows this dialog.
         */
        public static final String TAG = "AddMemberDialogFragment";

        static final String GROUP_ID = "group_id";
        static final String PHONE_NUMBER = "phone_number";

        private Dialog progressDialog;

        long groupId() {
            return this.getArguments().getLong(GROUP_ID);
        }

        long phoneNumber() {
            return this.getArguments().getLong(PHONE_NUMBER);
        }

        static AddMemberDialogFragment createWithGroupIdAndPhoneNumber(long groupId, long phoneNumber) {
            Bundle b = new Bundle();
            b.putLong(GROUP_ID, groupId);
            b.putLong(PHONE_NUMBER, phoneNumber);

            AddMemberDialogFragment f = new AddMemberDialogFragment();
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedStateInstance) {
            // The contact is read once, when the dialog is built; its name is used both in the
            // question and in the operation message.
            final Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(this.phoneNumber());

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            String message = String.format(this.getActivity().getString(R.string.add_placeholder_to_the_group), contact.name);

            builder.setMessage(message).
            setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog = DialogUtil.showProgressDialogWithMessage(AddMemberDialogFragment.this, R.string.connecting);
                    // The tap closes this dialog, and so detaches it, before the answer comes.
                    final Activity activity = getActivity();

                    // A one-element set holding just the picked number.
                    Requests.addUsersToGroupRequest(groupId(), Sets.newHashSet(phoneNumber()), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            progressDialog.dismiss();
                            progressDialog = null;

                            // A new Group is built instead of editing the stored one. The member
                            // list is copied into a new list, so adding to it leaves the stored
                            // group's list object untouched.
                            final Group group = new Group();
                            group.id = groupId();

                            final Group existingGroup = ContactsDatabase.sharedDatabase().groupForGroupId(groupId());
                            if (existingGroup != null) {
                                group.name = existingGroup.name;
                                group.ppid = existingGroup.ppid;
                                group.users = Lists.newArrayList(existingGroup.users);
                            }
                            else {
                                // With no stored group, the copy starts with no members and a ppid
                                // of 0.
                                group.users = Lists.newArrayList();
                                group.ppid = 0;
                            }

                            // Members are stored as "<country code>-<national number>"
                            final String userStrAdded = PextPhoneNumberUtil.countryCodeForLong(phoneNumber()) + "-" + PextPhoneNumberUtil.nationalNumberForLong(phoneNumber());
                            group.users.add(userStrAdded);

                            final long senderPhoneNumber = Account.userAccount().phoneNumber();
                            final GroupAddOperation.GroupAddOthersOperation groupOperation = new GroupAddOperation.GroupAddOthersOperation();
                            groupOperation.group_id = group.id;
                            groupOperation.group = group;
                            // Seconds since the epoch: milliseconds divided by 1000 and truncated,
                            // so 1500 ms gives 1.
                            groupOperation.date = new Date().getTime()/1000;
                            // The sender's number is split into country code and national number,
                            // the same split used for the member string above.
                            groupOperation.from_country_code = PextPhoneNumberUtil.countryCodeForLong(senderPhoneNumber);
                            groupOperation.from_phone = PextPhoneNumberUtil.nationalNumberForLong(senderPhoneNumber);
                            groupOperation.from_user = ContactsDatabase.sharedDatabase().contactForPhoneNumber(senderPhoneNumber);
                            // The added user is named by contact display name, not by number,
                            // because GroupOperationMessages prints these entries directly.
                            groupOperation.users = Lists.newArrayList(contact.name);

                            final JSONObject messageJson;
                            try {
                                messageJson = JsonUtil.createJSONObjectFromModel(groupOperation);
                            }
                            catch (JsonModelException e) {
                                // A failure to serialise the fully built model is treated as
                                // impossible and raised as an AssertionError instead of being
                                // handled.
                                throw new AssertionError(e);
                            }

                            // The enlarged group is stored first, then the operation is added to
                            // the group's conversation already marked FINISHED.
                            ContactsDatabase.sharedDatabase().setGroup(group, group.id);
                            MessageDatabase.sharedDatabase().addMessage(messageJson, ConversationIds.createForGroup(group.id), MessageDatabase.Progress.FINISHED);

                            AnalyticsUtil.track("AddParticipantSucceeded");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Shown on the activity the dialog was opened on, while it lives.
                            if (!activity.isDestroyed()) {
                                progressDialog.dismiss();
                                progressDialog = null;

                                String errorMessage = activity.getString(R.string.error_check_connection);
                                DialogUtil.showSimpleDialogWithMessage(activity, errorMessage);
                                AnalyticsUtil.trackFailedRequest("AddParticipant", error);
                            }
                        }
                    });
                }
            }).setNegativeButton(R.string.cancel, null);
            // Cancel has no listener, so it only closes the dialog.
            return builder.create();
        }
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return this.autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs once the fragment leaves its activity, after the framework's own detach.
        this.getAutoRemoveManager().notifyListeners();
    }
}
