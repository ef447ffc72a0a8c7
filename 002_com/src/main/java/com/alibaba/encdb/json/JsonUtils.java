/*
 * Parses JSON text or UTF-8 bytes into the JsonArray and JsonMap wrappers, serializes any object
 * with Gson, and wraps already-parsed Gson elements. The byte overloads decode the bytes and then
 * defer to the String overloads. Each alias method ends in parseObject or wrapObject.
 */
package com.alibaba.encdb.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class JsonUtils {
    public static JsonArray parseArray(final byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        return parseArray(jsonStr);
    }

    public static JsonArray parseArray(String jsonStr) {
        // Gson throws on malformed text; a literal null returns null, and any other non-array
        // value, such as an object, makes getAsJsonArray throw.
        JsonElement jsonElement = JsonParser.parseString(jsonStr);
        if (jsonElement.isJsonNull()) {
            return null;
        }
        return new JsonArray(jsonElement.getAsJsonArray());
    }

    public static JsonMap parseObject(final byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        return parseObject(jsonStr);
    }

    public static JsonMap parseObject(String jsonStr) {
        JsonElement jsonElement = JsonParser.parseString(jsonStr);
        if (jsonElement.isJsonNull()) {
            return null;
        }
        return new JsonMap(jsonElement.getAsJsonObject());
    }

    public static JsonMap parseMap(final byte[] bytes) {
        return parseObject(bytes);
    }

    public static JsonMap parseMap(String jsonStr) {
        return parseObject(jsonStr);
    }

    /**
     * Like parseMap, but a literal JSON null throws as any other non-object does.
     */
    public static JsonMap parseMapStrict(String jsonStr) {
        return new JsonMap(JsonParser.parseString(jsonStr).getAsJsonObject());
    }

    public static JsonMap parseJsonObject(String jsonStr) {
        return parseObject(jsonStr);
    }

    public static String toJson2(final Object o) {
        // Builds a fresh Gson instance on each call and serializes the object's fields by
        // reflection with default settings, which leave out null fields.
        return new Gson().toJson(o);
    }

    public static String toJson(final Object o) {
        return toJson2(o);
    }

    public static JsonMap wrapObject(JsonElement jsonElement) {
        // Throws when the element is not a JSON object, including JSON null, whereas parseObject
        // maps a parsed null to null.
        return new JsonMap(jsonElement.getAsJsonObject());
    }

    public static JsonMap toJsonMap(JsonElement jsonElement) {
        return wrapObject(jsonElement);
    }

    public static JsonMap toMap(JsonElement jsonElement) {
        return wrapObject(jsonElement);
    }
}
