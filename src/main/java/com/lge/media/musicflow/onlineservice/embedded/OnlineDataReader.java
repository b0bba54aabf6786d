/*
 * Deserialises a JSON object string with Gson into the configured class, either from the whole
 * object (read) or from the single member named by jsonTag (readFromTag).
 */
package com.lge.media.musicflow.onlineservice.embedded;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class OnlineDataReader<T> {
    private Class<T> clazz = null;
    private String jsonTag = "";

    public OnlineDataReader(Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Clazz can't be null.");
        }
        this.clazz = clazz;
    }

    public OnlineDataReader(Class<T> clazz, String jsonTag) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class can't be null.");
        }
        this.jsonTag = jsonTag;
        this.clazz = clazz;
    }

    /**
     * A root that is not a JSON object, such as an array, makes getAsJsonObject throw; nothing is
     * caught here.
     */
    public T read(String json) {
        return new Gson().fromJson(new JsonParser().parse(json).getAsJsonObject(), this.clazz);
    }

    public T readFromTag(String json) {
        Gson gson = new Gson();
        JsonObject rootJsonElement = new JsonParser().parse(json).getAsJsonObject();
        if (rootJsonElement != null) {
            // A missing tag makes get return null, and Gson then yields null rather than throwing.
            return gson.fromJson(rootJsonElement.get(this.jsonTag), this.clazz);
        }
        return null;
    }
}
