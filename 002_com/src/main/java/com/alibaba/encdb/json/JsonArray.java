/*
 * Wraps a Gson JSON array so callers can append numbers, booleans, strings and JsonMap objects,
 * read elements back as JsonMap, and iterate the raw Gson elements. Each method delegates to the
 * one wrapped array, so a JsonMap added here or returned by get stays linked to it.
 */
package com.alibaba.encdb.json;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class JsonArray implements Iterable<JsonElement> {
    /**
     * JsonMap in this package reads this field directly in putArray to nest this array.
     */
    protected final com.google.gson.JsonArray jsonArray;

    public JsonArray(com.google.gson.JsonArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public JsonArray() {
        this.jsonArray = new com.google.gson.JsonArray();
    }

    public void addObject(JsonMap jsonObject) {
        // The map's own Gson object is appended, not a copy, so later writes to that JsonMap show
        // up in this array.
        this.jsonArray.add(jsonObject.jsonObject);
    }

    public void add(JsonMap jsonObject) {
        addObject(jsonObject);
    }

    public void addNumber(Number v) {
        this.jsonArray.add(v);
    }

    public void addBoolean(Boolean v) {
        this.jsonArray.add(v);
    }

    public void addString(String v) {
        this.jsonArray.add(v);
    }

    public JsonMap getObject(int index) {
        // Wraps the stored object itself, so writes to the returned map change this array; Gson
        // throws if the index is out of range or the element is not a JSON object.
        return new JsonMap(this.jsonArray.get(index).getAsJsonObject());
    }

    public JsonMap get(int index) {
        return getObject(index);
    }

    public JsonMap getJSONObject(int index) {
        return getObject(index);
    }

    public int size() {
        return this.jsonArray.size();
    }

    public void addNumbers(Collection<Number> c) {
        for (Number n : c) {
            this.jsonArray.add(n);
        }
    }

    @Override
    public String toString() {
        return this.jsonArray.toString();
    }

    @Override
    public Iterator<JsonElement> iterator() {
        return this.jsonArray.iterator();
    }

    @Override
    public void forEach(Consumer<? super JsonElement> action) {
        this.jsonArray.forEach(action);
    }

    @Override
    public Spliterator<JsonElement> spliterator() {
        return this.jsonArray.spliterator();
    }
}
