/*
 * Shows one conversation's messages in a ListView with the newest at the bottom, and keeps the
 * rows current as messages, images and contact data change. A MessageProvider for the conversation
 * id supplies messages by message index, which runs opposite to list position, so message 0 is the
 * last row; the adapter and every callback convert between the two through the same mapping. Two
 * ImageProviders hold one entry per message index in the same order: one for message images and
 * thumbnails, one for sender profile pictures. Their entries are appended lazily as scrolling
 * reaches them, and are inserted or removed in step with the message provider. Provider and
 * contacts callbacks patch only the visible rows, while touch and button events drive the hashtag
 * reveal and a delete or resend dialog.
 */
package com.valterio.pext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.valterio.pext.model.Frame;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.PextMessage;

import java.util.List;
import java.util.Set;

/**
 * Observes its own message provider, the message image provider and the shared contacts database,
 * and listens for scroll, click and touch events on the list and its rows; profile-picture
 * callbacks go to a separate anonymous observer created in onCreate.
 */
public class MessageListFragment extends android.app.Fragment implements MessageProvider.Observer, ImageProvider.Observer, ContactsDatabase.Observer, AbsListView.OnScrollListener, View.OnClickListener, View.OnTouchListener, AutoremovableObserver.Fragment {

    /**
     * Argument key under which createWithConversationId stores the conversation id that
     * conversationId() reads back on every lookup.
     */
    private static final String CONVERSATION_ID = "conversation_id";
    /**
     * Argument keys for the per-message options dialog; SHOW_RESEND is set only for messages whose
     * progress is FAILED.
     */
    private final String MESSAGE_INDEX = "message_index";
    private final String SHOW_RESEND = "show_resend";

    /**
     * Bound to the looper of the thread that creates the fragment; it runs the periodic date
     * refresh and the delayed hashtag reveal.
     */
    private Handler handler = new Handler();
    /**
     * Self-reposting date refresh task; it is non-null only between onResume and onPause.
     */
    private Runnable dateLabelUpdate;

    private MessageProvider messageProvider;
    /**
     * Message image and thumbnail entries, one per message index, appended in index order by
     * ensureImageInfoAddedThroughRange.
     */
    private ImageProvider imageProvider;
    /**
     * Sender profile picture entries kept parallel to imageProvider; its load callbacks go to
     * profileImageObserver rather than to this fragment.
     */
    private ImageProvider profileImageProvider;
    private ImageProvider.Observer profileImageObserver;

    private MessageListAdapter listAdapter;

