/*
 * Sends the user's outgoing messages and keeps their database rows in step with the request
 * outcome. sendMessage fills in the sender and the recipient or group taken from the conversation
 * id. It then stores the message as IN_PROGRESS and sends it through Requests.sendRequest. On the
 * request's outcome, the same row is marked FINISHED or FAILED. resendMessage reuses an existing
 * row's identifier rather than adding a new row.
 */
package com.valterio.pext;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import org.json.JSONObject;

public class MessageSender {
    /**
     * Singleton instance.
     */
    private static final MessageSender instance = new MessageSender();

    /**
     * Singleton getter.
     */
    public static MessageSender sharedSender() {
        return instance;
    }

    /**
     * Send a message to a conversation.
     * @param pextMessage The message to send.
     * @param conversationId An internal conversation_id.
     */
    public void sendMessage(PextMessage pextMessage, String conversationId) {
        /// Add recipient (phone number or group)
        if (ConversationIds.isPhoneNumber(conversationId)) {
            // A phone-number conversation id is split into country code and national number for
            // the message's to_ fields. A group conversation sets only group_id and leaves to_
            // fields as they were.
            long recipientPhoneNumber = ConversationIds.getPhoneNumber(conversationId);
            String countryCode = PextPhoneNumberUtil.countryCodeForLong(recipientPhoneNumber);
            String remainingNumber = PextPhoneNumberUtil.nationalNumberForLong(recipientPhoneNumber);
            pextMessage.to_country_code = countryCode;
            pextMessage.to_phone = remainingNumber;
        } else {
            long groupId = ConversationIds.getGroup(conversationId);
            pextMessage.group_id = groupId;
        }
        // The sender is always the current account's phone number, whatever the message held
        // before.
        pextMessage.from_country_code = PextPhoneNumberUtil.countryCodeForLong(Account.userAccount().phoneNumber());
        pextMessage.from_phone = PextPhoneNumberUtil.nationalNumberForLong(Account.userAccount().phoneNumber());

        JSONObject JSON;
        try {
            // Converted after the sender and recipient fields are set, so the stored JSON includes
            // them.
            JSON = JsonUtil.createJSONObjectFromModel(pextMessage);
        } catch (JsonModelException e) {
            throw new AssertionError(e);
        }

        // The row is added before the network call, so the message shows in the conversation at
        // once. The returned identifier is captured for both callbacks.
        final long identifier = MessageDatabase.sharedDatabase().addMessage(JSON, conversationId,
                MessageDatabase.Progress.IN_PROGRESS);

        /// Perform asynchronous request to the server
        Requests.sendRequest(pextMessage, conversationId, new Response.Listener<String>() {
            @Override
                public void onResponse(String response) {
                    MessageDatabase.sharedDatabase().updateProgress(MessageDatabase.Progress.FINISHED, identifier);
                    AnalyticsUtil.track("MessageSendSucceeded", null, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MessageDatabase.sharedDatabase().updateProgress(MessageDatabase.Progress.FAILED, identifier);
                    AnalyticsUtil.trackFailedRequest("MessageSend", error);
                }
            });
    }

    /**
     * Resend a message.
     * @param messageInfo A message info corresponding to an existing message in the MessageDatabase.
     */
    public void resendMessage(MessageInfo messageInfo) {
        final long identifier = messageInfo.identifier;
        Message message = messageInfo.message;
        // Flags the existing row as in progress again. The conversation id is recomputed from the
        // stored message rather than passed in.
        MessageDatabase.sharedDatabase().updateProgress(MessageDatabase.Progress.IN_PROGRESS, identifier);
        Requests.sendRequest(message, MessageUtil.getConversationId(message), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MessageDatabase.sharedDatabase().updateProgress(MessageDatabase.Progress.FINISHED, identifier);
                AnalyticsUtil.track("MessageResendSucceeded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MessageDatabase.sharedDatabase().updateProgress(MessageDatabase.Progress.FAILED, identifier);
                AnalyticsUtil.trackFailedRequest("MessageResend", error);
            }
        });
    }
}
