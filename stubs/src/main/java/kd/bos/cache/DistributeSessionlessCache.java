// Stand-in for the platform's distributed sessionless cache: a map of typed string maps in memory
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds entries only in this JVM's memory, unlike the platform's distributed cache, which other
 * nodes share.
 */
public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    private Map<String, String> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public String get(String type, String key) {
        Map<String, String> values = types.get(type);
        return values == null ? null : values.get(key);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> values = types.get(type);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }

    public void put(String type, String key, String value) {
        type(type).put(key, value);
    }

    public void put(String type, Map<String, String> values) {
        type(type).putAll(values);
    }

    public void remove(String type, String key) {
        type(type).remove(key);
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }
}
