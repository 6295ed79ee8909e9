/*
 * Holds one parsed message with its database rowid and progress state.
 */
package com.valterio.pext;

import com.valterio.pext.model.Message;

public class MessageInfo {
    public Message message;
    public long identifier;
    public MessageDatabase.Progress progress;
}
