/*
 * Fetches new messages from the server for the user and stores them in MessageDatabase, through a
 * single shared instance. receiveMessages always runs its work on the main thread, and it starts a
 * request only when activeRequest is null, so only one fetch is in flight at a time. Each request
 * resumes from the sequence identifier saved by the previous success. On success, every valid
 * message is trimmed to a fixed set of keys, given the user as recipient and added to the
 * database. The new sequence identifier, last message date and update time are then saved to
 * shared preferences, and observers are told of the start and then of the success or failure.
 */
package com.valterio.pext;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valterio.pext.model.GroupNewOperation;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MessageReceiver sends requests to receive messages for the user.
 */
public class MessageReceiver {
    /**
     * Observers receive these callbacks through observerList.proxy(). The begin callback fires
     * inside receiveMessages, which runs on the main thread.
     */
    public interface Observer {
        /**
         * Called when the message receiver begins receiving messages.
         */
        void messageReceiverDidBeginReceivingMessages(MessageReceiver messageReceiver);
        /**
         * Called on successful update of messages.
         */
        void messageReceiverDidSuccessfullyUpdate(MessageReceiver messageReceiver);
        /**
         * Called on unsuccessful update of messages.
         */
        void messageReceiverDidFailToUpdate(MessageReceiver messageReceiver, VolleyError error);
    }

    /**
     * Add an observer to any solicited calls.
     */
    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    /**
     * Remove an observer.
     * @param observer Should be an observer already added with addObserver().
     */
    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    /**
     * Singleton instance.
     */
    private static final MessageReceiver instance = new MessageReceiver();

    /**
     * Singleton getter.
     */
    public static MessageReceiver sharedReceiver() {
        return instance;
    }

    /**
     * List of observers.
     */
    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

    /**
     * Preference keys for the three values that carry over between launches. The sequence
     * identifier is only read from preferences; the two dates are also cached in fields.
     */
    private static final String LAST_SEQUENCE_IDENTIFIER = "last_sequence_identifier";
    private static final String LAST_MESSAGE_DATE = "last_message_date";
    private static final String LAST_SUCCESSFUL_UPDATE = "last_successful_update";

    /**
     * Bound to the main looper, so work posted from other threads runs where activeRequest is read
     * and written.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Restores the stored message and update dates.
     */
    private MessageReceiver() {
        SharedPreferences preferences = SharedPreferencesUtil.getDefaultSharedPreferences();
        // When nothing is stored yet, the default of 0 yields the epoch date, so both fields are
        // non-null from construction onward.
        lastMessageDate = new Date(preferences.getLong(LAST_MESSAGE_DATE, 0));
        lastSuccessfulUpdate = new Date(preferences.getLong(LAST_SUCCESSFUL_UPDATE, 0));
    }

    /**
     * The currently active request. This is non-null if and only if a request is currently active.
     */
    private Request<JSONArray> activeRequest;

