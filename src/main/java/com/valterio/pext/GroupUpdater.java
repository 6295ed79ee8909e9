/*
 * Runs name and profile-picture changes for one group against the server and, when a change
 * succeeds, mirrors it locally. The merged Group is written to ContactsDatabase, and a
 * change-operation message, converted to JSON, is added to the group's conversation in
 * MessageDatabase. groupUpdaterForGroup hands out one shared updater per group id for as long as
 * any caller holds it, so all callers for that group share its observers and pending state. The
 * two request fields double as in-flight flags. Each listener clears its own field before
 * notifying, so isUpdating, and with it the didEndUpdating signal, reflects only the other
 * request.
 */
package com.valterio.pext;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.collect.Maps;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupNameChangeOperation;
import com.valterio.pext.model.GroupProfilePictureChangeOperation;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class GroupUpdater implements NameAndPhotoUpdater {
    private ObserverList<NameAndPhotoUpdater.Observer> observerList = ObserverListUtil.createObserverList(NameAndPhotoUpdater.Observer.class);
    /**
     * Non-null from updateName until one of that request's listeners runs; nameIsUpdating reads
     * only this field.
     */
    private StringRequest nameUpdateRequest;
    /**
     * Non-null from updatePhoto until one of that request's listeners runs; photoIsUpdating reads
     * only this field.
     */
    private Request<String> photoUpdateRequest;
    private long groupId;

    /**
     * Registry behind groupUpdaterForGroup, shared by every instance. Weak values let an updater
     * be collected once no caller holds it, after which the next lookup builds a fresh one.
     */
    private static Map<Long, WeakReference<GroupUpdater>> updaterMap = Maps.newHashMap();

    /**
     * Private, so instances come only from groupUpdaterForGroup.
     */
    private GroupUpdater(long groupId) {
        this.groupId = groupId;
    }

    public static GroupUpdater groupUpdaterForGroup(long groupId) {
        WeakReference<GroupUpdater> updaterRef = updaterMap.get(groupId);
        GroupUpdater updater;
        // A new updater is made in two cases: there is no entry yet, or the entry's updater was
        // collected, and then put replaces the stale entry. For example, asking twice for group 7
        // while the first result is still held returns the same object.
        if (updaterRef == null || updaterRef.get() == null) {
            updater = new GroupUpdater(groupId);
            updaterMap.put(groupId, new WeakReference<GroupUpdater>(updater));
        } else {
            updater = updaterRef.get();
        }

        return updater;
    }

    /**
     * True while either request is pending; maybeSendDidEndUpdating relies on this to hold back
     * didEndUpdating until both are done.
     */
    public boolean isUpdating() {
        return photoIsUpdating() || nameIsUpdating();
    }

    public boolean photoIsUpdating() {
        return photoUpdateRequest != null;
    }

    public boolean nameIsUpdating() {
        return nameUpdateRequest != null;
    }

    public void updateName(final String name) {
        // The returned request is kept as the in-flight marker, and the listeners below run when
        // the server answers.
        nameUpdateRequest = Requests.updateGroupNameRequest(groupId, name, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {
                // Cleared first so that maybeSendDidEndUpdating below sees the name update as
                // finished.
                nameUpdateRequest = null;

                // A fresh Group carries the new name. ppid and users are copied from the stored
                // group so that setGroup does not drop them; if no group is stored, they keep
                // Group's defaults.
                Group group = new Group();
                group.name = name;
                group.id = groupId;

                // keep the existing group profile picture and users
                Group oldGroup = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
                if (oldGroup != null) {
                    group.ppid = oldGroup.ppid;
                    group.users = oldGroup.users;
                }

                // The user's own number is split into a country code and a national number for the
                // operation's sender fields.
                long userPhoneNumber = Account.userAccount().phoneNumber();

                // add a group name change operation to the message database
                GroupNameChangeOperation operation = new GroupNameChangeOperation();
                operation.group_id = group.id;
                operation.group = group;
                // Seconds, not milliseconds: integer division drops the remainder, so 2,999 ms
                // becomes 2.
                operation.date = (new Date()).getTime() / 1000;
                operation.from_country_code = PextPhoneNumberUtil.countryCodeForLong(userPhoneNumber);
                operation.from_phone = PextPhoneNumberUtil.nationalNumberForLong(userPhoneNumber);
                operation.from_user = ContactsDatabase.sharedDatabase().contactForPhoneNumber(userPhoneNumber);
                JSONObject json;
                try {
                    json = JsonUtil.createJSONObjectFromModel(operation);
                } catch (JsonModelException e) {
                    // A model that can't be turned into JSON is treated as a programming error.
                    // The callback then ends with an AssertionError before any database write or
                    // observer call.
                    throw new AssertionError(e);
                }

                // The group is stored before the message is added, and both happen before
                // observers are told.
                ContactsDatabase.sharedDatabase().setGroup(group, group.id);
                MessageDatabase.sharedDatabase().addMessage(json, ConversationIds.createForGroup(group.id),
                        MessageDatabase.Progress.FINISHED);

                // The per-operation callback goes first, then the overall end signal, but only if
                // the photo request is not still pending.
                observerList.proxy().didFinishUpdatingName(GroupUpdater.this);
                maybeSendDidEndUpdating();
                AnalyticsUtil.track("UpdateGroupNameSucceeded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure writes nothing locally: only the flag is cleared, and observers get
                // the VolleyError.
                nameUpdateRequest = null;

                observerList.proxy().didFailToUpdateName(GroupUpdater.this, error);
                maybeSendDidEndUpdating();
                AnalyticsUtil.trackFailedRequest("UpdateGroupName", error);
            }
        });
    }

    public void updatePhoto(final Bitmap image) {
        // Same flow as updateName, but here the server's reply is the new picture id as a decimal
        // string.
        photoUpdateRequest = Requests.uploadGroupProfilePictureRequest(groupId, image, new Response.Listener<String>() {
            @Override
            public void onResponse(String ppidString) {
                photoUpdateRequest = null;

                int ppid = Integer.parseInt(ppidString);
                // A reply of 0 skips the local group and message writes, yet observers still
                // receive didFinishUpdatingPhoto below.
                if (ppid != 0) {
                    Group group = new Group();
                    // keep the existing users and name
                    Group oldGroup = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
                    if (oldGroup != null) {
                        // Users and name are carried over from the stored group, and the new ppid
                        // replaces the old one.
                        group.users = oldGroup.users;
                        group.name = oldGroup.name;
                    }
                    group.ppid = ppid;
                    group.id = groupId;

                    long userPhoneNumber = Account.userAccount().phoneNumber();

                    GroupProfilePictureChangeOperation operation = new GroupProfilePictureChangeOperation();
                    operation.group_id = group.id;
                    operation.group = group;
                    operation.date = (new Date()).getTime() / 1000;
                    operation.from_country_code = PextPhoneNumberUtil.countryCodeForLong(userPhoneNumber);
                    operation.from_phone = PextPhoneNumberUtil.nationalNumberForLong(userPhoneNumber);
                    operation.from_user = ContactsDatabase.sharedDatabase().contactForPhoneNumber(userPhoneNumber);

                    JSONObject json;
                    try {
                        json = JsonUtil.createJSONObjectFromModel(operation);
                    } catch (JsonModelException e) {
                        throw new AssertionError(e);
                    }

                    ContactsDatabase.sharedDatabase().setGroup(group, group.id);
                    MessageDatabase.sharedDatabase().addMessage(json, ConversationIds.createForGroup(group.id),
                            MessageDatabase.Progress.FINISHED);
                }

                observerList.proxy().didFinishUpdatingPhoto(GroupUpdater.this);
                maybeSendDidEndUpdating();
                AnalyticsUtil.track("UpdateGroupPhotoSucceeded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                photoUpdateRequest = null;

                observerList.proxy().didFailToUpdatePhoto(GroupUpdater.this, error);
                maybeSendDidEndUpdating();
                AnalyticsUtil.trackFailedRequest("UpdateGroupPhoto", error);
            }
        });
    }

    public void addObserver(NameAndPhotoUpdater.Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(NameAndPhotoUpdater.Observer observer) {
        observerList.removeObserver(observer);
    }

    /**
     * Called after every completion or failure, but only fires when neither request remains. With
     * both pending, the first to finish sends only its own callback, and the second also sends
     * didEndUpdating.
     */
    private void maybeSendDidEndUpdating() {
        if (!isUpdating()) {
            observerList.proxy().didEndUpdating(this);
        }
    }
}
