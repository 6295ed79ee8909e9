/*
 * Static helpers that turn message fields into the values the rest of the app uses. These include
 * a Date, sender and other-party phone numbers as longs, whether the user sent a message, the
 * conversation id, and display text. Several of them compare against the current account's phone
 * number to tell the user's side from the other party.
 */
package com.valterio.pext;

import com.valterio.pext.model.ConversationPlaceholderMessage;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {
    public static final Date getDateFromMessage(Message message) {
        // The message date is in seconds, possibly fractional, and becomes milliseconds truncated
        // to a long. For example, 1.5 gives 1500 ms.
        return new Date((long)(message.date * 1000));
    }

    public static long getSender(Message message) {
        return PextPhoneNumberUtil.longRepresentation(message.from_country_code, message.from_phone);
    }

    /**
     * getString throws JSONException when either sender key is missing.
     */
    public static boolean isSentByYou(JSONObject message) throws JSONException {
        long from = PextPhoneNumberUtil.longRepresentation(message.getString("from_country_code"),
                message.getString("from_phone"));
        return from == Account.userAccount().phoneNumber();
    }

    /**
     * Cases are checked in order. A group operation maps to its group. A Pext message with a
     * non-zero group_id also maps to its group. Otherwise the conversation is keyed by the sender
     * when the user is the recipient, and by the recipient when not. Any other type is cast to
     * ConversationPlaceholderMessage, so an unrelated type throws ClassCastException.
     */
    public static String getConversationId(Message message) {
        if (message instanceof GroupOperation) {
            GroupOperation op = (GroupOperation)message;
            return ConversationIds.createForGroup(op.group_id);
        } else if (message instanceof PextMessage) {
            PextMessage pextMessage = (PextMessage)message;
            if (pextMessage.group_id != 0) {
                return ConversationIds.createForGroup(pextMessage.group_id);
            }
            long recipient = PextPhoneNumberUtil.longRepresentation(pextMessage.to_country_code, pextMessage.to_phone);
            if (recipient == Account.userAccount().phoneNumber()) {
                return ConversationIds.createForPhoneNumber(getSender(message));
            }
            return ConversationIds.createForPhoneNumber(recipient);
        } else {
            ConversationPlaceholderMessage placeholder = (ConversationPlaceholderMessage)message;
            return placeholder.conversation_id;
        }
    }

    /**
     * The JSON counterpart of the direct-message case: the result is whichever of sender or
     * recipient is not the user.
     */
    public static long getOtherPartyFromJson(JSONObject message) throws JSONException {
        long sender = PextPhoneNumberUtil.longRepresentation(message.getString("from_country_code"), message.getString("from_phone"));
        if (sender == Account.userAccount().phoneNumber()) {
            /// Then the other phone number is the recipient
            return PextPhoneNumberUtil.longRepresentation(message.getString("to_country_code"), message.getString("to_phone"));
        } else {
            return sender;
        }
    }

    public static String textForMessage(PextMessage message) {
        if (message.localization_key != null) {
            // Look up a localized string resource named by the key
            int resid = Application.getDefaultApplicationContext().getResources().getIdentifier(
                    message.localization_key, "string", Application.getDefaultApplicationContext()
                            .getPackageName());
            // getIdentifier returns 0 when no string resource has that name, and the raw text is
            // used instead.
            if (resid != 0) {
                return Application.getDefaultApplicationContext().getString(resid);
            }
        }
        return message.text;
    }
}
