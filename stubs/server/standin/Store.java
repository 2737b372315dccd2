/*
 * Part of the test stand-in for the app's two network peers (see MeshStandIn): the in-memory state.
 * It is no real router or cloud. The state is one JSON object of sections ("wifi", "dmz", "nodes",
 * ...), each a JsonObject, read from seed.json beside this file. List sections keep their items
 * under "list". Keys that start with "_" are the stand-in's own bookkeeping and are never sent.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Store {
    private final JsonObject seed;
    JsonObject root;
    private int seq;

    Store(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        root = seed.deepCopy();
    }

    /** The state as the seed file gives it (a factory-fresh box). */
    JsonObject seedCopy() {
        return seed.deepCopy();
    }

    JsonObject sec(String name) {
        return obj(root, name);
    }

    JsonArray list(String name) {
        return arr(sec(name), "list");
    }

    String newId() {
        return "n" + (++seq);
    }

    static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    /** Copy of o without the given keys. */
    static JsonObject without(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String key : keys) copy.remove(key);
        return copy;
    }

    /** Objects are merged key by key at every level; anything else is replaced. */
    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** Copy for a reply, without the "_" keys. */
    static JsonElement out(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(x));
            return a;
        }
        if (!e.isJsonObject()) return e.deepCopy();
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            if (!x.getKey().startsWith("_")) o.add(x.getKey(), out(x.getValue()));
        }
        return o;
    }

    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            String v = str(e.getAsJsonObject(), key);
            if (v != null && v.equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds each item, with a new key if it has none; one whose key is listed replaces it (retried calls). */
    void add(JsonArray list, JsonArray items, String key) {
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String id = str(item, key);
            if (id == null || id.isEmpty()) item.addProperty(key, id = newId());
            JsonObject old = find(list, key, id);
            if (old != null) list.remove(old);
            list.add(item);
        }
    }

    /** Merges item into the listed one with the same key. */
    static void set(JsonArray list, JsonObject item, String key) {
        JsonObject old = find(list, key, str(item, key));
        if (old == null) throw new MeshStandIn.Fail(400, MeshStandIn.NOT_FOUND, "no " + key + " " + str(item, key));
        merge(old, item);
    }

    static void delete(JsonArray list, JsonElement keys, String key) {
        for (String id : strings(keys)) {
            JsonObject old = find(list, key, id);
            if (old != null) list.remove(old);
        }
    }
}