    private ListView listView;

    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    /**
     * The id travels in the argument Bundle, which the framework keeps with the fragment, so
     * conversationId() can read it in onCreate and in every later callback.
     */
    public static MessageListFragment createWithConversationId(String conversationId) {
        Bundle args = new Bundle();
        args.putString(CONVERSATION_ID, conversationId);

        MessageListFragment fragment = new MessageListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String conversationId() {
        return getArguments().getString(CONVERSATION_ID);
    }

    /**
     * Set after the first onStart, so the initial jump to the newest row happens once and later
     * restarts keep the user's scroll position.
     */
    private boolean hasStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.messageProvider = new MessageProvider(this.conversationId());
        this.messageProvider.addObserver(this);

        // Both image providers start empty and are filled from the visible range each time
        // onScroll runs.
        this.imageProvider = new ImageProvider();
        this.imageProvider.addObserver(this);

        this.profileImageProvider = new ImageProvider();
        this.profileImageObserver = new ImageProvider.Observer() {
            @Override
            public void imageProviderDidLoadImageAtIndex(int index) {
                // The index is a message index from profileImageProvider; converting it to an
                // adapter position finds the row if it is on screen, and the instanceof test skips
                // rows that are not visible (null) or are group-operation rows.
                int itemIndex = itemIndexForMessageIndex(index);
                View v = ListViewUtil.getVisibleViewByListAdapterPosition(itemIndex, listView);
                if (v instanceof MessageListItemView) {
                    MessageListItemView view = (MessageListItemView) v;
                    int messageIndex = messageIndexForItemIndex(itemIndex);
                    MessageInfo messageInfo = messageProvider.messageInfoAtIndex(messageIndexForItemIndex(itemIndex));
                    // Own messages show the profile picture on the right and others on the left,
                    // matching the side chosen in getView.
                    if (MessageUtil.getSender(messageInfo.message) == Account.userAccount().phoneNumber()) {
                        setProfileImageOnImageViewAtMessageIndex(view.rightImage, messageIndex);
                    }
                    else {
                        setProfileImageOnImageViewAtMessageIndex(view.leftImage, messageIndex);
                    }
                }
            }

            @Override
            public void imageProviderDidLoadThumbnailImageAtIndex(int index) {

            }

            @Override
            public void imageProviderDidFailToLoadImageAtIndex(int index) {

            }

            @Override
            public void imageProviderDidFailToLoadThumbnailImageAtIndex(int index) {

            }
        };
        this.profileImageProvider.addObserver(this.profileImageObserver);

        ContactsDatabase.sharedDatabase().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code; top padding equal to the theme's action bar height keeps the
        // first row below the bar, and with clipToPadding off, rows still draw in that padded area
        // while scrolling.
        this.listView = new ListView(this.getActivity());
        TypedValue tv = new TypedValue();
        this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        this.listView.setPadding(0, actionBarHeight, 0, 0);
        this.listView.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
        this.listView.setClipToPadding(false);
        this.listAdapter = new MessageListAdapter();
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnScrollListener(this);
        return this.listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.hasStarted) {
            // Adapter position count - 1 is message index 0, the newest message.
            this.listView.setSelection(this.listAdapter.getCount() - 1);
            this.hasStarted = true;
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        // A disabled list does not scroll. Before onCreateView there is no list yet.
        if (this.listView != null) {
            this.listView.setEnabled(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each run refreshes the relative dates and then posts itself again 10 seconds later, so
        // the labels keep ticking while the fragment is resumed.
        this.dateLabelUpdate = new Runnable() {
            @Override
            public void run() {
                updateDateLabelsOnVisibleItems();
                handler.postDelayed(this, 10000);
            }
        };
        this.handler.postDelayed(this.dateLabelUpdate, 10000);

        // Refreshes right away as well, because the first timed run is 10 seconds off and dates
        // may have gone stale while paused.
        this.updateDateLabelsOnVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The home (up) button behaves like back.
            case android.R.id.home:
                this.getActivity().onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without this removal the runnable would keep reposting itself on the handler after the
        // fragment leaves the screen.
        if (this.dateLabelUpdate != null) {
            this.handler.removeCallbacks(this.dateLabelUpdate);
            this.dateLabelUpdate = null;
        }
    }

    // List items are shown in reverse message order: the newest message is the last item.
    private int messageIndexForItemIndex(int itemIndex) {
        // Example with 5 messages: item 0 maps to message 4 and item 4 to message 0; an item past
        // the end, such as 5, falls back to message 0.
        return (this.messageProvider.count() < itemIndex + 1) ? 0 : this.messageProvider.count() - itemIndex - 1;
    }

    private int itemIndexForMessageIndex(int messageIndex) {
        return itemIndexForMessageIndex(messageIndex, this.messageProvider.count());
    }

    /**
     * Inverse of messageIndexForItemIndex: with 5 messages, message 0 maps to item 4 and message 4
     * to item 0; a message index past the end maps to item count, a position that never has a
     * visible view.
     */
    private int itemIndexForMessageIndex(int messageIndex, int messageCount) {
        return (messageCount >= messageIndex + 1) ? messageCount - messageIndex - 1 : messageCount;
    }

    /**
     * The mapping reverses order, so the upper item bound gives the lower message bound: with 5
     * messages, items 2..4 become messages 0..2.
     */
    private Range<Integer> messageRangeForItemRange(Range<Integer> range) {
        int lower = messageIndexForItemIndex(range.getUpper());
        int upper = messageIndexForItemIndex(range.getLower());
        return new Range<Integer>(lower, upper);
    }

    @Override
    public void onClick(View v) {
        this.menuButtonPressed(v);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press starts the delayed hashtag reveal; release or cancel aborts it and restores the
        // message text.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.imageButtonDown(v);
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.imageButtonDone(v);
        }

        // Returning true claims the gesture, which makes the view deliver the later UP or CANCEL
        // that restores the label.
        return true;
    }

    @Override
    public void imageProviderDidLoadImageAtIndex(int index) {
        // The index is a message index from imageProvider; the row lookup returns null when that
        // message is not on screen, and the image is then applied later by getView.
        int itemIndex = this.itemIndexForMessageIndex(index);
        MessageListItemView view = (MessageListItemView) ListViewUtil.getVisibleViewByListAdapterPosition(itemIndex, listView);
        if (view != null) {
            int messageIndex = this.messageIndexForItemIndex(itemIndex);
            this.setBestImageOnImageViewAtMessageIndex(view.imageView, messageIndex);
        }
    }

    @Override
    public void imageProviderDidLoadThumbnailImageAtIndex(int index) {
        // A thumbnail arrival takes the same path; bestImageAtIndex still prefers the full image
        // if it is already loaded.
        int itemIndex = this.itemIndexForMessageIndex(index);
        MessageListItemView view = (MessageListItemView) ListViewUtil.getVisibleViewByListAdapterPosition(itemIndex, listView);
        if (view != null) {
            int messageIndex = this.messageIndexForItemIndex(itemIndex);
            this.setBestImageOnImageViewAtMessageIndex(view.imageView, messageIndex);
        }
    }

    @Override
    public void imageProviderDidFailToLoadImageAtIndex(int index) {

    }

    @Override
    public void imageProviderDidFailToLoadThumbnailImageAtIndex(int index) {

    }

    /**
     * When nothing is loaded yet, a transparent drawable replaces the old content, so a recycled
     * row does not keep showing another message's image.
     */
    private void setBestImageOnImageViewAtMessageIndex(ImageView imageView, int messageIndex) {
        Bitmap image = this.bestImageAtIndex(messageIndex);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        else {
            ColorDrawable colorDrawable = new ColorDrawable(0x00ffffff);
            imageView.setImageDrawable(colorDrawable);
        }
    }

    /**
     * Looks up the picture by message index in the parallel profile provider and shows the
     * placeholder picture until the image arrives.
     */
    private void setProfileImageOnImageViewAtMessageIndex(ImageView imageView, int messageIndex) {
        Bitmap image = this.profileImageProvider.imageAtIndex(messageIndex);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        else {
            imageView.setImageResource(R.drawable.profile_picture_placeholder);
        }
    }

    /**
     * Climbs the parent chain from a button or image view up to its row; the view passed in must
     * sit inside a MessageListItemView.
     */
    MessageListItemView itemViewForButton(View button) {
        View itemView = button;
        while (!(itemView instanceof MessageListItemView)) {
            itemView = (View) itemView.getParent();
        }
        return (MessageListItemView) itemView;
    }

    public void hideMessage(View button) {
        MessageListItemView item = this.itemViewForButton(button);

        item.messageLabel.setVisibility(View.INVISIBLE);
        item.hashtagLabel.setVisibility(View.VISIBLE);
    }

    private Runnable imageButtonDownRunnable;

    /**
     * Schedules the reveal 50 ms after the press and replaces any reveal still pending from an
     * earlier press; the runnable clears its own field so that imageButtonDone knows nothing is
     * queued.
     */
    public void imageButtonDown(final View button) {
        if (this.imageButtonDownRunnable != null) {
            this.handler.removeCallbacks(this.imageButtonDownRunnable);
        }
        this.imageButtonDownRunnable = new Runnable() {
            @Override
            public void run() {
                MessageListFragment.this.imageButtonDownRunnable = null;
                MessageListFragment.this.hideMessage(button);
            }
        };
        this.handler.postDelayed(this.imageButtonDownRunnable, 50);
    }

    /**
     * Cancels a reveal that has not fired yet, so a quick tap never flips the labels, then shows
     * the message text again and hides the hashtags.
     */
    public void imageButtonDone(View button) {
        if (this.imageButtonDownRunnable != null) {
            this.handler.removeCallbacks(this.imageButtonDownRunnable);
            this.imageButtonDownRunnable = null;
        }

        MessageListItemView item = this.itemViewForButton(button);
        item.messageLabel.setVisibility(View.VISIBLE);
        item.hashtagLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Rows from the other party use the right-side controls and own rows use the left side; the
     * unused side is hidden first because rows are recycled across both kinds.
     */
    private void updateItemForProgress(MessageListItemView view, MessageDatabase.Progress progress) {
        ProgressBar progressBar;
        ImageButton imageButton;
        if (view.isOtherPartyView) {
            view.leftProgressBar.setVisibility(View.INVISIBLE);
            view.leftButton.setVisibility(View.INVISIBLE);
            progressBar = view.rightProgressBar;
            imageButton = view.rightButton;
        }
        else {
            view.rightProgressBar.setVisibility(View.INVISIBLE);
            view.rightButton.setVisibility(View.INVISIBLE);
            progressBar = view.leftProgressBar;
            imageButton = view.leftButton;
        }

        // FINISHED shows the overflow menu button and IN_PROGRESS shows only the spinner; any
        // other state shows the error icon on the same button, which still opens the menu.
        if (progress.equals(MessageDatabase.Progress.FINISHED)) {
            progressBar.setVisibility(View.INVISIBLE);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageResource(R.drawable.ic_action_overflow);
        }
        else if (progress.equals(MessageDatabase.Progress.IN_PROGRESS)) {
            progressBar.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.INVISIBLE);
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageResource(R.drawable.ic_send_error);
        }
    }

    /**
     * Returns the full image if loaded, otherwise the thumbnail, or null when lazy filling has not
     * yet created an entry for this index.
     */
    private Bitmap bestImageAtIndex(int index) {
        if (index >= this.imageProvider.count()) {
            return null;
        }
        Bitmap image = this.imageProvider.imageAtIndex(index);
        if (image == null) {
            image = this.imageProvider.thumbnailImageAtIndex(index);
        }
        return image;
    }

    private Bitmap fullImageAtIndex(int index) {
        if (index >= this.imageProvider.count()) {
            return null;
        }
        return this.imageProvider.imageAtIndex(index);
    }

    private void updateRangesInImageProvider() {
        // When no rows are laid out, the last visible position can be below the first; max keeps
        // lower <= upper, which the Range constructor requires.
        Range<Integer> visibleRange = new Range<Integer>(listView.getFirstVisiblePosition(), Math.max(listView.getLastVisiblePosition(), listView.getFirstVisiblePosition()));
        Range<Integer> messageVisibleRange = this.messageRangeForItemRange(visibleRange);

        // Entries must exist up to the range's upper bound before the range is handed to the
        // provider.
        this.ensureImageInfoAddedThroughRange(messageVisibleRange);

        this.imageProvider.setActiveRange(messageVisibleRange);

        // Thumbnails cover one extra message on each side of the visible range where one exists:
        // visible messages 3..5 out of 10 give thumbnails 2..6, while 0..5 out of 6 stays 0..5.
        Range<Integer> thumbnailRange = new Range<Integer>(messageVisibleRange.getLower(), messageVisibleRange.getUpper());
        if (thumbnailRange.getLower() > 0) {
            thumbnailRange = thumbnailRange.extend(thumbnailRange.getLower() - 1);
        }
        if (thumbnailRange.getUpper() + 1 < this.messageProvider.count()) {
            thumbnailRange = thumbnailRange.extend(thumbnailRange.getUpper() + 1);
        }

        this.ensureImageInfoAddedThroughRange(thumbnailRange);

        this.imageProvider.setActiveThumbnailRange(thumbnailRange);
    }

    private void ensureImageInfoAddedThroughRange(Range<Integer> range) {
        // imageProvider.count() is the next message index to fill, so entries are appended in
        // order until the upper bound is covered or every message has one.
        while (this.imageProvider.count() <= range.getUpper() && this.imageProvider.count() < this.messageProvider.count()) {
            this.imageProvider.addImageInfo(this.imageInfoForMessageInfo(this.messageProvider.messageInfoAtIndex(this.imageProvider.count())));
        }
    }

    /**
     * Profile pictures use only the visible range, with no thumbnail margin.
     */
    private void updateRangesInProfileImageProvider() {
        Range<Integer> visibleRange = new Range<Integer>(listView.getFirstVisiblePosition(), Math.max(listView.getLastVisiblePosition(), listView.getFirstVisiblePosition()));
        Range<Integer> messageVisibleRange = this.messageRangeForItemRange(visibleRange);

        this.ensureProfileImageInfoAddedThroughRange(messageVisibleRange);

        this.profileImageProvider.setActiveRange(messageVisibleRange);
    }

    private void ensureProfileImageInfoAddedThroughRange(Range<Integer> range) {
        while (this.profileImageProvider.count() <= range.getUpper() && this.profileImageProvider.count() < this.messageProvider.count()) {
            this.profileImageProvider.addImageInfo(this.profileImageInfoForMessageInfo(this.messageProvider.messageInfoAtIndex(this.profileImageProvider.count())));
        }
    }

    /**
     * Profile entries carry the sender's phone number and a fixed 400 x 400 size; the number lets
     * didChangeRemoteInfo clear them later.
     */
    ImageInfo profileImageInfoForMessageInfo(MessageInfo messageInfo) {
        ImageInfo imageInfo = new ImageInfo();
        long phoneNumber = PextPhoneNumberUtil.longRepresentation(messageInfo.message.from_country_code, messageInfo.message.from_phone);
        imageInfo.phoneNumber = phoneNumber;
        imageInfo.size = new Size(400, 400);
        return imageInfo;
    }

    /**
     * Non-PextMessage messages still get an empty entry, so provider indexes stay aligned with the
     * message provider.
     */
    private ImageInfo imageInfoForMessageInfo(MessageInfo messageInfo) {
        ImageInfo imageInfo = new ImageInfo();
        if (messageInfo.message instanceof PextMessage) {
            PextMessage pextMessage = (PextMessage) messageInfo.message;
            imageInfo.imageUrl = pextMessage.item.link;
            imageInfo.thumbnailUrl = pextMessage.item.image.thumbnailLink;
            imageInfo.size = new Size(pextMessage.item.image.width, pextMessage.item.image.height);
        }
        return imageInfo;
    }

    private void updateDateLabelsOnVisibleItems() {
        ListViewUtil.enumerateVisibleItems(listView, new ListViewUtil.Enumeratee() {
            @Override
            public void enumerate(View listItem, int listAdapterPosition) {
                // Only user-message rows carry a date label; group-operation rows are skipped by
                // view type before the cast.
                if (listAdapter.getItemViewType(listAdapterPosition) == MessageListAdapter.USER_MESSAGE) {
                    MessageListItemView view = (MessageListItemView) listItem;
                    MessageInfo messageInfo = messageProvider.messageInfoAtIndex(messageIndexForItemIndex(listAdapterPosition));
                    view.dateLabel.setText(TimeAgoUtil.getTimeAgoSimple(MessageUtil.getDateFromMessage(messageInfo.message)));
                }
            }
        });
    }

    private void menuButtonPressed(final View button) {
        // Does nothing when the fragment is detached; otherwise it scans the visible rows for the
        // one holding the tapped button, which gives its adapter position and message.
        if (this.getActivity() != null) {
            ListViewUtil.enumerateVisibleItems(this.listView, new ListViewUtil.Enumeratee() {
                @Override
                public void enumerate(View listItem, int listAdapterPosition) {
                    final MessageInfo messageInfo = messageProvider.messageInfoAtIndex(messageIndexForItemIndex(listAdapterPosition));
                    if (itemViewForButton(button) == listItem) {
                        Bundle args = new Bundle();
                        args.putInt(MESSAGE_INDEX, messageIndexForItemIndex(listAdapterPosition));
                        // The resend option is offered only for messages whose send failed.
                        if (messageInfo.progress == MessageDatabase.Progress.FAILED) {
                            args.putBoolean(SHOW_RESEND, true);
                        }
                        DialogFragment fragment;

                        fragment = new DialogFragment() {
                            @Override
                            public Dialog onCreateDialog(Bundle savedInstanceState) {
                                // Items are Delete, optionally Resend, then Cancel, so "which" 1
                                // means Resend only when the flag is set and means Cancel
                                // otherwise; any choice other than delete or resend just
                                // dismisses.
                                List<String> items = Lists.newArrayList();
                                items.add(getActivity().getString(R.string.delete));
                                if (this.getArguments().getBoolean(SHOW_RESEND)) {
                                    items.add(getActivity().getString(R.string.resend));
                                }
                                items.add(getActivity().getString(R.string.cancel));
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            MessageDatabase.sharedDatabase().removeMessageWithIdentifier(messageInfo.identifier);
                                        } else if (which == 1 && getArguments().getBoolean(SHOW_RESEND)) {
                                            MessageSender.sharedSender().resendMessage(messageInfo);
                                        } else {
                                            dismiss();
                                        }
                                    }
                                });
                                return builder.create();
                            }
                        };
                        fragment.setArguments(args);
                        fragment.setTargetFragment(MessageListFragment.this, 0);
                        fragment.show(MessageListFragment.this.getFragmentManager(), null);
                    }
                }
            });
        }
    }

    /**
     * Turns each adapter position into a message index through messageIndexForItemIndex;
     * PextMessage rows use MessageListItemView, and all other messages are group operations shown
     * with GroupOperationListItem.
     */
    private class MessageListAdapter extends BaseAdapter {

        private static final int USER_MESSAGE = 0;
        private static final int SYSTEM_MESSAGE = 1;

        @Override
        public int getCount() {
            return MessageListFragment.this.messageProvider.count();
        }

        @Override
        public Object getItem(int position) {
            return MessageListFragment.this.messageProvider.messageInfoAtIndex(messageIndexForItemIndex(position));
        }

        /**
         * Two view types let ListView hand back a convertView of the matching kind, which is what
         * makes the casts in getView hold.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            MessageInfo messageInfo = (MessageInfo) this.getItem(position);
            return (messageInfo.message instanceof PextMessage) ? USER_MESSAGE : SYSTEM_MESSAGE;
        }

        @Override
        public long getItemId(int position) {
            return messageProvider.messageInfoAtIndex(messageIndexForItemIndex(position)).identifier;
        }

        /**
         * IDs come from message identifiers, so a row keeps its ID when new messages shift its
         * position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout layout;
            if (getItemViewType(position) == USER_MESSAGE) {
                MessageListItemView view = (MessageListItemView) convertView;
                if (view == null) {
                    view = new MessageListItemView(parent.getContext());
                }

                final int messageIndex = MessageListFragment.this.messageIndexForItemIndex(position);

                MessageInfo messageInfo = (MessageInfo) this.getItem(position);
                final PextMessage message = (PextMessage) messageInfo.message;

                // The expected size comes from the message's stored image width and height, set
                // before any bitmap is loaded.
                view.imageView.setExpectedSize(new Size(message.item.image.width, message.item.image.height));

                // An empty link means there is no image: the row shows a solid colour instead of
                // asking the provider.
                if (message.item.link.length() == 0) {
                    ColorDrawable colorDrawable = new ColorDrawable(0xff325096);
                    view.imageView.setImageDrawable(colorDrawable);
                }
                else {
                    MessageListFragment.this.setBestImageOnImageViewAtMessageIndex(view.imageView, messageIndex);
                }

                view.messageLabel.setTextSize(30);
                view.messageLabel.setTextColor(0xffffffff);
                view.messageLabel.setGravity(Gravity.CENTER);
                // The font asset is loaded again on every bind.
                Typeface typeface = Typeface.createFromAsset(parent.getContext().getAssets(), "Coda-Heavy.otf");
                view.messageLabel.setTypeface(typeface);
                view.messageLabel.setText(MessageUtil.textForMessage(message));

                final FrameLayout labelContainer = view.labelContainer;
                final View imageContainer = view.imageContainer;
                // Measuring uses the spec width and the container's already measured height, each
                // scaled by the frame's width and height fractions, with EXACTLY so the label
                // fills that box.
                view.imageContainer.setOnMeasure(new ManualRelativeLayout.OnMeasure() {
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        Frame frame = message.textFrame;
                        int layoutWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                        int layoutHeight = imageContainer.getMeasuredHeight();
                        labelContainer.measure(View.MeasureSpec.makeMeasureSpec((int) (layoutWidth * frame.width), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (layoutHeight * frame.height), View.MeasureSpec.EXACTLY));
                    }
                });
                // Places the label by the textFrame fractions; a 1000 x 800 container with x 0.1,
                // y 0.25, width 0.5, height 0.2 gives left 100, top 200, right 600, bottom 360.
                view.imageContainer.setOnLayout(new ManualRelativeLayout.OnLayout() {
                    @Override
                    public void onLayout(ManualRelativeLayout layout, boolean changed, int l, int t, int r, int b) {
                        Frame frame = message.textFrame;
                        int layoutWidth = r - l;
                        int layoutHeight = b - t;
                        int left = (int) (layoutWidth * frame.x);
                        int top = (int) (layoutHeight * frame.y);
                        int right = (int) (left + layoutWidth * frame.width);
                        int bottom = (int) (top + layoutHeight * frame.height);
                        labelContainer.layout(left, top, right, bottom);
                    }
                });

                view.dateLabel.setText(TimeAgoUtil.getTimeAgoSimple(MessageUtil.getDateFromMessage(message)));

                // Own rows are labelled as the current user; names appear only in group
                // conversations, and rows from other parties replace this text with their contact
                // label below.
                view.nameLabel.setText(R.string.me);
                view.nameLabel.setVisibility(ConversationIds.isGroup(MessageListFragment.this.conversationId()) ? View.VISIBLE : View.INVISIBLE);

                view.leftButton.setOnClickListener(MessageListFragment.this);
                view.rightButton.setOnClickListener(MessageListFragment.this);

                // The sender's number decides the side: own messages put the profile picture on
                // the right, others on the left together with their contact name.
                if (MessageUtil.getSender(message) == Account.userAccount().phoneNumber()) {
                    view.isOtherPartyView = false;
                    view.dateLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    view.nameLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    view.leftImage.setVisibility(View.INVISIBLE);
                    view.rightImage.setVisibility(View.VISIBLE);
                    MessageListFragment.this.setProfileImageOnImageViewAtMessageIndex(view.rightImage, messageIndex);
                }
                else {
                    view.isOtherPartyView = true;
                    view.dateLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    view.nameLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    long phoneNumber = PextPhoneNumberUtil.longRepresentation(message.from_country_code, message.from_phone);
                    view.nameLabel.setText(ContactLabels.labelForPextContactWithPhoneNumber(phoneNumber));
                    view.nameLabel.setVisibility(ConversationIds.isGroup(MessageListFragment.this.conversationId()) ? View.VISIBLE : View.INVISIBLE);
                    view.rightImage.setVisibility(View.INVISIBLE);
                    view.leftImage.setVisibility(View.VISIBLE);
                    MessageListFragment.this.setProfileImageOnImageViewAtMessageIndex(view.leftImage, messageIndex);
                }

                // This comes after isOtherPartyView is assigned above, because that flag selects
                // which side's controls are used.
                MessageListFragment.this.updateItemForProgress(view, messageInfo.progress);

                // Cleared first so a recycled row never keeps another message's hashtags; tags a
                // and b become "#a #b". The label stays hidden until a press on the image.
                view.hashtagLabel.setText("");
                if (message.hashtags != null) {
                    view.hashtagLabel.setText("#" + TextUtils.join(" #", message.hashtags));
                }
                view.hashtagLabel.setVisibility(View.INVISIBLE);

                // Touches on the image drive the hashtag reveal through onTouch.
                view.imageView.setOnTouchListener(MessageListFragment.this);

                layout = view;
            }
            else {
                // Rows that are not PextMessage are cast to GroupOperation and show the text
                // generated for that operation.
                GroupOperationListItem item = (GroupOperationListItem) convertView;
                if (item == null) {
                    item = new GroupOperationListItem(parent.getContext());
                }

                MessageInfo messageInfo = (MessageInfo) this.getItem(position);
                item.textView.setText(GroupOperationMessages.textForGroupOperation((GroupOperation) messageInfo.message));

                layout = item;
            }

            return layout;
        }
    }

    @Override
    public void messageProviderDidAddMessage(MessageProvider messageProvider, MessageInfo messageInfo) {
        // Sampled before the refresh: the list follows the new message only when the user was
        // looking at the bottom, and otherwise their position is left alone.
        boolean shouldScroll = this.listView.getLastVisiblePosition() == this.listView.getAdapter().getCount() - 2;

        // The new message takes message index 0, the bottom row, so an entry is inserted at the
        // front of both image providers to keep them aligned.
        this.imageProvider.insertImageInfo(this.imageInfoForMessageInfo(messageInfo), 0);
        this.profileImageProvider.insertImageInfo(this.profileImageInfoForMessageInfo(messageInfo), 0);

        this.listAdapter.notifyDataSetChanged();

        if (shouldScroll) {
            this.listView.smoothScrollToPosition(this.listAdapter.getCount() - 1);
        }
    }

    @Override
    public void messageProviderDidRemoveMessages(MessageProvider messageProvider, Set<Integer> indexes) {
        // Removing in descending order keeps the pending indexes valid: for {1, 3}, index 3 goes
        // first, whereas removing 1 first would shift the old entry 4 into slot 3.
        for (Integer n : Ordering.natural().reverse().sortedCopy(indexes)) {
            this.imageProvider.removeImageAtIndex(n);
            this.profileImageProvider.removeImageAtIndex(n);
        }

        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void messageProviderDidRemoveAllMessages(MessageProvider messageProvider) {
        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void messageProviderDidUpdateMessages(final MessageProvider messageProvider, final Set<Integer> indexes) {
        // Only on-screen rows whose message index is in the set get their progress controls
        // redrawn; off-screen rows pick up the new state in getView.
        ListViewUtil.enumerateVisibleItems(this.listView, new ListViewUtil.Enumeratee() {
            @Override
            public void enumerate(View listItem, int listAdapterPosition) {
                int messageIndex = messageIndexForItemIndex(listAdapterPosition);
                if (indexes.contains(messageIndex)) {
                    MessageListItemView view = (MessageListItemView) listItem;
                    if (view != null) {
                        MessageInfo messageInfo = messageProvider.messageInfoAtIndex(messageIndex);
                        updateItemForProgress(view, messageInfo.progress);
                    }
                }
            }
        });
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {

    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
        // In a one-to-one conversation, a profile picture change for the other party clears that
        // number's cached profile images and requests in the provider.
        if (ConversationIds.isPhoneNumber(this.conversationId()) && updatedPpidNumbers.contains(ConversationIds.getPhoneNumber(this.conversationId()))) {
            Set<Long> otherParticipants = Sets.newHashSet();
            otherParticipants.add(ConversationIds.getPhoneNumber(this.conversationId()));
            this.profileImageProvider.clearImagesAndRequestsOnImageInfosWithPhoneNumbers(otherParticipants);
        }
        if (ConversationIds.isGroup(this.conversationId())) {
            long groupId = ConversationIds.getGroup(this.conversationId());
            // The group comes from the shared contacts database and can be null.
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);

            {
                Set<Long> allPpidNumbers = Sets.newHashSet();
                allPpidNumbers.addAll(updatedPpidNumbers);
                // In a group, only changed numbers that belong to group members are cleared. A group
                // the server no longer lists for the user is gone from the database.
                if (group != null) {
                    allPpidNumbers.retainAll(GroupUtil.getPhoneNumbers(group));
                }
                // When the group is null there is no filtering, so every changed number is
                // cleared.
                this.profileImageProvider.clearImagesAndRequestsOnImageInfosWithPhoneNumbers(allPpidNumbers);
            }

            {
                Set<Long> allNameNumbers = Sets.newHashSet();
                allNameNumbers.addAll(updatedNamePhoneNumbers);
                allNameNumbers.addAll(newRemoteNumbers);
                if (group != null) {
                    allNameNumbers.retainAll(GroupUtil.getPhoneNumbers(group));
                    if (allNameNumbers.size() > 0) {
                    }
                }
            }
        }
    }

    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {

    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recomputes which message indexes the two image providers should load each time the list
        // reports a scroll.
        this.updateRangesInImageProvider();
        this.updateRangesInProfileImageProvider();
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return this.autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs the autoremove manager's listeners first, then removes the profile observer that
        // onCreate registered directly.
        this.getAutoRemoveManager().notifyListeners();

        this.profileImageProvider.removeObserver(this.profileImageObserver);
    }
}
