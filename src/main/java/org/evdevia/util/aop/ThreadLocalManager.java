package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources bound to the current thread by key, so that code deep in a call reaches what an outer
 * layer bound for it. The thread's map is dropped once its last resource is unbound.
 */
public class ThreadLocalManager {

    private static final ThreadLocal<Map<String, Object>> resources = new ThreadLocal<Map<String, Object>>();

    /**
     * The first bind on a thread creates its map. A later bind under the same key replaces the
     * value.
     */
    public static void bindResource(String key, Object value) {
        Map<String, Object> map = resources.get();
        if (map == null) {
            map = new HashMap<String, Object>();
            resources.set(map);
        }
        map.put(key, value);
    }

    public static Object getResource(String key) {
        Map<String, Object> map = resources.get();
        // Null both when nothing is bound and when the key is bound to null.
        return map == null ? null : map.get(key);
    }

    public static void unbindResource(String key) {
        Map<String, Object> map = resources.get();
        if (map != null) {
            map.remove(key);
            // Dropping the ThreadLocal once the map is empty leaves a pooled thread with nothing
            // from the last request. That happens only after every key is unbound.
            if (map.isEmpty())
                resources.remove();
        }
    }

}
