/*
 * Lets a model choose its concrete class from JSON and write back the matching type tag.
 */
package com.valterio.pext.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface Polymorphic<T> {
    public Class<? extends T> classForJsonObject(JSONObject jsonObject) throws JSONException;

    public void addTypeToJsonObject(JSONObject jsonObject) throws JSONException;
}
