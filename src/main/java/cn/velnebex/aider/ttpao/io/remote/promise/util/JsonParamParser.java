/*
 * Copies a JSONObject's top-level keys into a new HashMap<String, String>, one entry per key, so
 * callers can work with plain strings instead of JSON values.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns the parameter objects that pages hand to the host into plain string maps.
 */
public final class JsonParamParser {

    /**
     * Every key of json with its value as text; numbers come out in decimal, e.g. 5 gives "5".
     */
    public static HashMap<String, String> toStringMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each value into text, so a nested object or array comes out as its
            // JSON text rather than being flattened.
            map.put(key, json.optString(key));
        }
        return map;
    }
}
