/* Stands in for the support library's ArrayMap (not served). */
package android.support.v4.util;

public class ArrayMap<K, V> extends SimpleArrayMap<K, V> {
}
