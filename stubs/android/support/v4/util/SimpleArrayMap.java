/* Stands in for the support library's SimpleArrayMap (not served): a map in insertion order. */
package android.support.v4.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion order; the support library orders entries by key hash.
 */
public class SimpleArrayMap<K, V> extends LinkedHashMap<K, V> {
    public K keyAt(int index) {
        return new ArrayList<>(keySet()).get(index);
    }

    public V valueAt(int index) {
        return new ArrayList<>(values()).get(index);
    }

    public void putAll(SimpleArrayMap<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) put(entry.getKey(), entry.getValue());
    }
}