    /**
     * Send a request (again) to receive messages from the server and put them in a database.
     * The database is what we should query to find out what messages the user has.
     */
    public void receiveMessages() {
        // A call from a background thread re-posts itself and returns at once. The request is then
        // started later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiveMessages();
                }
            });
            return;
        }
        // When a request is already active, the call does nothing and observers get no begin
        // callback.
        if (activeRequest == null) {
            observerList.proxy().messageReceiverDidBeginReceivingMessages(this);
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getDefaultSharedPreferences();
            // On the first fetch, "0" is sent as the sequence identifier.
            String sequenceIdentifier = sharedPreferences.getString(LAST_SEQUENCE_IDENTIFIER, "0");
            activeRequest = Requests.receiveRequest(sequenceIdentifier, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray messages) {
                    // Cleared before the messages are processed, so isReceivingMessages is already
                    // false when observers hear of the success.
                    activeRequest = null;
                    String lastSequenceId = null;
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject json;
                        Message message;
                        try {
                            json = messages.getJSONObject(i);
                            message = JsonUtil.createModelFromJsonObject(Message.class, json);
                            // The user is set as recipient on the model as well as on the stored
                            // JSON. For a direct message, MessageUtil.getConversationId then sees
                            // the user as recipient and keys the conversation by the sender.
                            if (message instanceof PextMessage) {
                                PextMessage pextMessage = (PextMessage)message;
                                pextMessage.to_country_code = PextPhoneNumberUtil.countryCodeForLong(Account.userAccount().phoneNumber());
                                pextMessage.to_phone = PextPhoneNumberUtil.nationalNumberForLong(Account.userAccount().phoneNumber());
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a model that fails to build aborts the whole
                            // response with an AssertionError. Messages stored earlier in the loop
                            // stay stored, and the sequence identifier is not saved.
                            throw new AssertionError(e);
                        } catch (JsonModelException e) {
                            throw new AssertionError(e);
                        }
                        // Invalid messages are skipped entirely. They are not stored, and they do
                        // not advance lastSequenceId or lastMessageDate.
                        if (!isValidMessage(message)) {
                            continue;
                        }
                        try {
                            String[] keys = {
                                "text",
                                "item",
                                "textFrame",
                                "date",
                                "from_country_code",
                                "from_phone",
                                "group",
                                "group_id",
                                "from_user",
                                "users",
                                "type",
                                "localization_key",
                            };
                            // Copies only those listed keys that are present in the server object.
                            // The sequence_id is therefore not part of the stored JSON.
                            json = new JSONObject(json, keys);
                            // add the user as recipient to each message
                            json.put("to_country_code", PextPhoneNumberUtil.countryCodeForLong(Account
                                    .userAccount().phoneNumber()));
                            json.put("to_phone", PextPhoneNumberUtil.nationalNumberForLong(Account.userAccount()
                                    .phoneNumber()));
                        } catch (JSONException e) {
                            throw new AssertionError(e);
                        }
                        String conversationId = MessageUtil.getConversationId(message);
                        MessageDatabase.sharedDatabase().addMessage(json, conversationId,
                                MessageDatabase.Progress.FINISHED);
                        // Both values end up taken from the last valid message in the array's
                        // order. With no valid message, lastMessageDate keeps its earlier value
                        // and is written back unchanged.
                        lastSequenceId = message.sequence_id;
                        lastMessageDate = MessageUtil.getDateFromMessage(message);
                    }
                    // Set on every successful response, even one with zero messages.
                    lastSuccessfulUpdate = new Date();
                    SharedPreferences.Editor editor = SharedPreferencesUtil.getDefaultSharedPreferences().edit();
                    // keep the previous sequence identifier when no new message arrived
                    if (lastSequenceId != null) {
                        editor.putString(LAST_SEQUENCE_IDENTIFIER, lastSequenceId);
                    }
                    editor.putLong(LAST_MESSAGE_DATE, lastMessageDate.getTime());
                    editor.putLong(LAST_SUCCESSFUL_UPDATE, lastSuccessfulUpdate.getTime());
                    // commit writes synchronously, so the values are persisted before observers
                    // are notified.
                    editor.commit();
                    observerList.proxy().messageReceiverDidSuccessfullyUpdate(MessageReceiver.this);
                    AnalyticsUtil.track("MessageReceiveSucceeded", null, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared before observers run, so a call to receiveMessages from
                    // messageReceiverDidFailToUpdate starts a new request.
                    activeRequest = null;
                    observerList.proxy().messageReceiverDidFailToUpdate(MessageReceiver.this, error);
                    AnalyticsUtil.trackFailedRequest("MessageReceive", error);
                }
            });
        }
    }

    /**
     * A message is valid when it has sender phone, sender country code, sequence id and a non-zero
     * date. Pext messages also need text and item. Group operations also need from_user, a
     * non-zero group_id and users, except GroupNewOperation, which may omit users. Any other
     * message type needs only the base fields.
     */
    private boolean isValidMessage(Message message) {
        if (message.from_phone != null && message.from_country_code != null &&
                message.date != 0.0 && message.sequence_id != null) {
            // valid message
        } else {
            return false;
        }
        if (message instanceof PextMessage) {
            PextMessage pextMessage = (PextMessage)message;
            if (pextMessage.text == null || pextMessage.item == null) {
                return false;
            }
        } else if (message instanceof GroupOperation) {
            GroupOperation op = (GroupOperation)message;
            if (op.from_user == null || op.group_id == 0 ||
                    !(op instanceof GroupNewOperation) && op.users == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get whether a request is active or not.
     */
    public boolean isReceivingMessages() {
        return activeRequest != null;
    }

    /**
     * Return the last date at which we successfully received messages from the server.
     */
    public Date lastSuccessfulUpdate() {
        return lastSuccessfulUpdate;
    }

    /**
     * Get the date of the most recent message.
     */
    public Date lastMessageDate() {
        return lastMessageDate;
    }

    /**
     * Returns the later of the two dates, or lastSuccessfulUpdate when they are equal. For
     * example, a message dated 10:05 with a last update at 10:00 gives 10:05.
     */
    public Date latestUpdate() {
        if (lastMessageDate.after(lastSuccessfulUpdate)) {
            return lastMessageDate;
        }
        return lastSuccessfulUpdate;
    }

    /**
     * Both fields are set in the constructor and replaced only in the success callback.
     */
    private Date lastSuccessfulUpdate;
    private Date lastMessageDate;
}
