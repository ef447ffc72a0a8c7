/*
 * Wraps a Gson JSON object with typed put methods, chainable set methods and null-tolerant get
 * methods. Writes go straight into the wrapped object, so a later write to the same key replaces
 * the earlier value, and nested maps and arrays are held by reference. Boxed getters return null
 * for an absent key or a JSON null. The primitive getters turn that null into 0, 0L, 0.0 or false,
 * so a caller cannot tell a stored zero from a missing key.
 */
package com.alibaba.encdb.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class JsonMap {
    /**
     * JsonArray.addObject reads this field directly when the map is appended to an array.
     */
    protected final JsonObject jsonObject;

    public JsonMap(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JsonMap() {
        this.jsonObject = new JsonObject();
    }

    public void putString(String key, String value) {
        this.jsonObject.addProperty(key, value);
    }

    public void putNumber(String key, Number value) {
        this.jsonObject.addProperty(key, value);
    }

    public void putBytes(String key, byte[] value) {
        // The bytes are decoded as UTF-8 text and stored as a JSON string, not as an array of
        // numbers; getString returns that decoded text.
        this.jsonObject.addProperty(key, new String(value, StandardCharsets.UTF_8));
    }

    public void putValue(String key, Object value) {
        // Stores the value's text even for numbers and booleans, e.g. 5 becomes the string "5";
        // value must be non-null because toString is called on it.
        this.jsonObject.addProperty(key, value.toString());
    }

    public void putObject(String key, JsonMap value) {
        this.jsonObject.add(key, value.jsonObject);
    }

    public void putBoolean(String key, Boolean value) {
        this.jsonObject.addProperty(key, value);
    }

    public void putArray(String key, JsonArray value) {
        this.jsonObject.add(key, value.jsonArray);
    }

    /**
     * Stores the value by its type: a JsonMap or JsonArray as nested JSON, byte[] as putBytes does,
     * numbers and booleans as themselves, anything else as its text; null stores JSON null.
     */
    public void put(String key, Object value) {
        if (value instanceof JsonMap) {
            putObject(key, (JsonMap) value);
        } else if (value instanceof JsonArray) {
            putArray(key, (JsonArray) value);
        } else if (value instanceof byte[]) {
            putBytes(key, (byte[]) value);
        } else if (value instanceof Number) {
            putNumber(key, (Number) value);
        } else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            // A null value reaches this branch because every instanceof test above is false for
            // null; Gson stores a null String as JSON null.
            putString(key, value == null ? null : value.toString());
        }
    }

    /**
     * The set methods do the same writes as their put counterparts but return this, so calls
     * chain, e.g. new JsonMap().setString("a", "x").setNumber("b", 1).
     */
    public JsonMap setString(String key, String value) {
        this.putString(key, value);
        return this;
    }

    public JsonMap setNumber(String key, Number value) {
        this.putNumber(key, value);
        return this;
    }

    public JsonMap setBytes(String key, byte[] value) {
        this.putBytes(key, value);
        return this;
    }

    public JsonMap setValue(String key, Object value) {
        this.putValue(key, value);
        return this;
    }

    public int getInt(String key) {
        Integer ret = getBoxedInteger(key);
        if (ret == null) {
            return 0;
        }
        return ret.intValue();
    }

    public Integer getBoxedInteger(String key) {
        JsonElement e = this.jsonObject.get(key);
        // Only absence and JSON null give null here; Gson's getAsInt throws when the element
        // cannot be read as a number, e.g. an object or array.
        return (e != null && !e.isJsonNull()) ? Integer.valueOf(e.getAsInt()) : null;
    }

    public long getLong(String key) {
        Long ret = getBoxedLong(key);
        if (ret == null) {
            return 0L;
        }
        return ret.longValue();
    }

    public Long getBoxedLong(String key) {
        JsonElement e = this.jsonObject.get(key);
        return (e != null && !e.isJsonNull()) ? Long.valueOf(e.getAsLong()) : null;
    }

    public boolean getBoolean(String key) {
        Boolean ret = getBoxedBoolean(key);
        if (ret == null) {
            return false;
        }
        return ret.booleanValue();
    }

    public Boolean getBoxedBoolean(String key) {
        JsonElement e = this.jsonObject.get(key);
        return (e != null && !e.isJsonNull()) ? Boolean.valueOf(e.getAsBoolean()) : null;
    }

    public double getDouble(String key) {
        Double ret = getBoxedDouble(key);
        if (ret == null) {
            return 0.0d;
        }
        return ret.doubleValue();
    }

    public Double getBoxedDouble(String key) {
        JsonElement e = this.jsonObject.get(key);
        return (e != null && !e.isJsonNull()) ? Double.valueOf(e.getAsDouble()) : null;
    }

    public JsonMap getObject(String key) {
        JsonElement e = this.jsonObject.get(key);
        // Returns a new wrapper around the stored object, so writes through it change this map; a
        // non-object value makes Gson throw.
        return (e != null && !e.isJsonNull()) ? new JsonMap(e.getAsJsonObject()) : null;
    }

    public JsonMap getMap(String key) {
        return getObject(key);
    }

    public JsonMap getJSONObject(String key) {
        return getObject(key);
    }

    public int getIntValue(String key) {
        return getInt(key);
    }

    public long getLongValue(String key) {
        return getLong(key);
    }

    public String getString(String key) {
        JsonElement e = this.jsonObject.get(key);
        // For a number or boolean Gson returns its text, e.g. 5 reads back as "5".
        return (e != null && !e.isJsonNull()) ? e.getAsString() : null;
    }

    public boolean hasKey(String key) {
        return this.jsonObject.has(key);
    }

    public boolean has(String key) {
        return hasKey(key);
    }

    public boolean containsKey(String key) {
        return hasKey(key);
    }

    public String toJson() {
        return toJsonString();
    }

    public String toJSONString() {
        return toJsonString();
    }

    public String toJsonString() {
        return this.jsonObject.toString();
    }

    public String requireString(String key) {
        // Unlike getString, an absent key fails with a NullPointerException, and a JSON null makes
        // Gson throw instead of returning null.
        return this.jsonObject.get(key).getAsString();
    }

    public int size() {
        return this.jsonObject.size();
    }

    @Override
    public String toString() {
        return this.jsonObject.toString();
    }
}
