/*
 * Turns JSON text into a tree of MRGSMap, List and plain values, and back again. mapWithString
 * parses the text and hands it to fromJson, which walks JSONObject and JSONArray recursively.
 * toJson does the reverse for Map and List. JSONObject.NULL and Java null are swapped at each end.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to and from MRGSMap: objects are MRGSMap, arrays List, integers Integer (Long when larger).
 */
public class MRGSJson {

    /**
     * Null for text that is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        // Null input gives null instead of a parser exception.
        if (json == null) {
            return null;
        }
        try {
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Recursive: each object becomes a new MRGSMap and each array an ArrayList. Other values pass
     * through, apart from the Long and NULL cases below.
     */
    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Long values that fit in an int become Integer: 5L gives 5, while 3000000000L stays a
        // Long.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        // A JSON null is stored as a Java null under its key, so containsKey still sees the key.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Map keys are converted with String.valueOf, so a key of 1 becomes "1".
     */
    static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            // After a failed put, control falls through and the original Map or List is returned
            // unconverted.
            MRGSLog.error("MRGSJson can not write " + value);
        }
        // Null becomes JSONObject.NULL, because putting a plain null into a JSONObject drops the
        // key.
        return value == null ? JSONObject.NULL : value;
    }
}
