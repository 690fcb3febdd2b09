/*
 * LinkedHashMap keeps insertion order, and with returns the map itself so puts can be chained.
 */
package cn.m4399.operate.util;

import java.util.LinkedHashMap;

// A map whose puts can be chained.
public class FluentMap<K, V> extends LinkedHashMap<K, V> {
    public FluentMap<K, V> with(K key, V value) {
        super.put(key, value);
        return this;
    }
}
