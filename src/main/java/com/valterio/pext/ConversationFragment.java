/*
 * Shows one conversation as a message list stacked over a compose area, and switches between
 * reading and composing by scrolling a custom scroll view. onCreateView builds the views in code
 * and adds a MessageListFragment and a ComposeFragment as child fragments. The scroll content is
 * twice the scroll view's height: the message list fills the top half, and a transparent blank
 * view fills the bottom half, through which the compose fragment drawn beneath shows.
 * beginComposing scrolls down and opens the keyboard, and endComposing undoes it. Database
 * observer callbacks refresh the action bar title and subtitle, keep the open conversation read,
 * and pop the fragment when its messages are removed.
 */
package com.valterio.pext;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.common.collect.Sets;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.LocalContact;

import java.util.Set;

import org.json.JSONObject;

public class ConversationFragment extends android.app.Fragment implements ContactsDatabase.Observer, UnreadConversationManager.Observer,
        ViewTreeObserver.OnScrollChangedListener, ComposeFragment.Observer, View.OnClickListener,
        AutoremovableObserver.Fragment, ActionBarViewModel.Provider, InputViewModel.Provider,
        MessageDatabase.Observer {

    /**
     * Argument key under which createWithConversationId stores the conversation id;
     * conversationId() reads it back, so the fragment must be created through that factory before
     * onCreate runs.
     */
    private static final String CONVERSATION_ID = "conversation_id";
    /**
     * Ids generated once, when the class loads: GROUP_INFO identifies the options menu item, and
     * the other two give the containers ids that the child fragment transactions in onCreateView
     * target.
     */
    private static final int GROUP_INFO = View.generateViewId();
    private static final int MESSAGE_LIST_FRAGMENT_CONTAINER = View.generateViewId();
    private static final int COMPOSE_FRAGMENT_CONTAINER = View.generateViewId();

    private ConversationScrollView scrollView;
    private LinearLayout scrollViewContent;
    private FrameLayout messageListFragmentContainer;
    private FrameLayout composeFragmentContainer;
    private ComposeBar composeBar;
    private MessageListFragment messageListFragment;
    private ComposeFragment composeFragment;

    /**
     * True between beginComposing and endComposing; onScrollChanged and the scroll view's touch
     * handling only end composing while it is set.
     */
    private boolean composing;
    /**
     * Set on the first ACTION_DOWN after composing begins, so the programmatic scroll to the
     * bottom in beginComposing cannot itself trigger the scroll-up exit in onScrollChanged.
     */
    private boolean hasBegunDraggingSinceComposing;
    /**
     * Guards onStart so the initial endComposing runs only on the first start, not each time the
     * fragment is restarted.
     */
    private boolean hasStarted;
    private ActionBarViewModel actionBarViewModel = new ActionBarViewModel();
    private InputViewModel inputViewModel = new InputViewModel();
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    @Override
    public void onClick(View v) {
        // Only the placeholder bar's overlaid button is wired to this listener; a tap on it enters
        // composing mode.
        if (v == composeBar.overlaidButton) {
            beginComposing();
        }
    }

    public static ConversationFragment createWithConversationId(String conversationId) {
        Bundle args = new Bundle();
        args.putString(CONVERSATION_ID, conversationId);
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Relies on the arguments set by createWithConversationId; without them getArguments() returns
     * null.
     */
    private String conversationId() {
        return getArguments().getString(CONVERSATION_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu, and so the group info item, is only enabled for group conversations.
        setHasOptionsMenu(ConversationIds.isGroup(conversationId()));
        ContactsDatabase.sharedDatabase().addObserver(this);
        UnreadConversationManager.sharedManager().addObserver(this);
        MessageDatabase.sharedDatabase().addObserver(this);
        // Runs before any view exists; it only fills and invalidates the action bar view model.
        setContactInfoOnViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem groupInfo = menu.add(Menu.NONE, GROUP_INFO, Menu.NONE, R.string.group_info);
        // SHOW_AS_ACTION_NEVER keeps the item in the overflow menu.
        groupInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false ;
        if (item.getItemId() == GROUP_INFO) {
            // Only reachable for groups, since onCreate enables the menu only for them; getGroup
            // would throw for a phone number id.
            GroupInfoFragment fragment = GroupInfoFragment.createFragmentWithGroupId(ConversationIds.getGroup(conversationId()));
            PextFragmentManager.getFromFragment(this).pushFragment(fragment);
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        // endComposing here puts the screen into reading mode before the first display: scrolled
        // to the top, keyboard hidden, input model set to hide. Later starts keep whichever mode
        // was active.
        if (!hasStarted) {
            endComposing();
            hasStarted = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Container
        FrameLayout rootLayout = new FullScreenFrameLayout(getActivity());
        rootLayout.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        //COMPOSE FRAGMENT CONTAINER
        composeFragmentContainer = new FrameLayout(getActivity());
        // Added to the root first, so it is drawn beneath the overlaid layout and is only seen
        // through the transparent blank view when the scroll view is at the bottom.
        ViewGroup.LayoutParams composeFragmentContainerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        composeFragmentContainer.setId(COMPOSE_FRAGMENT_CONTAINER);
        composeFragmentContainer.setLayoutParams(composeFragmentContainerLayoutParams);
        rootLayout.addView(composeFragmentContainer);
        composeFragment = ComposeFragment.createWithConversationId(conversationId());
        // Observing the compose fragment lets composeFragmentDidEndComposing leave composing mode.
        composeFragment.addObserver(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(COMPOSE_FRAGMENT_CONTAINER, composeFragment).commit();
        //Second layout to host scrollview and compose bar
        LinearLayout overlaidLayout = new LinearLayout(getActivity());
        // Covers the root on top of the compose container and stacks the scroll view (weight 1,
        // takes the remaining height) over the compose bar (weight 0, its own height).
        ViewGroup.LayoutParams overlaidLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlaidLayout.setLayoutParams(overlaidLayoutParams);
        overlaidLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(overlaidLayout);
        //VERTICALLY SCROLLABLE
        scrollView = new ConversationScrollView(getActivity());
        // Scroll changes feed onScrollChanged, which ends composing when the user drags back up;
        // onDestroyView removes this listener again.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        // Scrolling starts disabled so the message list gets the touches; beginComposing enables
        // it.
        scrollView.setScrollingEnabled(false);
        LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        overlaidLayout.addView(scrollView);
        //SCROLL VIEW CONTENT, VERTICAL
        scrollViewContent = new LinearLayout(getActivity());
        scrollViewContent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams scrollViewContentLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollViewContent.setLayoutParams(scrollViewContentLayoutParams);
        scrollView.addView(scrollViewContent);
        //Background theme color
        TypedValue colorBackground = new TypedValue();
        // The theme's window background is resolved so the message list container can be opaque
        // and cover the compose fragment beneath it.
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, colorBackground, true);
        //MESSAGE LIST FRAGMENT CONTAINER
        messageListFragmentContainer = new FrameLayout(getActivity());
        // Weight 1, like the blank view, so the two split the double-height content equally; e.g.
        // a 1200 px scroll view gives 2400 px of content and 1200 px each.
        LinearLayout.LayoutParams messageListFragmentContainerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        messageListFragmentContainer.setId(MESSAGE_LIST_FRAGMENT_CONTAINER);
        messageListFragmentContainer.setLayoutParams(messageListFragmentContainerLayoutParams);
        messageListFragmentContainer.setBackgroundColor(colorBackground.data);
        scrollViewContent.addView(messageListFragmentContainer);
        messageListFragment = MessageListFragment.createWithConversationId(conversationId());
        transaction = getChildFragmentManager().beginTransaction();
        transaction.add(MESSAGE_LIST_FRAGMENT_CONTAINER, messageListFragment).commit();
        //BLANK SPACE
        View blankView = new View(getActivity());
        // Transparent filler for the bottom half; scrolling to the bottom reveals the compose
        // fragment through it.
        LinearLayout.LayoutParams blankViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        blankView.setLayoutParams(blankViewLayoutParams);
        scrollViewContent.addView(blankView);
        //COMPOSE BAR IS ATTACHED AS AN OVERLAID LAYOUT VIEW RATHER THAN SCROLL VIEW
        composeBar = new ComposeBar(getActivity());
        // The placeholder bar sits below the scroll view in the overlaid layout rather than in the
        // scrolled content, so it stays fixed while the content moves.
        LinearLayout.LayoutParams edtLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        composeBar.setLayoutParams(edtLayoutParams);
        composeBar.overlaidButton.setOnClickListener(this);
        // Its edit text never takes focus; typing happens in the compose fragment's own bar, which
        // beginComposing focuses.
        composeBar.editText.setFocusable(false);
        overlaidLayout.addView(composeBar);
        return rootLayout;
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        return actionBarViewModel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the conversation read each time it comes to the foreground;
        // conversationDidBecomeUnread covers messages that arrive while it stays resumed.
        UnreadConversationManager.sharedManager().markConversationRead(conversationId());
    }

    @Override
    public InputViewModel getInputViewModel() {
        return inputViewModel;
    }

    /**
     * Fills the action bar model. A one-to-one conversation gets a label for its phone number as
     * the title. A group gets its name as the title and a member list as the subtitle. A group
     * missing from the contacts database clears both and logs an error.
     */
    private void setContactInfoOnViews() {
        if (ConversationIds.isPhoneNumber(conversationId())) {
            actionBarViewModel.title = ContactLabels.labelForPextContactWithPhoneNumber(ConversationIds.getPhoneNumber(conversationId()));
            actionBarViewModel.invalidate(this);
        } else {
            long groupId = ConversationIds.getGroup(conversationId());
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
            if (group != null) {
                actionBarViewModel.title = group.name;

                // The subtitle starts with a space and joins every member except the user's own
                // number with ", ", then appends the localized me string. Each name comes from the
                // contact, else a non-empty local contact name, else the national formatted
                // number. E.g. a contact Ann, a local contact Bob and the user give " Ann, Bob, "
                // followed by the me string.
                String usersString = " ";
                boolean first = true;
                for (long phoneNumber : GroupUtil.getPhoneNumbers(group)) {
                    if (phoneNumber != Account.userAccount().phoneNumber()) {
                        if (!first) {
                            usersString = usersString + ", ";
                        }
                        first = false;
                        Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
                        if (contact != null) {
                            usersString = usersString + contact.name;
                        } else {
                            LocalContact localContact = ContactsDatabase.sharedDatabase().localContactForPhoneNumber(phoneNumber);
                            if (localContact != null && localContact.name.length() > 0) {
                                usersString = usersString + localContact.name;
                            } else {
                                usersString = usersString + PextPhoneNumberUtil.nationalFormattedNumberForLong(phoneNumber);
                            }
                        }
                    }
                }
                usersString = usersString + ", " + getActivity().getResources().getString(R.string.me);
                actionBarViewModel.subtitle = usersString;
                actionBarViewModel.invalidate(this);
            } else {
                actionBarViewModel.title = "";
                actionBarViewModel.subtitle = "";
                actionBarViewModel.invalidate(this);
                Log.e("", "No group info available for group id: " + groupId);
            }
        }
    }

    /**
     * Does nothing when detached. setFocusableInTouchMode must come before requestFocus, or the
     * edit text could not take focus. Content resizing is frozen after the scroll starts, at the
     * height from the last measure pass, so the content keeps its size when the window later
     * shrinks.
     */
    private void beginComposing() {
        if (getActivity() != null) {
            composeBar.setVisibility(View.INVISIBLE);
            composeFragment.composeBar.editText.setFocusableInTouchMode(true);
            hideBars(true);
            scrollView.setScrollingEnabled(true);
            messageListFragment.setScrollingEnabled(false);
            // scrollToBottom also sets state to BOTTOM, so later layouts and touch releases keep
            // the view pinned at the bottom.
            scrollView.scrollToBottom();
            composing = true;
            // Cleared so the programmatic scroll just started cannot end composing through
            // onScrollChanged before the user touches the screen.
            hasBegunDraggingSinceComposing = false;
            //Open keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            composeFragment.composeBar.editText.requestFocus();
            imm.showSoftInput(composeFragment.composeBar.editText, InputMethodManager.SHOW_IMPLICIT);
            // The input view model now asks for the keyboard to be shown on resume and not hidden,
            // and is then invalidated with this fragment as provider.
            inputViewModel.hideOnResume = false;
            inputViewModel.hideInitially = false;
            inputViewModel.showOnResume = true;
            inputViewModel.showInitially = false;
            inputViewModel.invalidate(this);
            scrollView.setResizingOfContentDisabled(true);
            // The IME back key ends composing, so dismissing the keyboard also returns to reading
            // mode.
            composeFragment.composeBar.editText.setOnEditTextImeBackListener(new EditTextWithBackListener.BackListener() {
                @Override
                public void onImeBack(EditTextWithBackListener view, String text) {
                    endComposing();
                }
            });
        }
    }

    /**
     * Returns to reading mode. The placeholder bar and action bar become visible, the content
     * scrolls to the top with state TOP, and the scroll view is disabled so the message list
     * scrolls again. The keyboard is hidden and the compose edit text made unfocusable. Does
     * nothing when detached, and may run when not composing, as onStart does.
     */
    private void endComposing() {
        if (getActivity() != null) {
            composeBar.setVisibility(View.VISIBLE);
            scrollView.scrollToTop();
            scrollView.setScrollingEnabled(false);
            composing = false;
            messageListFragment.setScrollingEnabled(true);
            showBars(true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is only hidden when the activity has a focused view, because
            // hideSoftInputFromWindow needs that view's window token.
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                composeFragment.composeBar.editText.clearFocus();
            }
            composeFragment.composeBar.editText.setFocusable(false);
            // The input view model now asks for the keyboard to be hidden initially and on resume.
            inputViewModel.hideOnResume = true;
            inputViewModel.hideInitially = true;
            inputViewModel.showOnResume = false;
            inputViewModel.showInitially = false;
            inputViewModel.invalidate(this);
        }
    }

    /**
     * Ends composing once a user-started scroll goes more than 200 px above the bottom of the
     * message list container; e.g. with that bottom at 1200, a scrollY of 999 ends it and 1000
     * does not.
     */
    @Override
    public void onScrollChanged() {
        if (composing && hasBegunDraggingSinceComposing) {
            if (scrollView.getScrollY() < messageListFragmentContainer.getBottom() - 200) {
                endComposing();
            }
        }
    }

    @Override
    public void composeFragmentDidEndComposing(ComposeFragment composeFragment) {
        endComposing();
    }

    @Override
    public void composeFragmentDidDisplayNewImage(ComposeFragment composeFragment) {
        //Not used
    }

    /**
     * animated is ignored; the action bar and the placeholder bar change at once.
     */
    private void hideBars(boolean animated) {
        getActivity().getActionBar().hide();
        composeBar.setVisibility(View.INVISIBLE);
    }

    private void showBars(boolean animated) {
        getActivity().getActionBar().show();
        composeBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only one-to-one conversations react to local contact changes, and only while resumed; any
     * update, removal or addition of the conversation's number refreshes the title.
     */
    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {
        Set<Long> changedNumbers = Sets.newHashSet();
        changedNumbers.addAll(updatedPhoneNumbers);
        changedNumbers.addAll(removedNumbers);
        changedNumbers.addAll(addedNumbers);

        //Conversation is for a simple 1 to 1 conversation
        if (ConversationIds.isPhoneNumber(conversationId())) {
            if (changedNumbers.contains(ConversationIds.getPhoneNumber(conversationId()))) {
                if (this.isResumed()) {
                    setContactInfoOnViews();
                }
            }
        }
    }

    /**
     * updatedPpidNumbers are not collected, so those changes alone never refresh the title.
     */
    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
        Set<Long> changedNumbers = Sets.newHashSet();
        changedNumbers.addAll(removedRemoteNumbers);
        changedNumbers.addAll(updatedNamePhoneNumbers);
        changedNumbers.addAll(newRemoteNumbers);

        // Conversation is for a simple 1 to 1 conversation
        if (ConversationIds.isPhoneNumber(conversationId())) {
            if (changedNumbers.contains(ConversationIds.getPhoneNumber(conversationId()))) {
                if (this.isResumed()) {
                    setContactInfoOnViews();
                }
            }
        }

        //Conversation is a group

        if (ConversationIds.isGroup(conversationId())) {
            // For groups, only name updates and new remote numbers that belong to members trigger
            // a refresh; this branch refreshes regardless of isResumed.
            long groupId = ConversationIds.getGroup(conversationId());
            Set<Long> content = Sets.newHashSet();
            content.addAll(updatedNamePhoneNumbers);
            content.addAll(newRemoteNumbers);
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
            if (group != null) {
                // retainAll keeps the intersection with the member numbers; e.g. changes {5, 7}
                // and members {5, 9} leave {5}, which triggers a refresh.
                content.retainAll(GroupUtil.getPhoneNumbers(group));
                //If any names of group members have changed, refresh the action bar
                if (content.size() > 0) {
                    setContactInfoOnViews();
                }
            }
        }
    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {
        //Nothing to do here on failure
    }

    /**
     * Profile picture updates are not collected, so they never refresh the action bar; removals,
     * name, member and new-group changes do, while resumed.
     */
    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {
        Set<Long> changedGroups = Sets.newHashSet();
        changedGroups.addAll(removedRemoteGroupIds);
        changedGroups.addAll(updatedNameGroupIds);
        changedGroups.addAll(updatedUsersGroupIds);
        changedGroups.addAll(newRemoteGroupIds);

        // Conversation is a group
        if (ConversationIds.isGroup(conversationId())) {
            if (changedGroups.contains(ConversationIds.getGroup(conversationId()))) {
                if (this.isResumed()) {
                    setContactInfoOnViews();
                }
            }
        }
    }

    @Override
    public void conversationDidBecomeUnread(String conversationId) {
        // While this conversation is on screen it is marked read again as soon as it becomes
        // unread, so incoming messages do not leave it unread.
        if (this.isResumed() && conversationId.equals(conversationId())) {
            UnreadConversationManager.sharedManager().markConversationRead(conversationId());
        }
    }

    @Override
    public void conversationDidBecomeRead(String conversationId) {

    }

    @Override
    public void messageDatabaseDidAddMessage(MessageDatabase messageDatabase, JSONObject message, long identifier, MessageDatabase.Progress progress) {
        // nothing to do here
    }
    @Override
    public void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase messageDatabase, Set<Long> identifiers) {
        // nothing to do here
    }
    @Override
    public void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase messageDatabase, String conversationId) {
        // pop out of conversation fragment
        if (conversationId.equals(conversationId()) && PextFragmentManager.getFromFragment(this).isInBackStack(this)) {
            // Pops itself when messages are removed for its own conversation id, but only if it is
            // in the back stack.
            PextFragmentManager.getFromFragment(this).popFragment(this);
        }
    }
    @Override
    public void messageDatabaseDidUpdateProgress(MessageDatabase messageDatabase, MessageDatabase.Progress progress, Set<Long> identifiers) {
        // nothing to do here
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lets the autoremove manager notify its listeners when the fragment leaves its activity.
        getAutoRemoveManager().notifyListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener added in onCreateView; the next onCreateView registers it again
        // on a new scroll view.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    /**
     * Which end the scroll view was last sent to; onLayout and touch release use it to snap back
     * there.
     */
    enum State {
        TOP,
        BOTTOM,
    }

    /**
     * Scroll view that can be switched off, never flings and snaps to the top or bottom; as an
     * inner class it reads the fragment's content view and composing flags.
     */
    private class ConversationScrollView extends ScrollView {
        /**
         * Defaults to true, but onCreateView turns it off; while off, touches pass to the message
         * list.
         */
        private boolean scrollable = true;

        State state = State.TOP;

        public ConversationScrollView(Context context) {
            super(context);
        }


        public ConversationScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }


        public ConversationScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setScrollingEnabled(boolean enabled) {
            this.scrollable = enabled;
        }

        public boolean isScrollable() {
            return this.scrollable;
        }

        public void scrollToTop() {
            state = State.TOP;
            int y = 0;
            int x = 0;
            smoothScrollTo(x, y);
        }

        public void scrollToBottom() {
            state = State.BOTTOM;
            // Scrolls by the whole content height; ScrollView clamps smoothScrollTo to its maximum
            // scroll, so this lands exactly at the bottom.
            int y = scrollViewContent.getHeight();
            int x = 0;
            smoothScrollTo(x, y);
        }

        /**
         * When disabled, ACTION_DOWN returns false so the gesture is not taken; otherwise it
         * records that the user has started dragging. On release or cancel while composing, ending
         * above a cut-off 180 px over the container bottom ends composing (bottom 1200 gives
         * 1020). Otherwise a view in state BOTTOM snaps back down.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean consumed = true;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (scrollable) {
                        hasBegunDraggingSinceComposing = true;
                        consumed = super.onTouchEvent(ev);
                    } else {
                        consumed = false;
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    super.onTouchEvent(ev);
                    if (composing && hasBegunDraggingSinceComposing) {
                        int messageListFragmentContainerHeight = messageListFragmentContainer.getBottom();
                        int levelCutOff = messageListFragmentContainerHeight - 180;
                        if (this.getScrollY() < levelCutOff) {
                            endComposing();
                            break;
                        }
                    }
                    // With fling disabled, this snap is what undoes a partial drag that stayed
                    // below the cut-off.
                    if (state.equals(State.BOTTOM)) {
                        scrollToBottom();
                    }
                    break;
                default:
                    consumed = super.onTouchEvent(ev);
                    break;
            }
            return consumed;
        }

        /**
         * Kept empty so a release cannot carry the content past the top and bottom snap points.
         */
        @Override
        public void fling(int velocityY) {
            // Flinging is disabled
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When disabled the scroll view never intercepts, so children such as the message list
            // handle the gesture.
            return scrollable ? super.onInterceptTouchEvent(ev) : false;
        }

        /**
         * When set, onMeasure uses savedHeight instead of the incoming height.
         */
        private boolean disableResizingOfContent;
        private int savedHeight;

        void setResizingOfContentDisabled(boolean disabled) {
            disableResizingOfContent = disabled;
            // Captures the measured height from the last measure pass at the moment resizing is
            // disabled.
            savedHeight = getMeasuredHeight();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content is always measured at exactly twice a height: the scroll view's own
            // height, or savedHeight while resizing is disabled. E.g. savedHeight 1200 keeps the
            // content at 2400 even if the incoming height drops to 700.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (disableResizingOfContent) scrollViewContent.measure(
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(savedHeight*2, View.MeasureSpec.EXACTLY));
            else  scrollViewContent.measure(
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec)*2, View.MeasureSpec.EXACTLY));
        }

        /**
         * -1 never equals a real height, so the first layout always applies the current state's
         * scroll position.
         */
        private int lastHeight = -1;

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // After any change in content height the scroll position is reapplied for the current
            // state, so a re-measure keeps the view at the top or the bottom.
            if (lastHeight != scrollViewContent.getHeight()) {
                lastHeight = scrollViewContent.getHeight();
                if (state == State.BOTTOM) {
                     scrollToBottom();
                } else if (state == State.TOP) {
                    scrollToTop();
                }
            }
        }
    }

}
