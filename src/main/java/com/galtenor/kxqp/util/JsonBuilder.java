package com.galtenor.kxqp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object by chained puts: {@code JsonBuilder.create().object().put("pkg", p).build()}.
 * getInstance() is the shared factory; newBuilder(), newObject() and newParams() each give a new,
 * empty builder.
 */
public class JsonBuilder {

    private static final JsonBuilder INSTANCE = new JsonBuilder();

    private final JSONObject json = new JSONObject();

    public static JsonBuilder getInstance() {
        return INSTANCE;
    }

    public static JsonBuilder create() {
        return new JsonBuilder();
    }

    public JsonBuilder newBuilder() {
        return new JsonBuilder();
    }

    public JsonBuilder newObject() {
        return new JsonBuilder();
    }

    public JsonBuilder newParams() {
        return new JsonBuilder();
    }

    public JsonBuilder object() {
        return this;
    }

    public JsonBuilder beginObject() {
        return this;
    }

    /** Puts the value under the key; a null value removes the key. */
    public JsonBuilder put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            DebugLog.e("JsonBuilder", "put " + key + ": " + e.getMessage());
        }
        return this;
    }

    /** The JSON text of the object built. */
    public String build() {
        return json.toString();
    }

    public String toJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
