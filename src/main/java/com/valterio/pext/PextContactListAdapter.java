/*
 * Feeds contacts, identified by phone numbers from subclasses, into a ListView, with an optional
 * invite row at the end and a placeholder row when the list is empty. Contact rows combine the
 * remote name, any local contact name and the formatted number with a profile picture from an
 * ImageProvider. The provider's entries are appended in list order, so a provider index equals a
 * row position. Scrolling and data changes set the provider's active range to the visible rows,
 * and a loaded image triggers a redraw.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valterio.pext.model.Contact;
import com.valterio.pext.model.LocalContact;

import java.util.List;

public abstract class PextContactListAdapter extends BaseAdapter
    implements ImageProvider.Observer {

    /**
     * View type constants returned from getItemViewType; getViewTypeCount reports four to match
     * them.
     */
    public static final int NO_PEXT_CONTACTS = 0;

    public static final int NO_CONTACTS_FOUND = 1;

    public static final int INVITE = 2;

    public static final int CONTACT = 3;

    private boolean showInviteItem;

    private ListView listView;

    private ImageProvider imageProvider = new ImageProvider();

    private Context context;

    /**
     * Package-private; registers with the initial image provider so that loaded images refresh the
     * list.
     */
    PextContactListAdapter(Context context, boolean showInviteItem, ListView listView) {
        imageProvider.addObserver(this);
        this.context = context;
        this.showInviteItem = showInviteItem;
        this.listView = listView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the phone numbers themselves (see getItemId).
        return true;
    }

    public abstract List<Long> getPhoneNumbers();

    @Override
    public int getCount() {
        // At least one row is shown even when empty, for the placeholder. For example, 3 numbers
        // with invite gives 4 rows, and 0 numbers with invite gives 2.
        int numFoundContactEntries = Math.max(getPhoneNumbers().size(), 1);
        return numFoundContactEntries + (showInviteItem ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        Object result;
        if (getPhoneNumbers().size() > 0) {
            result = getPhoneNumbers().get(position);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Placeholder and invite rows get -1.
        return position < getPhoneNumbers().size() ? getPhoneNumbers().get(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        // The invite row follows the contacts, or the placeholder when empty. With 3 numbers it is
        // at position 3; with none, position 0 is the placeholder and position 1 is invite.
        if (position > getPhoneNumbers().size() ||
            (position == getPhoneNumbers().size() && getPhoneNumbers().size() > 0)) {
            itemViewType = INVITE;
        } else if (getPhoneNumbers().size() == 0) {
            // The empty placeholder tells apart having no contacts with remote info at all from a
            // filter that matched none.
            itemViewType = ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo()
                .size() == 0 ? NO_PEXT_CONTACTS : NO_CONTACTS_FOUND;
        } else {
            itemViewType = CONTACT;
        }
        return itemViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        switch (getItemViewType(position)) {
            case NO_PEXT_CONTACTS:
                // Non-contact rows are inflated fresh on each call rather than reusing
                // convertView.
                rowView = View.inflate(context, R.layout.no_pext_contacts, null);
                break;
            case NO_CONTACTS_FOUND:
                rowView = View.inflate(context, R.layout.no_contacts_found, null);
                break;
            case INVITE:
                rowView = View.inflate(context, R.layout.invite, null);
                break;
            default:
                long phoneNumber = getPhoneNumbers().get(position);
                Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber
                    (phoneNumber);
                String formattedNumber = PextPhoneNumberUtil.nationalFormattedNumberForLong
                    (phoneNumber);
                String phoneLabelText = "";
                LocalContact localContact = ContactsDatabase.sharedDatabase()
                    .localContactForPhoneNumber(phoneNumber);
                String name = contact != null && contact.name != null ? contact.name : "";
                // The local name is prefixed only when the remote name doesn't already contain it.
                // For example, remote "Ana Silva" with local "Ana" shows just the number, while
                // local "Mum" shows "Mum " followed by the number.
                if (localContact != null && localContact.name != null &&
                    !name.contains(localContact.name)) {
                    phoneLabelText += localContact.name + " ";
                }
                String localName = localContact != null && localContact.name != null ?
                    localContact.name : "";
                phoneLabelText += formattedNumber;

                // Makes sure the provider has an entry at this position before asking it for the
                // image.
                ensureImageInfoAddedThroughRange(new Range<Integer>(position, position));
                Bitmap image = imageProvider.imageAtIndex(position);
                // Falls back to the placeholder drawable until the image has loaded.
                Drawable profilePicture = image != null ? new BitmapDrawable
                    (this.context.getResources(), image) :
                    this.context.getResources().getDrawable(R.drawable.profile_picture_placeholder);

                rowView = getContactView(position, convertView, parent, name,
                    formattedNumber, localName, phoneLabelText, profilePicture);
                break;
        }
        return rowView;
    }

    protected View getContactView(int position, View convertView, ViewGroup parent,
        String name, String phone, String localName, String phoneLabelText, Drawable profilePicture) {

        // ListView only offers a convertView of the same view type, so here it is a contact row.
        ContactListItemView rowView = (ContactListItemView) convertView;
        if (rowView == null) {
            rowView = createContactListItemView();
        }
        // Each label is null-checked, so a row view from createContactListItemView may lack any of
        // them.
        if (rowView.nameLabel != null) {
            rowView.nameLabel.setText(name);
        }
        if (rowView.phoneLabel != null) {
            rowView.phoneLabel.setText(phoneLabelText);
        }
        if (rowView.profileImageView != null) {
            rowView.profileImageView.setImageDrawable(profilePicture);
        }
        return rowView;
    }

    /**
     * Subclasses can override this to supply a different row view.
     */
    protected ContactListItemView createContactListItemView() {
        return new ContactListItemView(this.context);
    }

    private void updateRangesInImageProvider() {
        // getLastVisiblePosition can fall below getFirstVisiblePosition before rows are laid out.
        // Taking the max keeps the Range valid, since its constructor rejects a lower bound above
        // the upper.
        Range<Integer> visibleRange = new Range<Integer>(
            listView.getFirstVisiblePosition(),
            Math.max(listView.getLastVisiblePosition(), listView.getFirstVisiblePosition()));

        ensureImageInfoAddedThroughRange(visibleRange);

        imageProvider.setActiveRange(visibleRange);
    }

    private void ensureImageInfoAddedThroughRange(Range<Integer> range) {
        int i = range.getUpper();
        // Appends entries in order from the provider's current count, stopping past range.upper or
        // at the number count. For example, count 2, upper 4 and 10 numbers adds indexes 2, 3 and
        // 4. Contacts without a positive ppid get an entry with no phone number.
        while (imageProvider.count() <= i && imageProvider.count() < getPhoneNumbers().size()) {
            Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber
                (getPhoneNumbers().get(imageProvider.count()));
            ImageInfo imageInfo = new ImageInfo();
            if (contact != null && contact.ppid > 0) {
                imageInfo.phoneNumber = getPhoneNumbers().get(imageProvider.count());
            }
            imageInfo.size = new Size(400, 400);
            imageProvider.addImageInfo(imageInfo);
        }
    }

    public void onScroll() {
        updateRangesInImageProvider();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Positions may now map to different numbers, so a fresh provider replaces the one indexed
        // by the old list.
        imageProvider = new ImageProvider();
        imageProvider.addObserver(this);
        updateRangesInImageProvider();
    }

    @Override
    public void imageProviderDidLoadImageAtIndex(int index) {
        // Calls the superclass directly, because this class's override would throw away the
        // provider and the image that just loaded.
        super.notifyDataSetChanged();
    }

    @Override
    public void imageProviderDidLoadThumbnailImageAtIndex(int index) {
        // Not used.
    }

    @Override
    public void imageProviderDidFailToLoadImageAtIndex(int index) {
        // Not used.
    }

    @Override
    public void imageProviderDidFailToLoadThumbnailImageAtIndex(int index) {
        // Not used.
    }
}
