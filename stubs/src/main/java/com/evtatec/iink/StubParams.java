/*
 * Stand-in for the native ink engine (its library is not available): a parameter set or
 * configuration. A typed key/value store (String, Boolean, Double, String[]) seen through a dotted
 * key prefix (a section); a store with a parent reads the parent's value for keys it does not hold
 * (an editor's configuration reads through to its engine's).
 */
package com.evtatec.iink;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StubParams {

    private final Map<String, Object> values;
    private final StubParams parent;
    private final String prefix;

    StubParams(StubParams parent) {
        this(new ConcurrentHashMap<String, Object>(), parent, "");
    }

    private StubParams(Map<String, Object> values, StubParams parent, String prefix) {
        this.values = values;
        this.parent = parent;
        this.prefix = prefix;
    }

    /** The section named key: the same store, keys read and written under "key.". */
    StubParams section(String key) {
        return new StubParams(values, parent == null ? null : parent.section(key), prefix + key + ".");
    }

    /** The value of key, from this store or else its parent's; null when absent. */
    Object get(String key) {
        Object value = values.get(prefix + key);
        return value != null || parent == null ? value : parent.get(key);
    }

    /** A null value removes the key. */
    void set(String key, Object value) {
        if (value == null) {
            values.remove(prefix + key);
        } else {
            values.put(prefix + key, value);
        }
    }

    /** The value of key as a T; IllegalArgumentException when absent. */
    <T> T require(String key, Class<T> type) {
        T value = get(key, type, null);
        if (value == null) {
            throw new IllegalArgumentException("no configuration key " + prefix + key);
        }
        return value;
    }

    /** The value of key as a T, def when absent; IllegalArgumentException when of another type. */
    <T> T get(String key, Class<T> type, T def) {
        Object value = get(key);
        if (value == null) {
            return def;
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("configuration key " + prefix + key + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    String getString(String key, String def) {
        return get(key, String.class, def);
    }

    boolean getBoolean(String key, boolean def) {
        return get(key, Boolean.class, def);
    }

    double getNumber(String key, double def) {
        return get(key, Double.class, def);
    }

    /** Merges a JSON object: nested objects become dotted keys, arrays string arrays, null removes. */
    void injectJson(String json) {
        JsonElement element;
        try {
            element = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid configuration JSON: " + e.getMessage(), e);
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("configuration JSON is not an object");
        }
        inject("", element);
    }

    private void inject(String key, JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                inject(key + entry.getKey() + (entry.getValue().isJsonObject() ? "." : ""), entry.getValue());
            }
        } else if (element.isJsonArray()) {
            String[] strings = new String[element.getAsJsonArray().size()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = element.getAsJsonArray().get(i).getAsString();
            }
            set(key, strings);
        } else if (element.isJsonNull()) {
            set(key, null);
        } else {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            set(key, primitive.isBoolean() ? (Object) primitive.getAsBoolean()
                    : primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString());
        }
    }
}
