package com.valterio.pext.model;

/**
 * This is stored with type CONVERSATION_PLACEHOLDER through the Message type map.
 */
public class ConversationPlaceholderMessage extends Message {
    // contact whose conversation we should show
    public String conversation_id;
}
