/*
 * Base class of the message models and the type dispatcher used by JsonUtil. When reading,
 * JsonUtil makes a Message-family instance, asks classForJsonObject which concrete class the JSON
 * type string names, and then builds that class. When writing, addTypeToJsonObject puts the
 * inverse lookup back into the JSON. The one bidirectional map keeps both directions consistent.
 */
package com.valterio.pext.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Polymorphic<Message> {
    public double date;


    public String from_phone;

    public String from_country_code;

    public String sequence_id;

    // maps the json "type" value to the concrete message class
    private static BiMap<String, Class<? extends Message>> map =
            new ImmutableBiMap.Builder<String, Class<? extends Message>>()
                    .put("MESSAGE", PextMessage.class)
                    .put("GROUP_NEW", GroupNewOperation.class)
                    .put("GROUP_ADDED_USERS", GroupAddOperation.GroupAddOthersOperation.class)
                    .put("GROUP_ADDED_YOU", GroupAddOperation.GroupAddYouOperation.class)
                    .put("GROUP_REMOVED", GroupRemoveOperation.class)
                    .put("GROUP_NEW_NAME", GroupNameChangeOperation.class)
                    .put("GROUP_NEW_PROFILE_PIC", GroupProfilePictureChangeOperation.class)
                    .put("CONVERSATION_PLACEHOLDER", ConversationPlaceholderMessage.class)
                    .build();

    public Message() {

    }

    @Override
    public Class<? extends Message> classForJsonObject(JSONObject jsonObject)
            throws JSONException {

        // JSON without a type key becomes a PextMessage, e.g. {"text":"hi"}.
        if (!jsonObject.has("type")) {
            return PextMessage.class;
        } else {
            // An unrecognised type string gets null here, and JsonUtil then calls newInstance on
            // it, raising NullPointerException rather than JsonModelException.
            return map.get(jsonObject.getString("type"));
        }
    }

    @Override
    public void addTypeToJsonObject(JSONObject jsonObject) throws JSONException {
        // Uses the exact runtime class, so a plain Message, which is absent from the map, puts
        // null, and put with null removes the type key.
        jsonObject.put("type", map.inverse().get(this.getClass()));
    }
}
