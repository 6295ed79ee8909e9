/*
 * Builds a list row holding two tappable labels, an invite prompt and a prompt to send through
 * other apps, with an "or" label between them. Each constructor inflates the same layout into the
 * view and then fills in the label texts. It appends an arrow to both prompts, and adds app icons
 * under the second prompt when any exist.
 */
package com.valterio.pext;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NewConversationListItemView extends FrameLayout {

    public TextView inviteButton;

    public TextView sendWithButton;

    public NewConversationListItemView(Context context) {
        super(context);
        inflateLayout();
    }

    public NewConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public NewConversationListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    /**
     * Runs from every constructor; the layout must be inflated into this view first, since the
     * lookups below search its children.
     */
    private void inflateLayout() {
        inflate(getContext(), R.layout.new_conversation_list_item, this);
        inviteButton = (TextView) findViewById(R.id.invite);
        sendWithButton = (TextView) findViewById(R.id.send_with);

        // \u203A is the right guillemet
        String inviteLabel = getContext().getString(R.string.invite_a_friend);
        inviteButton.setText(inviteLabel + " \u203A");

        TextView orLabel = (TextView) findViewById(R.id.or_label);
        // Produces "- X -", where X is the localized "or" string.
        orLabel.setText(String.format("- %s -", getContext().getString(R.string.or)));

        // \u203A is the right guillemet
        String label = getContext().getString(R.string.send_pext_through_other_apps);
        SpannableStringBuilder ssb = new SpannableStringBuilder(label + " \u203A");
        Spannable icons = ThirdPartyUtil.getAppIcons(getContext(), false);
        // With no icons the button keeps just the label and arrow, with no trailing line break.
        if (icons.length() > 0) {
            ssb.append("\n");
            ssb.append(icons);
        }
        sendWithButton.setText(ssb);
    }
}
