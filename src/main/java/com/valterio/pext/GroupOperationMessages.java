/*
 * Turns a group operation into one line of localized text describing it. textForGroupOperation
 * picks a string by the operation's subtype and by whether the current account performed it. It
 * then fills in the sender's name, the group name or the affected users. Several users are joined
 * by stringForUserList with commas and a localized conjunction.
 */
package com.valterio.pext;

import com.valterio.pext.model.GroupAddOperation;
import com.valterio.pext.model.GroupNameChangeOperation;
import com.valterio.pext.model.GroupNewOperation;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.GroupProfilePictureChangeOperation;
import com.valterio.pext.model.GroupRemoveOperation;

import java.util.List;

public class GroupOperationMessages {
    /**
     * True when the number MessageUtil reports as the sender equals the current account's number;
     * this selects the "you" wording.
     */
    private static boolean actorIsCurrentUser(GroupOperation groupOperation) {
        return MessageUtil.getSender(groupOperation) == Account.userAccount().phoneNumber();
    }

    /**
     * Joins names with commas and puts the localized word before the last one. With and_list
     * "and", A, B and C give "A, B, and C"; with "and", two names give "A and B". An empty word
     * falls back to a comma: "A, B". One name stays as it is, and an empty list gives "".
     */
    private static String stringForUserList(List<String> userList) {
        String s = "";

        String and = Application.getDefaultApplicationContext().getString(R.string.and);
        String andList = Application.getDefaultApplicationContext().getString(R.string.and_list);

        for (int i = 0; i < userList.size(); i++) {
            if (i > 0) {
                if (i == userList.size() - 1) {
                    if (userList.size() > 2 && andList.length() > 0) {
                        s += String.format(", %s ", andList);
                    }
                    else if (userList.size() <= 2 && and.length() > 0) {
                        s += String.format(" %s ", and);
                    }
                    else {
                        s += ", ";
                    }
                }
                else {
                    s += ", ";
                }
            }

            s += userList.get(i);
        }

        return s;
    }

    /**
     * Looks up a string resource in the application context and fills its placeholders with args
     * in order.
     */
    private static String format(int resourceId, Object...args) {
        return String.format(Application.getDefaultApplicationContext().getString(resourceId), args);
    }

    public static String textForGroupOperation(GroupOperation groupOperation) {
        String message = "";

        // A null group yields the empty string before any subtype is checked.
        if (groupOperation.group == null) {
            // Operations without a group produce no text
        }
        else if (groupOperation instanceof GroupNewOperation) {
            if (actorIsCurrentUser(groupOperation)) {
                message = format(R.string.you_created_group_placeholder, groupOperation.group.name);
            }
            else {
                message = format(R.string.placeholder_created_group_placeholder, groupOperation.from_user.name, groupOperation.group.name);
            }
        }
        else if (groupOperation instanceof GroupAddOperation) {
            // GroupAddYouOperation is tested inside the add branch and always names the sender,
            // with no current-user check.
            if (groupOperation instanceof GroupAddOperation.GroupAddYouOperation) {
                message = format(R.string.placeholder_added_you_to_group, groupOperation.from_user.name);
            }
            else {
                // A single user is inserted as it is; any other count, zero included, goes through
                // stringForUserList.
                if (groupOperation.users.size() == 1) {
                    if (actorIsCurrentUser(groupOperation)) {
                        message = format(R.string.you_added_placeholder_to_the_group, groupOperation.users.get(0));
                    }
                    else {
                        message = format(R.string.placeholder_added_placeholder_to_the_group, groupOperation.from_user.name, groupOperation.users.get(0));
                    }
                }
                else {
                    if (actorIsCurrentUser(groupOperation)) {
                        message = format(R.string.you_added_placeholder_to_the_group, stringForUserList(groupOperation.users));
                    }
                    else {
                        message = format(R.string.placeholder_added_placeholder_to_the_group, groupOperation.from_user.name, stringForUserList(groupOperation.users));
                    }
                }
            }
        }
        else if (groupOperation instanceof GroupRemoveOperation) {
            if (groupOperation.users.size() == 1) {
                if (actorIsCurrentUser(groupOperation)) {
                    message = format(R.string.you_removed_placeholder_from_the_group, groupOperation.users.get(0));
                }
                else {
                    // Another user removing only themselves reads as leaving. This is detected by
                    // the sender's contact name equalling the removed name.
                    if (groupOperation.from_user.name.equals(groupOperation.users.get(0))) {
                        message = format(R.string.placeholder_left_the_group, groupOperation.from_user.name);
                    }
                    else {
                        message = format(R.string.placeholder_removed_placeholder_from_the_group, groupOperation.from_user.name, groupOperation.users.get(0));
                    }
                }
            }
            else {
                if (actorIsCurrentUser(groupOperation)) {
                    message = format(R.string.you_removed_placeholder_from_the_group, stringForUserList(groupOperation.users));
                }
                else {
                    message = format(R.string.placeholder_removed_placeholder_from_the_group, groupOperation.from_user.name, stringForUserList(groupOperation.users));
                }
            }
        }
        else if (groupOperation instanceof GroupNameChangeOperation) {
            if (actorIsCurrentUser(groupOperation)) {
                message = format(R.string.you_changed_the_group_name_to_placeholder, groupOperation.group.name);
            }
            else {
                message = format(R.string.placeholder_changed_the_group_name_to_placeholder, groupOperation.from_user.name, groupOperation.group.name);
            }
        }
        else if (groupOperation instanceof GroupProfilePictureChangeOperation) {
            if (actorIsCurrentUser(groupOperation)) {
                // This string takes no placeholder, so it is used without formatting.
                message = Application.getDefaultApplicationContext().getString(R.string.you_changed_the_group_picture);
            }
            else {
                message = format(R.string.placeholder_changed_the_group_picture, groupOperation.from_user.name);
            }
        }
        else {
            // Any other operation subtype falls back to a generic "updated the group" line.
            if (actorIsCurrentUser(groupOperation)) {
                message = Application.getDefaultApplicationContext().getString(R.string.you_updated_the_group);
            }
            else {
                message = format(R.string.placeholder_updated_the_group, groupOperation.from_user.name);
            }
        }

        return message;
    }
}
