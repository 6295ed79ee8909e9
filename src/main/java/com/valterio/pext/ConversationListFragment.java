/*
 * Drives the home list from a ConversationProvider and keeps a parallel ImageProvider of profile
 * pictures in step with it. Every add, removal and reload of conversations is mirrored on the
 * image list at the same index, and the image provider's active range follows the rows on screen.
 * Contact, unread and message-receiver events only redraw, clear cached pictures or stop the
 * refresh spinner. The adapter puts one fixed row before the conversations and one after, so list
 * position p shows conversation p - 1. Observers are registered in onCreate, before any view
 * exists, which is why the callbacks check view fields for null.
 */
package com.valterio.pext;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.valterio.pext.model.ConversationPlaceholderMessage;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import java.util.List;
import java.util.Set;

/**
 * The home screen: the "send with" and "new group" row, one row per conversation, newest first,
 * then a row for contacts with no conversation yet, and last the invite and send-with row.
 */
public class ConversationListFragment extends android.app.Fragment implements ConversationProvider.Observer,
        ImageProvider.Observer, ContactsDatabase.Observer, UnreadConversationManager.Observer, MessageReceiver.Observer,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        PextContactSelectFragment.Target, AutoremovableObserver.Fragment, ActionBarViewModel.Provider {

    /**
     * Menu item ids are generated once per process when the class loads, and onOptionsItemSelected
     * matches against them.
     */
    private static final int SELECT_CONTACT = View.generateViewId();
    private static final int SETTINGS = View.generateViewId();

    private ConversationProvider conversationProvider;
    private ImageProvider imageProvider;
    private ListAdapter listAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Handed out by getAutoRemoveManager and notified in onDetach.
     */
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        conversationProvider = new ConversationProvider();
        conversationProvider.addObserver(this);
        // Must come after the conversation provider is created, because that provider's current
        // conversations seed the image list.
        createImageProvider();
        ContactsDatabase.sharedDatabase().addObserver(this);
        UnreadConversationManager.sharedManager().addObserver(this);
        MessageReceiver.sharedReceiver().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = new ListView(getActivity());
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        swipeRefreshLayout.addView(listView);
        return swipeRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a receive and a contacts refresh, the same as a pull to refresh.
        fetch();
        // Refreshes the time labels.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The spinner is switched off only by the message receiver's success or failure callback,
        // not by the contacts update.
        fetch();
    }

    private void fetch() {
        MessageReceiver.sharedReceiver().receiveMessages();
        ContactsDatabase.sharedDatabase().updateRemoteDataAll(false);
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        ActionBarViewModel viewModel = new ActionBarViewModel("pext");
        // When the top fragment's model has this false, MainActivity.onBackPressed finishes the
        // activity instead of popping, so back from this screen leaves the app.
        viewModel.canNavigateBack = false;
        return viewModel;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Always shown in the action bar, while settings only ever appears in the overflow.
        menu.add(Menu.NONE, SELECT_CONTACT, Menu.NONE, R.string.select_contact)
                .setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, SETTINGS, Menu.NONE, R.string.settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SELECT_CONTACT) {
            // Passing this as the target makes the picker call onPextContactSelected or
            // onPextContactSelectCancel here.
            PextFragmentManager.getFromFragment(this).pushFragment(PextContactSelectFragment.createFragment(this, true));
            return true;
        } else if (item.getItemId() == SETTINGS) {
            PextFragmentManager.getFromFragment(this).pushFragment(new SettingsListFragment());
            return true;
        }
        // Other items are left to whoever else handles the menu.
        return false;
    }

    @Override
    public void onPextContactSelected(PextContactSelectFragment fragment, long phoneNumber) {
        // The picker closes, so back from the conversation comes home.
        PextFragmentManager.getFromFragment(this).popFragment(fragment);
        openConversation(ConversationIds.createForPhoneNumber(phoneNumber));
    }

    @Override
    public void onPextContactSelectCancel(PextContactSelectFragment fragment) {
    }

    private void openConversation(String conversationId) {
        // Callbacks can arrive after the fragment is detached, and with no activity nothing is
        // pushed.
        if (getActivity() != null) {
            PextFragmentManager.getFromFragment(this).pushFragment(ConversationFragment.createWithConversationId(conversationId));
        }
    }

    private void sendWithOtherApps() {
        PextFragmentManager.getFromFragment(this).pushFragment(ComposeFragment.createForThirdPartyApps());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only conversation rows open anything here, since the first and last rows act through
        // their own buttons. For example, position 3 opens conversation index 2.
        if (listAdapter.getItemViewType(position) == ListAdapter.CONVERSATION) {
            openConversation(MessageUtil.getConversationId(conversationProvider.messageInfoAtIndex(position - 1).message));
        }
    }

    /**
     * Image provider index n is conversation index n, which is list position n + 1.
     */
    private void createImageProvider() {
        if (imageProvider != null) {
            // Detaching from the old provider stops its callbacks, whose indexes no longer match
            // the new list.
            imageProvider.removeObserver(this);
        }
        List<ImageInfo> imageInfos = Lists.newArrayList();
        for (int i = 0; i < conversationProvider.count(); i++) {
            imageInfos.add(imageInfoForMessageInfo(conversationProvider.messageInfoAtIndex(i)));
        }
        imageProvider = new ImageProvider(imageInfos);
        imageProvider.addObserver(this);
    }

    private ImageInfo imageInfoForMessageInfo(MessageInfo messageInfo) {
        ImageInfo imageInfo = new ImageInfo();
        String conversationId = MessageUtil.getConversationId(messageInfo.message);
        // A conversation id names either a group or a phone number, so exactly one of the two
        // fields is set.
        if (ConversationIds.isGroup(conversationId)) {
            imageInfo.groupId = ConversationIds.getGroup(conversationId);
        } else {
            imageInfo.phoneNumber = ConversationIds.getPhoneNumber(conversationId);
        }
        // Every picture is requested at 400 by 400.
        imageInfo.size = new Size(400, 400);
        return imageInfo;
    }

    private void updateRangeInImageProvider() {
        // There is no list before onCreateView, and with no conversations any range would end at
        // -1.
        if (listView == null || imageProvider.count() == 0) {
            return;
        }
        // Shifts list positions down by one to get image indexes and clamps them into 0..count-1.
        // With 10 conversations and rows 0 to 6 on screen, lower is max(-1, 0) = 0 and upper is
        // min(max(5, 0), 9) = 5. With 3 conversations and rows up to 4 (the trailing row), upper
        // becomes min(3, 2) = 2.
        int lower = Math.min(Math.max(listView.getFirstVisiblePosition() - 1, 0), imageProvider.count() - 1);
        // Taking the max with lower keeps upper from falling below it. For example, when only the
        // top row is visible, last position 0 gives -1, which is raised to 0.
        int upper = Math.min(Math.max(listView.getLastVisiblePosition() - 1, lower), imageProvider.count() - 1);
        imageProvider.setActiveRange(new Range<Integer>(lower, upper));
    }

    private void dataChanged() {
        // listAdapter is null until onCreateView, but observers can fire earlier.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        updateRangeInImageProvider();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateRangeInImageProvider();
    }

    @Override
    public void conversationProviderDidReloadMessages(ConversationProvider provider) {
        // A reload can reorder or replace every row, so the image list is rebuilt from scratch
        // rather than patched, which drops all loaded pictures.
        createImageProvider();
        dataChanged();
    }

    @Override
    public void conversationProviderDidAddMessage(ConversationProvider provider, MessageInfo messageInfo, int index) {
        // Inserting at the provider's own index keeps image index n paired with conversation n.
        imageProvider.insertImageInfo(imageInfoForMessageInfo(messageInfo), index);
        dataChanged();
    }

    @Override
    public void conversationProviderDidChangeMessage(ConversationProvider provider, MessageInfo messageInfo, int index) {
        // The row keeps its conversation, and so its picture.
        dataChanged();
    }

    @Override
    public void conversationProviderDidRemoveMessagesAtIndexes(ConversationProvider provider, Set<Integer> indexes) {
        // From the highest index down, so the lower ones stay valid.
        for (int index : Ordering.natural().reverse().sortedCopy(indexes)) {
            imageProvider.removeImageAtIndex(index);
        }
        dataChanged();
    }

    @Override
    public void conversationProviderDidUpdateProgress(ConversationProvider provider, MessageDatabase.Progress progress, Set<Integer> indexes) {
    }

    @Override
    public void imageProviderDidLoadImageAtIndex(int index) {
        // Only full image loads redraw the list, while thumbnail and failure callbacks are
        // ignored.
        dataChanged();
    }

    @Override
    public void imageProviderDidFailToLoadImageAtIndex(int index) {
    }

    @Override
    public void imageProviderDidLoadThumbnailImageAtIndex(int index) {
    }

    @Override
    public void imageProviderDidFailToLoadThumbnailImageAtIndex(int index) {
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {
        dataChanged();
    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
        // Only numbers in the updatedPpidNumbers set have their pictures and pending requests
        // cleared, while other changes just rebind the labels.
        imageProvider.clearImagesAndRequestsOnImageInfosWithPhoneNumbers(updatedPpidNumbers);
        dataChanged();
    }

    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {
        // Only groups with a new profile picture lose their cached images, while name and member
        // changes just rebind the rows.
        imageProvider.clearImagesAndRequestsOnImageInfosWithGroupIds(updatedProfilePictureGroupIds);
        dataChanged();
    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {
    }

    @Override
    public void conversationDidBecomeUnread(String conversationId) {
        // getView reads the unread state again and sets the bold style from it.
        dataChanged();
    }

    @Override
    public void conversationDidBecomeRead(String conversationId) {
        dataChanged();
    }

    @Override
    public void messageReceiverDidBeginReceivingMessages(MessageReceiver messageReceiver) {
    }

    @Override
    public void messageReceiverDidSuccessfullyUpdate(MessageReceiver messageReceiver) {
        // Registered in onCreate, so this can run before the layout exists.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void messageReceiverDidFailToUpdate(MessageReceiver messageReceiver, VolleyError error) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super.onDetach, once the fragment has left its activity.
        getAutoRemoveManager().notifyListeners();
    }

    private class ListAdapter extends BaseAdapter {
        /**
         * View types must stay within 0..getViewTypeCount() - 1 for the list's view recycling.
         */
        static final int TOP_MENU = 0;
        static final int CONVERSATION = 1;
        static final int NEW_CONVERSATION = 2;

        @Override
        public int getCount() {
            // One fixed row above the conversations and one below, so 3 conversations give 5 rows,
            // with the last at position 4.
            return conversationProvider.count() + 2;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == CONVERSATION ? conversationProvider.messageInfoAtIndex(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows are inserted or removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TOP_MENU;
            }
            // With no conversations the count is 2 and position 1 is the trailing row, because
            // position 0 is checked first.
            return position == getCount() - 1 ? NEW_CONVERSATION : CONVERSATION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TOP_MENU) {
                // The list recycles views only within a type, so the cast always matches the row
                // being bound.
                ConversationListItemTopMenuView view = (ConversationListItemTopMenuView) convertView;
                // Listeners are attached only when the view is first made, and a recycled view
                // keeps them.
                if (view == null) {
                    view = new ConversationListItemTopMenuView(parent.getContext());
                    view.setSendWithOtherAppsClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendWithOtherApps();
                        }
                    });
                    view.setNewGroupClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PextFragmentManager.getFromFragment(ConversationListFragment.this).pushFragment(EditNameAndPhotoFragment.createFragmentForGroup(0, true));
                        }
                    });
                }
                return view;
            } else if (type == NEW_CONVERSATION) {
                NewConversationListItemView view = (NewConversationListItemView) convertView;
                if (view == null) {
                    view = new NewConversationListItemView(parent.getContext());
                    view.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InviteUtil.showInviteChooser(getActivity());
                        }
                    });
                    view.sendWithButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendWithOtherApps();
                        }
                    });
                }
                return view;
            }

            ConversationListItemView view = (ConversationListItemView) convertView;
            if (view == null) {
                view = new ConversationListItemView(parent.getContext());
            }
            // Converts the list position to a provider index, the same shift the image provider
            // uses.
            int index = position - 1;
            Message message = conversationProvider.messageInfoAtIndex(index).message;
            String conversationId = MessageUtil.getConversationId(message);
            boolean isGroup = ConversationIds.isGroup(conversationId);

            Bitmap image = imageProvider.imageAtIndex(index);
            if (image != null) {
                view.profileImageView.setImageBitmap(image);
            } else {
                // Until the picture arrives, groups and people get different placeholders, and
                // imageProviderDidLoadImageAtIndex redraws the row once it loads.
                view.profileImageView.setImageResource(isGroup ? R.drawable.group_profile_picture_placeholder : R.drawable.profile_picture_placeholder);
            }

            if (isGroup) {
                Group group = ContactsDatabase.sharedDatabase().groupForGroupId(ConversationIds.getGroup(conversationId));
                // A group not yet in the contacts database gets an empty name instead of a null.
                view.otherPartyLabel.setText(group != null ? group.name : "");
            } else {
                view.otherPartyLabel.setText(ContactLabels.labelForPextContactWithPhoneNumber(ConversationIds.getPhoneNumber(conversationId)));
            }

            // A contact with no conversation yet has neither text nor time.
            if (message instanceof ConversationPlaceholderMessage) {
                // Cleared explicitly because a recycled row may still show another conversation's
                // text and time.
                view.messageLabel.setText("");
                view.dateLabel.setText("");
            } else {
                if (message instanceof PextMessage) {
                    view.messageLabel.setText(MessageUtil.textForMessage((PextMessage) message));
                } else {
                    // Any message that is neither a placeholder nor a PextMessage is taken to be a
                    // GroupOperation, and any other type throws ClassCastException.
                    view.messageLabel.setText(GroupOperationMessages.textForGroupOperation((GroupOperation) message));
                }
                view.dateLabel.setText(TimeAgoUtil.getTimeAgoString(MessageUtil.getDateFromMessage(message)));
            }

            // Set on every bind, NORMAL included, so a recycled bold row does not stay bold.
            int style = UnreadConversationManager.sharedManager().isConversationUnread(conversationId) ? Typeface.BOLD : Typeface.NORMAL;
            view.otherPartyLabel.setTypeface(Typeface.DEFAULT, style);
            view.messageLabel.setTypeface(Typeface.DEFAULT, style);
            return view;
        }
    }
}
