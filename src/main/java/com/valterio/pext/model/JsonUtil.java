/*
 * Converts between org.json trees and model objects by reflection over public fields, and moves
 * JSON text to and from UTF-8 files. createModelFromJsonObject and createModelArrayFromJsonArray
 * call each other to descend into nested objects and lists, choosing a conversion from each
 * field's declared type. createJSONObjectFromModel and createJSONArrayFromListOfModels recurse the
 * same way in reverse. Polymorphic models take part in both directions: their type tag chooses the
 * class when reading, and it is written after the fields when writing. The primitiveClasses set
 * decides which values go into JSON unchanged.
 */
package com.valterio.pext.model;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Boxed types and String, which serialization writes directly; primitive field types are
     * caught separately by Class.isPrimitive, so int and Integer both pass.
     */
    private static final Set<Class> primitiveClasses =
            ImmutableSet.<Class>builder()
                        .add(Boolean.class)
                        .add(Integer.class)
                        .add(Float.class)
                        .add(Double.class)
                        .add(Long.class)
                        .add(String.class)
                        .build();

    /**
     * Sets each public field whose name matches a JSON key; keys with no such field are skipped,
     * and fields with no key keep their constructor defaults. modelClass needs a public
     * no-argument constructor, because newInstance is used.
     */
    public static <T> T createModelFromJsonObject(Class<T> modelClass, JSONObject jsonObject)
            throws JsonModelException {
        try {
            // The first instance only asks a Polymorphic model for its concrete class and is then
            // discarded, so Message with type GROUP_REMOVED yields a GroupRemoveOperation.
            T model = modelClass.newInstance();
            if (model instanceof Polymorphic) {
                Polymorphic polymorphic = (Polymorphic) model;
                modelClass = polymorphic.classForJsonObject(jsonObject);
                model = modelClass.newInstance();
            }
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Field field;
                try {
                    // getField finds public fields, inherited ones included, so a PextMessage gets
                    // from_phone from Message too.
                    field = modelClass.getField(key);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                Object o;
                try {
                    o = jsonObject.get(key);
                } catch (JSONException e) {
                    Log.e("", "", e);
                    continue;
                }
                // JSON null clears the field; for a primitive field such as int, Field.set with
                // null throws IllegalArgumentException, which is unchecked and not wrapped.
                if (o == JSONObject.NULL) {
                    field.set(model, null);
                    continue;
                }

                Class fieldClass = field.getType();
                // Each branch reads through a typed getter that coerces, e.g. JSON 3.7 into an int
                // field becomes 3, and the string "5" also converts.
                if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                    field.set(model, jsonObject.getBoolean(key));
                } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                    field.set(model, jsonObject.getInt(key));
                } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                    // Read as a double and then narrowed, so precision beyond float is lost.
                    field.set(model, (float) jsonObject.getDouble(key));
                } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                    field.set(model, jsonObject.getDouble(key));
                } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                    field.set(model, jsonObject.getLong(key));
                } else {
                    if (fieldClass.equals(String.class)) {
                        // getString also turns non-string values into text, e.g. the JSON number
                        // 42 becomes "42".
                        field.set(model, jsonObject.getString(key));
                    } else {
                        // class is a pext object, deserialize.
                        if (o instanceof JSONObject) {
                            // Recurses with the field's declared class, which may itself be
                            // Polymorphic.
                            o = JsonUtil.createModelFromJsonObject(fieldClass, (JSONObject) o);
                        } else if (o instanceof JSONArray) {
                            // class is an arraylist; element type comes from the field's generic type
                            java.lang.reflect.Type type = field.getGenericType();
                            // The field must be declared with a type argument, such as
                            // ArrayList<String>; that argument becomes the element class.
                            ParameterizedType pType = (ParameterizedType) type;
                            Class listClass = (Class) pType.getActualTypeArguments()[0];
                            o = JsonUtil.createModelArrayFromJsonArray(listClass, (JSONArray) o);
                        }
                        // Values that are neither object nor array are assigned as they are, so
                        // their JSON type must already match the field or Field.set throws
                        // IllegalArgumentException.
                        field.set(model, o);
                    }
                }
            }
            return model;
        } catch (JSONException e) {
            // Only checked failures are wrapped; unchecked ones, such as a mismatched Field.set,
            // pass through.
            throw new JsonModelException(e);
        } catch (IllegalAccessException e) {
            throw new JsonModelException(e);
        } catch (InstantiationException e) {
            throw new JsonModelException(e);
        }
    }

    /**
     * The element conversion is chosen from modelClass for each element; for int.class the list
     * holds Integer values. Any other class reads each element as a JSON object, so an array of
     * numbers with a model element class raises JsonModelException.
     */
    public static <T> ArrayList<T> createModelArrayFromJsonArray(Class<T> modelClass,
                                                                JSONArray jsonArray)
            throws JsonModelException {
        try {
            ArrayList<T> list = Lists.newArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                if (modelClass.equals(Boolean.class) ||
                    modelClass.equals(boolean.class)) {
                    list.add((T) (Boolean) jsonArray.getBoolean(i));
                } else if (modelClass.equals(Integer.class) || modelClass.equals(int.class)) {
                    list.add((T) (Integer) jsonArray.getInt(i));
                } else if (modelClass.equals(Float.class) || modelClass.equals(float.class)) {
                    // The double is narrowed to float before boxing as Float.
                    list.add((T) (Float) (float) jsonArray.getDouble(i));
                } else if (modelClass.equals(Double.class) || modelClass.equals(double.class)) {
                    list.add((T) (Double) jsonArray.getDouble(i));
                } else if (modelClass.equals(Long.class) || modelClass.equals(long.class)) {
                    list.add((T) (Long) jsonArray.getLong(i));
                } else {
                    if (modelClass == String.class) {
                        list.add((T) jsonArray.getString(i));
                    } else {
                        list.add(
                                JsonUtil.createModelFromJsonObject(modelClass,
                                                                       jsonArray.getJSONObject(i)));
                    }
                }
            }
            return list;
        } catch (JSONException e) {
            throw new JsonModelException(e);
        }
    }


    // turn a Pext object into a json object for pext file storage
    public static JSONObject createJSONObjectFromModel(Object model) throws JsonModelException {
        // Walks the public fields, own and inherited: primitives and boxed values are written
        // directly, ArrayList fields become arrays and anything else becomes a nested object. Null
        // list and object fields are omitted rather than written as null.
        try {
            JSONObject jsonObject = new JSONObject();
            Field[] fields = model.getClass().getFields();
            for (Field field : fields) {
                Class fieldClass = field.getType();
                if (fieldClass.isPrimitive() || primitiveClasses.contains(fieldClass)) {
                    // A null boxed or String value passed to put removes the key, so such fields
                    // are left out as well.
                    jsonObject.put(field.getName(), field.get(model));
                } else if (fieldClass.equals(ArrayList.class)) {
                    Object listObject = field.get(model);
                    if (listObject == null) {
                        continue;
                    }
                    java.lang.reflect.Type type = field.getGenericType();
                    ParameterizedType pType = (ParameterizedType) type;
                    Class listClass = (Class) pType.getActualTypeArguments()[0];
                    jsonObject.put(field.getName(),
                                   JsonUtil.createJSONArrayFromListOfModels(listClass,
                                                                            (ArrayList) field.get(
                                                                                    model)));
                } else {
                    Object fieldObject = field.get(model);
                    if (fieldObject == null) {
                        continue;
                    }
                    jsonObject.put(field.getName(),
                                   JsonUtil.createJSONObjectFromModel(field.get(model)));
                }
            }
            // The type tag is added after the fields, so it overwrites any public field named
            // type.
            if (model instanceof Polymorphic) {
                Polymorphic polymorphic = (Polymorphic) model;
                polymorphic.addTypeToJsonObject(jsonObject);
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new JsonModelException(e);
        } catch (IllegalAccessException e) {
            throw new JsonModelException(e);
        }
    }

    /**
     * Serializes each element according to modelClass; nested lists are refused with an unchecked
     * IllegalArgumentException. An empty list gives an empty array.
     */
    public static JSONArray createJSONArrayFromListOfModels(Class modelClass,
                                                            List models)
            throws JsonModelException {
        JSONArray jsonArray = new JSONArray();
        for (Object model : models) {
            if (modelClass.isPrimitive() || primitiveClasses.contains(modelClass)) {
                jsonArray.put(model);
            } else if (modelClass.equals(ArrayList.class)) {
                throw new IllegalArgumentException("Model class cannot have an " +
                                                   "ArrayList of ArrayList");
            } else {
                jsonArray.put(JsonUtil.createJSONObjectFromModel(model));
            }
        }
        return jsonArray;
    }

    /**
     * Writes the compact JSON text as UTF-8, replacing any existing contents; the stream is closed
     * even if the write fails.
     */
    public static void arrayToFile(JSONArray array, File file) throws IOException {
        String string = array.toString();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(string.getBytes(Charsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Same as arrayToFile, but for a single object.
     */
    public static void objectToFile(JSONObject object, File file) throws IOException {
        String string = object.toString();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(string.getBytes(Charsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it; malformed text raises JSONException.
     */
    public static JSONArray arrayFromFile(File file) throws IOException, JSONException {
        String string = Files.toString(file, Charsets.UTF_8);
        return new JSONArray(string);
    }

    /**
     * Same as arrayFromFile, but parses an object.
     */
    public static JSONObject objectFromFile(File file) throws IOException, JSONException {
        String string = Files.toString(file, Charsets.UTF_8);
        return new JSONObject(string);
    }
}
