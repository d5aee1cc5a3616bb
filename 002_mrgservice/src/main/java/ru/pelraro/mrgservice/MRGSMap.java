package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * String keys to values: strings, numbers, booleans, nested maps and lists.
 */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    public MRGSMap(String key, Object value) {
        put(key, value);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public String asJsonString() {
        return MRGSJson.toJson(this).toString();
    }
}
