/*
 * Insertion-ordered map that evicts its eldest entry once a put grows it past the size given to
 * the constructor.
 */
package com.alradex.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedSizeMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LimitedSizeMap(final int size) {
        maxSize = size;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
