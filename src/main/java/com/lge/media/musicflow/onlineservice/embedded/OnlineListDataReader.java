/*
 * Turns JSON text into lists of the configured class with Gson, each method expecting a different
 * shape: an object holding an array under jsonTag, an array two tags deep, a top-level array of
 * objects, or an array of objects whose jsonTag arrays contribute their first item. readList,
 * readListForArrayObjectIncludeNull and readListForRecursive catch any exception and return an
 * empty list; the other methods let parse errors propagate. readListForObjectWrapped and
 * readListForRecursive unwrap one level under jsonTag2, re-serialise the inner object and hand it
 * to readList.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnlineListDataReader<T> {
    public static final String TAG = "OnlineListDataReader";
    /**
     * Defaults to "data"; the no-argument constructor keeps this tag but leaves clazz null.
     */
    private String jsonTag = "data";
    private String jsonTag2 = "";
    private Class<T> clazz = null;

    public OnlineListDataReader() {
    }

    public OnlineListDataReader(Class<T> clazz, String jsonTag) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class can't be null.");
        }
        this.jsonTag = jsonTag;
        this.clazz = clazz;
    }

    public OnlineListDataReader(Class<T> clazz, String jsonTag, String jsonTag2) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class can't be null.");
        }
        this.jsonTag = jsonTag;
        this.jsonTag2 = jsonTag2;
        this.clazz = clazz;
    }

    public boolean isJsonObject(String json) {
        return new JsonParser().parse(json).isJsonObject();
    }

    /**
     * Expects {jsonTag: [...]}; e.g. with the default tag, {"data":[{...},{...}]} yields two
     * items. A missing tag gives an empty list, and a non-object root or non-array value is caught
     * and returns Collections.emptyList(), which is immutable.
     */
    public List<T> readList(String json) {
        try {
            Gson gson = new Gson();
            JsonObject rootJsonElement = new JsonParser().parse(json).getAsJsonObject();
            List<T> list = new ArrayList();
            if (rootJsonElement != null) {
                JsonElement jsonElement = rootJsonElement.get(this.jsonTag);
                if (jsonElement != null) {
                    JsonArray jsonArray = jsonElement.getAsJsonArray();
                    int i = 0;
                    while (i < jsonArray.size()) {
                        list.add(gson.fromJson(jsonArray.get(i), this.clazz));
                        i++;
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }


    /**
     * Like readList but one level deeper, {jsonTag: {jsonTag2: [...]}}; nothing is caught, so a
     * differently shaped input throws.
     */
    public List<T> readList2(String json) {
        Gson gson = new Gson();
        JsonObject rootJsonElement = new JsonParser().parse(json).getAsJsonObject();
        List<T> list = new ArrayList();
        if (rootJsonElement != null) {
            JsonElement jsonElement = rootJsonElement.get(this.jsonTag);
            if (jsonElement != null) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject != null) {
                    JsonElement parentElement = jsonObject.get(this.jsonTag2);
                    if (parentElement != null) {
                        JsonArray jsonArray = parentElement.getAsJsonArray();
                        int i = 0;
                        while (i < jsonArray.size()) {
                            list.add(gson.fromJson(jsonArray.get(i), this.clazz));
                            i++;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Takes a top-level array. With a null jsonTag each element is mapped whole; otherwise each
     * element's jsonTag array contributes only its first item, elements with an empty array are
     * skipped, and an element lacking the member makes the call throw.
     */
    public List<T> readListForArrayObject(String json) {
        Gson gson = new Gson();
        List<T> list = new ArrayList();
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        if (jsonArray != null) {
            int i;
            if (this.jsonTag == null) {
                for (i = 0; i < jsonArray.size(); i++) {
                    list.add(gson.fromJson(jsonArray.get(i).getAsJsonObject(), this.clazz));
                }
            } else {
                for (i = 0; i < jsonArray.size(); i++) {
                    JsonArray array = jsonArray.get(i).getAsJsonObject().get(this.jsonTag).getAsJsonArray();
                    if (array != null && !array.isJsonNull() && array.size() != 0) {
                        JsonObject data = array.get(0).getAsJsonObject();
                        if (!data.isJsonNull()) {
                            list.add(gson.fromJson(data, this.clazz));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Maps each element of a top-level array of objects directly, ignoring jsonTag; a non-object
     * element throws.
     */
    public List<T> readListForArrayObjectForImage(String json) {
        Gson gson = new Gson();
        List<T> list = new ArrayList();
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(gson.fromJson(jsonArray.get(i).getAsJsonObject(), this.clazz));
            }
        }
        return list;
    }

    /**
     * Like readListForArrayObject but keeps one result per input element: an empty jsonTag array
     * or a JSON-null first item adds null instead of being skipped, so indexes stay aligned with
     * the input. Any exception yields an empty list.
     */
    public List<T> readListForArrayObjectIncludeNull(String json) {
        try {
            Gson gson = new Gson();
            List<T> list = new ArrayList();
            JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
            if (jsonArray != null) {
                int i;
                if (this.jsonTag == null) {
                    for (i = 0; i < jsonArray.size(); i++) {
                        list.add(gson.fromJson(jsonArray.get(i).getAsJsonObject(), this.clazz));
                    }
                } else {
                    for (i = 0; i < jsonArray.size(); i++) {
                        JsonArray array = jsonArray.get(i).getAsJsonObject().get(this.jsonTag).getAsJsonArray();
                        if (array != null) {
                            list.add((array.isJsonNull() || array.size() == 0 || array.get(0).isJsonNull()) ? gson.fromJson((JsonElement) null, this.clazz) : gson.fromJson(array.get(0).getAsJsonObject(), this.clazz));
                        }
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Same mapping as readListForArrayObjectForImage: every element of a top-level array, with no
     * tag lookup.
     */
    public List<T> readListForArrayObjectNoTag(String json) {
        Gson gson = new Gson();
        List<T> list = new ArrayList();
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(gson.fromJson(jsonArray.get(i).getAsJsonObject(), this.clazz));
            }
        }
        return list;
    }

    /**
     * Unwraps {jsonTag2: {jsonTag: [...]}} and delegates to readList, so failures in the inner
     * part become an empty list, while a missing jsonTag2 member also returns an empty list.
     */
    public List<T> readListForObjectWrapped(String json) {
        new Gson();
        JsonObject rootJsonElement = new JsonParser().parse(json).getAsJsonObject();
        List<T> list = new ArrayList();
        if (rootJsonElement != null) {
            JsonElement jsonElement = rootJsonElement.get(this.jsonTag2);
            if (jsonElement != null) {
                return readList(jsonElement.getAsJsonObject().toString());
            }
        }
        return list;
    }

    /**
     * Expects {jsonTag2: [{jsonTag: [...]}, ...]} and reads only the outer array's first element
     * through readList; an empty outer array throws in get(0), which is caught and returns an
     * empty list.
     */
    public List<T> readListForRecursive(String json) {
        try {
            new Gson();
            JsonObject rootJsonElement = new JsonParser().parse(json).getAsJsonObject();
            List<T> list = new ArrayList();
            if (rootJsonElement != null) {
                JsonElement jsonElement = rootJsonElement.get(this.jsonTag2);
                if (jsonElement != null) {
                    JsonElement firstElement = jsonElement.getAsJsonArray().get(0);
                    if (firstElement != null) {
                        list = readList(firstElement.getAsJsonObject().toString());
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
